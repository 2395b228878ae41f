/*
 * Runs a plinto build of the given modules as a cancellable background task, then completes the
 * promise with the build's own result, with FAILURE after logging a thrown error, or with ABORTED
 * on cancellation.
 */
package build.plinto.intellij.build

import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults

import org.jetbrains.concurrency.AsyncPromise

class BuildTask internal constructor(
    private val promise: AsyncPromise<ProjectTaskRunner.Result>,
    private val builds: PlintoBuilds,
    private val modules: List<Module>,
    private val context: ProjectTaskContext,
    project: Project,
) : Task.Backgroundable(project, "Building with plinto", true) {

    override fun run(indicator: ProgressIndicator) =
        promise.setResult(builds.Run(modules, context, indicator).build())

    override fun onThrowable(error: Throwable) {
        PlintoBuilds.LOG.error(error)
        promise.setResult(TaskRunnerResults.FAILURE)
    }

    override fun onCancel() {
        // Checking isDone avoids setting a second result when run or onThrowable already completed
        // the promise.
        if (!promise.isDone) promise.setResult(TaskRunnerResults.ABORTED)
    }
}
