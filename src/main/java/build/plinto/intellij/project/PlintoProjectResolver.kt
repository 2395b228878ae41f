/*
 * Turns a linked workspace directory into the IDE's project model by loading its workspace config,
 * building a model request, getting a model from the provider and mapping it to data nodes.
 * Cancellation is cooperative: cancelTask adds the task id to a shared set, and the request's
 * callback polls that set along with the platform's progress check. Whatever the outcome, the id
 * is removed when resolution ends. Config and build failures are rethrown as external-system
 * exceptions, carrying a file position when a ConfException supplies one.
 */
package build.plinto.intellij.project

import build.plinto.config.ConfException
import build.plinto.config.WorkspaceConfig
import build.plinto.engine.ConfigFailure
import build.plinto.intellij.settings.PlintoExecutionSettings
import build.plinto.intellij.settings.engineSettings
import build.plinto.plugin.BuildFailure

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.LocationAwareExternalSystemException
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager

import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class PlintoProjectResolver : ExternalSystemProjectResolver<PlintoExecutionSettings> {
    /**
     * Holds the ids of tasks whose cancellation was requested; it is a concurrent set because
     * cancelTask and a running resolution may touch it from different threads.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<ExternalSystemTaskId>()

    override fun resolveProjectInfo(
        id: ExternalSystemTaskId,
        projectPath: String,
        isPreviewMode: Boolean,
        settings: PlintoExecutionSettings?,
        listener: ExternalSystemTaskNotificationListener
    ): DataNode<ProjectData> {
        val dir = Path.of(projectPath)
        try {
            val config = WorkspaceConfig.load(dir)
            // With no settings, engine settings come from engineSettings(null), and source
            // downloading defaults to true.
            val engineSettings = settings?.engineSettings ?: engineSettings(null)
            val request = ModelRequest(
                config,
                engineSettings,
                ImportLogger(id, listener),
                settings?.downloadSources ?: true,
                isPreviewMode,
            ) {
                // The callback throws ProcessCanceledException when platform progress is cancelled
                // or when cancelTask has flagged this id.
                ProgressManager.checkCanceled()
                if (cancelled.contains(id)) throw ProcessCanceledException()
            }
            val model = WorkspaceModelProvider.instance.model(request)
            return DataNodeMapper.map(model, isPreviewMode)
        } catch (e: NoSuchFileException) {
            throw ExternalSystemException("no plinto-workspace.conf in $projectPath")
        } catch (e: ConfException) {
            // A bare ConfException is reported against plinto-workspace.conf in the project
            // directory.
            throw location(e, dir.resolve("plinto-workspace.conf"))
        } catch (e: ConfigFailure) {
            // ConfigFailure names its own file, so the position of its cause is reported against
            // that file instead.
            throw location(e.cause, e.file)
        } catch (e: BuildFailure) {
            throw ExternalSystemException(e.message)
        } finally {
            // Clears the flag on success, failure or cancellation, so ids of finished runs do not
            // pile up in the set.
            cancelled.remove(id)
        }
    }

    override fun cancelTask(taskId: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean {
        cancelled.add(taskId)
        // Always reports success; the run actually stops the next time the request calls its check
        // callback.
        return true
    }

    private fun location(e: ConfException, file: Path): LocationAwareExternalSystemException =
        LocationAwareExternalSystemException(e.reason, file.toString(), e.position.line, e.position.column)
}
