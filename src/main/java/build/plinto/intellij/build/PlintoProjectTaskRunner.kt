/*
 * Routes module builds to Plinto: canRun accepts only module build tasks whose module is linked to
 * the Plinto system, and run passes those modules to the project's PlintoBuilds service.
 */
package build.plinto.intellij.build

import build.plinto.intellij.Plinto
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import org.jetbrains.concurrency.Promise

/**
 * Routes IntelliJ's module builds of Plinto-aware modules to [PlintoBuilds].
 */
class PlintoProjectTaskRunner : ProjectTaskRunner() {

    /**
     * Any other task type, or a module not linked to Plinto, gives false.
     */
    override fun canRun(
        project: Project,
        projectTask: ProjectTask,
        context: ProjectTaskContext?,
    ): Boolean = projectTask is ModuleBuildTask &&
        ExternalSystemApiUtil.isExternalSystemAwareModule(Plinto.SYSTEM_ID, projectTask.module)

    /**
     * Non-module tasks are dropped and duplicates removed, so two tasks for one module pass it
     * once.
     */
    override fun run(
        project: Project,
        context: ProjectTaskContext,
        vararg tasks: ProjectTask,
    ): Promise<Result> = PlintoBuilds.getInstance(project).build(
        tasks.filterIsInstance<ModuleBuildTask>().map { it.module }.distinct(),
        context,
    )
}
