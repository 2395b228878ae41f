/*
 * A project service that stops the directories of linked Plinto workspaces from being registered
 * as project roots. start launches a single coroutine, once per service, which removes matching
 * roots right away and again whenever the workspace model reports a change to ProjectRootEntity.
 * check makes sure that watcher is running and also forces one extra removal pass. A root matches
 * when the canonical path of its URL equals one of the linked external project paths.
 */
package build.plinto.intellij.project

import build.plinto.intellij.settings.PlintoSettings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.workspaceModel.ide.ProjectRootEntity
import com.intellij.workspaceModel.ide.unregisterProjectRoot

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class PlintoProjectRoots(private val project: Project, private val scope: CoroutineScope) {
    private val started = AtomicBoolean()

    companion object {
        fun getInstance(project: Project) = project.service<PlintoProjectRoots>()
    }

    fun start() {

        // compareAndSet lets only one caller launch the collector, even when start is called
        // repeatedly or concurrently.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            removeWorkspaceFolders()

            // The collector runs for as long as the service scope lives and does a pass after each
            // change that involves ProjectRootEntity.
            WorkspaceModel.getInstance(project).eventLog.collect { change ->
                val changed = change.getChanges(ProjectRootEntity::class.java).isNotEmpty()
                if (changed) {
                    removeWorkspaceFolders()
                }
            }
        }
    }


    fun check() {
        start()

        scope.launch {
            removeWorkspaceFolders()
        }
    }

    private suspend fun removeWorkspaceFolders() {
        val workspaces = PlintoSettings.getInstance(project).linkedProjectsSettings
            .map { it.externalProjectPath }
            .toSet()
        // With no linked projects nothing can match, so the snapshot is not scanned.
        if (workspaces.isEmpty()) return

        WorkspaceModel.getInstance(project).currentSnapshot
            .entities(ProjectRootEntity::class.java)
            .map { it.root }
            .filter { workspaces.contains(ExternalSystemApiUtil.toCanonicalPath(VfsUtilCore.urlToPath(it.url))) }
            .toList()
            .forEach {
                project.unregisterProjectRoot(it)
            }
    }
}
