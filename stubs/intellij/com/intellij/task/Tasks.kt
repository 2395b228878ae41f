// Stand-in for the IntelliJ Platform: project tasks (Build Module) and the runners that perform them.
package com.intellij.task

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise

interface ProjectTask

class ModuleBuildTask(val module: Module) : ProjectTask

class ProjectTaskContext {
    private val providers = mutableListOf<() -> Collection<String>>()

    fun addDirtyOutputPathsProvider(provider: () -> Collection<String>) {
        providers += provider
    }

    /** The output folders the runners changed. */
    val dirtyOutputPaths: List<String> get() = providers.flatMap { it() }
}

abstract class ProjectTaskRunner {
    /**
     * Unlike the platform's Result, which answers isAborted and hasErrors, this one has no
     * members, so the results below differ only by their names.
     */
    interface Result

    abstract fun canRun(project: Project, projectTask: ProjectTask, context: ProjectTaskContext?): Boolean
    abstract fun run(project: Project, context: ProjectTaskContext, vararg tasks: ProjectTask): Promise<Result>
}

object TaskRunnerResults {
    private class Named(private val name: String) : ProjectTaskRunner.Result {
        override fun toString() = name
    }

    val SUCCESS: ProjectTaskRunner.Result = Named("success")
    val FAILURE: ProjectTaskRunner.Result = Named("failure")
    val ABORTED: ProjectTaskRunner.Result = Named("aborted")
}
