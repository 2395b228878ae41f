/*
 * Connects plinto workspaces to the IDE's auto-link support. It recognizes the workspace file,
 * reports whether a path is already linked, relays link and unlink events from the plinto settings
 * to the IDE's listener, and carries out linking and unlinking. Paths are canonicalized before
 * lookups, so different spellings of the same folder match. Unlinking removes the workspace's
 * modules first, then drops its linked and local settings.
 */
package build.plinto.intellij.open

import build.plinto.intellij.Plinto
import build.plinto.intellij.settings.PlintoLocalSettings
import build.plinto.intellij.settings.PlintoProjectSettings
import build.plinto.intellij.settings.PlintoSettings

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.externalSystem.autolink.ExternalSystemProjectLinkListener
import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectAware
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Lets the IDE detect, link and unlink plinto Workspaces.
 */
class PlintoUnlinkedProjectAware : ExternalSystemUnlinkedProjectAware {
    override val systemId = Plinto.SYSTEM_ID

    /**
     * Unlike the open provider, this accepts any file with this name, directories included.
     */
    override fun isBuildFile(project: Project, buildFile: VirtualFile) = buildFile.name == "plinto-workspace.conf"

    /**
     * A path counts as linked only if the settings hold an entry under its canonical form; the raw
     * string is never compared directly.
     */
    override fun isLinkedProject(project: Project, externalProjectPath: String): Boolean =
        PlintoSettings.getInstance(project)
            .getLinkedProjectSettings(ExternalSystemApiUtil.toCanonicalPath(externalProjectPath)) != null

    /**
     * The subscription lives as long as parentDisposable and ends when that is disposed.
     */
    override fun subscribe(project: Project, listener: ExternalSystemProjectLinkListener, parentDisposable: Disposable) {
        PlintoSettings.getInstance(project)
            .subscribe(object : ExternalSystemSettingsListener<PlintoProjectSettings> {
                override fun onProjectsLinked(settings: Collection<PlintoProjectSettings>) {
                    // One event may carry several linked projects, and each one gets its own
                    // callback with its stored path.
                    settings.forEach { listener.onProjectLinked(it.externalProjectPath) }
                }

                override fun onProjectsUnlinked(linkedProjectPaths: Set<String>) {
                    linkedProjectPaths.forEach { listener.onProjectUnlinked(it) }
                }
            }, parentDisposable)
    }

    override suspend fun linkAndLoadProjectAsync(project: Project, externalProjectPath: String) {
        PlintoOpenProjectProvider().linkToExistingProjectAsync(externalProjectPath, project)
    }

    override suspend fun unlinkProject(project: Project, externalProjectPath: String) {
        val path = ExternalSystemApiUtil.toCanonicalPath(externalProjectPath)
        val moduleManager = ModuleManager.getInstance(project)
        // Only modules owned by this external system whose root project path equals this workspace
        // are chosen, so modules of other workspaces or other build systems stay untouched.
        val modules = moduleManager.modules.filter {
            ExternalSystemApiUtil.isExternalSystemAwareModule(systemId, it) &&
                ExternalSystemApiUtil.getExternalRootProjectPath(it) == path
        }
        // Module disposal and commit must run under a write action, and all chosen modules are
        // removed in a single commit.
        writeAction {
            moduleManager.modifiableModel.let { model ->
                modules.forEach { model.disposeModule(it) }
                model.commit()
            }
        }
        // Settings are cleared only after the modules are gone, using the same canonical path the
        // module filter used.
        PlintoSettings.getInstance(project).unlinkExternalProject(path)
        PlintoLocalSettings.getInstance(project).forgetExternalProjects(setOf(path))
    }
}
