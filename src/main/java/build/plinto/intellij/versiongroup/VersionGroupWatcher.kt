package build.plinto.intellij.versiongroup

import build.plinto.config.ConfEdits
import build.plinto.config.ConfException
import build.plinto.config.WorkspaceConfig
import build.plinto.engine.model.PinChange
import build.plinto.engine.model.VersionGroups
import build.plinto.intellij.Plinto
import build.plinto.intellij.project.PlintoWorkspaceData
import build.plinto.intellij.settings.PlintoSettings
import build.plinto.intellij.settings.engineSettings
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.VersionGroup
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectId
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTracker
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Periodically compares linked workspaces with the latest revision of their version group and
 * tells the user when the packages or pointers they use have changed.
 *
 * A workspace that records a revision is only offered an update when the group moves past it;
 * one without a recorded revision is marked for re-import and the user is notified.
 */
@Service(Service.Level.PROJECT)
class VersionGroupWatcher(
    private val project: Project,
    private val scope: CoroutineScope,
) {
    private val started = AtomicBoolean(false)
    private val lastCheck = AtomicLong(0)

    /**
     * The changes last announced per external project path, so the same set is announced only
     * once.
     */
    private val announced = ConcurrentHashMap<String, List<PinChange>>()

    /** Kicks off the periodic loop; later calls are no-ops. */
    fun start() {
        // Only the first caller launches the loop, so repeated startup runs never stack timers.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            while (true) {
                // The delay comes first, so the first periodic check runs one PERIOD after start,
                // not at once.
                delay(PERIOD)
                check()
            }
        }
    }

    /** Debounced re-entry point for project/app activation. */
    fun checkSoon() {
        // Skips when the last check began under 60 seconds ago, e.g. activations at 0s and 30s
        // give one check.
        if (System.currentTimeMillis() - lastCheck.get() < MIN_INTERVAL.inWholeMilliseconds) return
        scope.launch { check() }
    }

    /** Checks every imported linked workspace and returns the changes found, by path. */
    suspend fun check(): Map<String, List<PinChange>> =
        withContext(Dispatchers.IO) {
            // Stamped at the start, so activations arriving while a slow check runs are debounced
            // too.
            lastCheck.set(System.currentTimeMillis())
            val changed = mutableMapOf<String, List<PinChange>>()
            val linked = PlintoSettings.getInstance(project).linkedProjectsSettings
            for (settings in linked) {
                // Linked settings are assumed to always carry a path; a null here throws and ends
                // this check.
                val path = settings.externalProjectPath!!
                // The stored model carries the pins and the group the last import used.
                val model = imported(path) ?: continue
                // An unreadable or invalid conf skips the workspace silently instead of failing
                // the whole pass.
                val config =
                    runCatching {
                        WorkspaceConfig.load(Path.of(path))
                    }.getOrNull() ?: continue
                // A group that differs from the one last imported means the model is stale;
                // comparing pins against another group would report false changes.
                if (model.pinsUsed.isEmpty() || config.versionGroup != model.versionGroup) continue

                val latest: VersionGroup
                try {
                    latest =
                        VersionGroups.latest(
                            config,
                            engineSettings(settings.repositoryOverride),
                        )
                } catch (e: BuildFailure) {
                    // Failures to reach the group are expected (offline, bad override) and only
                    // logged at debug level.
                    LOG.debug("version group check skipped: ${e.message}")
                    continue
                }
                val diffs =
                    VersionGroups.changes(
                        model.pinsUsed,
                        latest.packages,
                        model.pointersUsed,
                        latest.pointers,
                    )
                // With a recorded revision, only a different latest revision counts.
                val advanced = latest.revision?.takeIf { config.revision != null && it != config.revision }
                // Parsed as diffs.isEmpty() || (recorded revision && not advanced): a pinned
                // workspace at the latest revision reports nothing even if its pins differ.
                if (diffs.isEmpty() || config.revision != null && advanced == null) {
                    // A clean pass clears the record: the next real change must be heard about
                    // again.
                    announced.remove(path)
                    continue
                }
                // Returned even when already announced, so callers see every current difference.
                changed[path] = diffs
                // Announce each set of changes only once.
                if (announced.put(path, diffs) == diffs) continue
                if (advanced != null) {
                    // The workspace pins a revision: only offer to update it.
                    notifyPinned(path, config.versionGroup!!, advanced, diffs)
                    continue
                }
                // Mark the workspace for re-import and tell the user what changed.
                val tracker = ExternalSystemProjectTracker.getInstance(project)
                // Marking dirty lets the auto-import tracker offer a reload alongside the
                // notification.
                tracker.markDirty(ExternalSystemProjectId(Plinto.SYSTEM_ID, path))
                tracker.scheduleChangeProcessing()
                notify(path, config.versionGroup, diffs)
            }
            changed
        }

    /**
     * Tells the user the group has moved past the pinned revision and offers to update the
     * workspace to it.
     */
    private fun notifyPinned(
        path: String,
        group: String,
        revision: Long,
        changes: List<PinChange>,
    ) {
        NotificationGroupManager
            .getInstance()
            .getNotificationGroup(Plinto.NOTIFICATION_GROUP)
            .createNotification(
                "Version group $group has moved on to revision $revision: ${changes.joinToString()}",
                NotificationType.INFORMATION,
            ).addAction(
                NotificationAction.createSimpleExpiring("Update to revision $revision") {
                    // Runs from the notification action, after the check that raised it has
                    // finished.
                    updateWorkspace(path, group, revision)
                },
            ).notify(project)
    }

    /** Rewrites the conf's version group through its document, then refreshes the project. */
    fun updateWorkspace(
        path: String,
        group: String,
        revision: Long,
    ) {
        // Refreshing the VFS first picks up edits made outside the IDE before the document is
        // read.
        val confFile =
            LocalFileSystem
                .getInstance()
                .refreshAndFindFileByNioFile(Path.of(path).resolve("plinto-workspace.conf"))
                ?: return
        val documents = FileDocumentManager.getInstance()
        // Going through the document keeps open editors and undo in step with the rewrite.
        val document = documents.getDocument(confFile) ?: return
        val fixed =
            try {
                // Only the version-group value is replaced, leaving the rest of the conf text as
                // written.
                ConfEdits.setValue(
                    document.text,
                    "version-group",
                    WorkspaceConfig.versionGroupValue(group, revision),
                )
            } catch (e: ConfException) {
                LOG.warn("cannot update ${confFile.path}: ${e.message}")
                return
            }
        // Saved straight to disk so the refresh that follows reads the new revision.
        WriteCommandAction.runWriteCommandAction(project, "Update Version Group", null, {
            document.setText(fixed)
            documents.saveDocument(document)
        })
        ExternalSystemUtil.refreshProject(
            path,
            ImportSpecBuilder(project, Plinto.SYSTEM_ID),
        )
    }

    /** The workspace data stored by the last import, if any. */
    private fun imported(path: String): PlintoWorkspaceData? =
        ProjectDataManager
            .getInstance()
            .getExternalProjectData(project, Plinto.SYSTEM_ID, path)
            ?.externalProjectStructure
            ?.let { ExternalSystemApiUtil.find(it, PlintoWorkspaceData.KEY) }
            ?.data

    /**
     * Offers a plain reload for workspaces that record no revision.
     */
    private fun notify(
        path: String,
        group: String?,
        changes: List<PinChange>,
    ) {
        NotificationGroupManager
            .getInstance()
            .getNotificationGroup(Plinto.NOTIFICATION_GROUP)
            .createNotification(
                "Version group $group changed: ${changes.joinToString()}",
                NotificationType.INFORMATION,
            ).addAction(
                NotificationAction.createSimpleExpiring("Reload") {
                    ExternalSystemUtil.refreshProject(
                        path,
                        ImportSpecBuilder(project, Plinto.SYSTEM_ID),
                    )
                },
            ).notify(project)
    }

    companion object {
        private val LOG = Logger.getInstance(VersionGroupWatcher::class.java)
        /**
         * PERIOD paces the background loop; MIN_INTERVAL only gates activation-triggered checks.
         */
        private val PERIOD = 5.minutes
        private val MIN_INTERVAL = 60.seconds

        fun getInstance(project: Project): VersionGroupWatcher = project.service()
    }
}
