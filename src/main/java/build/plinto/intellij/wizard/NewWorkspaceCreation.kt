package build.plinto.intellij.wizard

import build.plinto.intellij.Plinto
import build.plinto.intellij.open.PlintoOpenProjectProvider
import build.plinto.intellij.settings.engineSettings
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.VersionGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.internalCurrentStepAsRaw
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Creates a new plinto workspace for this [Project] and links it once it exists.
 *
 * @see NewWorkspace
 */
@Service(Service.Level.PROJECT)
class NewWorkspaceCreation(
    private val project: Project,
    private val scope: CoroutineScope,
) {

    /**
     * Creates the workspace in [dir] from [group] and [packages] in the background, then links it
     * to this project.
     *
     * Returns at once; the rest runs on its own coroutine. A failure to create the workspace is
     * notified rather than thrown, and so are the packages that could not be cloned.
     *
     * @param ideModule The module to dispose of once the workspace exists, if any.
     * @param organization The organization the workspace is created with.
     */
    fun create(
        dir: Path,
        group: VersionGroup,
        packages: List<String>,
        ideModule: Module? = null,
        organization: String = "vicio",
    ) {
        scope.launch {
            val created = try {
                withBackgroundProgress(project, "Creating the plinto workspace") {
                    internalCurrentStepAsRaw().use { step ->
                        val reporter = step.reporter
                        // runInterruptible runs the blocking clone on the IO dispatcher and turns
                        // cancellation of the progress task into a thread interrupt, which the
                        // catch below sees as a CancellationException.
                        runInterruptible(Dispatchers.IO) {
                            NewWorkspace.of(engineSettings(null), organization).create(
                                dir,
                                group,
                                packages,
                                { index, name ->
                                    reporter.text("Cloning $name (${index + 1} of ${packages.size})")
                                    // The fraction is taken before the package is cloned, so with
                                    // four packages the third reports 2 / 4 = 0.5, and 1.0 is
                                    // never reached here.
                                    reporter.fraction(index.toDouble() / packages.size)
                                },
                                { line -> reporter.details(line) },
                            )
                        }
                    }
                }
            } catch (failure: BuildFailure) {
                // The message goes into a notification that is read as HTML, so it is escaped; a
                // null message gives an empty reason instead of the word "null".
                val reason = StringUtil.escapeXmlEntities(failure.message.orEmpty())
                notify(
                    "The plinto workspace was not created: $reason",
                    NotificationType.ERROR,
                )
                // Nothing is refreshed, disposed or linked when creation failed, so the wizard's
                // module stays in place.
                return@launch
            } catch (cancelled: CancellationException) {
                notify(
                    "Creating the plinto workspace was cancelled: its src folder keeps what was cloned, and it has no plinto-workspace.conf yet",
                    NotificationType.WARNING,
                )
                // Rethrown after the warning so the coroutine still ends as cancelled; swallowing
                // it here would let the code below link a workspace that was never finished.
                throw cancelled
            } catch (failure: Exception) {
                // an I/O error writing the folder or its conf, or a clone's own error, is notified too
                notify("The plinto workspace was not created: ${StringUtil.escapeXmlEntities(failure.toString())}", NotificationType.ERROR)
                return@launch
            }

            // Refreshed recursively before linking so the IDE's virtual file system sees the files
            // created on disk outside it.
            VfsUtil.markDirtyAndRefresh(false, true, true, dir.toFile())

            // Drops the module the wizard ran from, unless it is already gone.
            ideModule?.let { stale ->
                writeAction {
                    // The module may already have been disposed by the time this write action
                    // runs, and disposing it twice is not done.
                    if (!stale.isDisposed) ModuleManager.getInstance(project).disposeModule(stale)
                }
            }

            PlintoOpenProjectProvider().linkToExistingProjectAsync(dir.toString(), project)

            // Packages that failed to clone do not stop the workspace from being linked; they are
            // only reported afterwards, one per line.
            if (created.failures.isNotEmpty()) {
                val failures = created.failures.entries.joinToString("<br>") { (name, reason) ->
                    "<b>$name</b>: ${StringUtil.escapeXmlEntities(reason)}"
                }
                notify(
                    "Not in the workspace, since they could not be cloned:<br>$failures",
                    NotificationType.WARNING,
                )
            }
        }
    }

    private fun notify(content: String, type: NotificationType) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup(Plinto.NOTIFICATION_GROUP)
            .createNotification(content, type)
            .notify(project)
    }

    companion object {
        /**
         * The [NewWorkspaceCreation] service of [project].
         */
        fun getInstance(project: Project): NewWorkspaceCreation = project.service()

        /**
         * Creates the workspace [choice] picked, in [dir], once [project] has opened.
         *
         * @see create
         */
        fun whenOpened(
            project: Project,
            dir: Path,
            choice: WorkspaceChoice,
            ideModule: Module? = null,
        ) = StartupManager.getInstance(project).runAfterOpened {
            // Deferred until the project has opened, since create needs the project's service and
            // its notifications.
            getInstance(project).create(dir, choice.group, choice.packages, ideModule, choice.organization)
        }
    }
}
