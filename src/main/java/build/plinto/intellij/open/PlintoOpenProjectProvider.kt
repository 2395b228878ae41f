/*
 * Opens or links a plinto workspace in the IDE, recognizing it by a file named
 * plinto-workspace.conf. When linking, the workspace folder is taken from the chosen file and the
 * user is asked to trust it. Only on consent are project settings built for that folder and handed
 * to the external-system linker, after which the project's plinto roots are checked.
 */
package build.plinto.intellij.open

import build.plinto.intellij.Plinto
import build.plinto.intellij.project.DataNodeMapper
import build.plinto.intellij.project.PlintoProjectRoots
import build.plinto.intellij.settings.PlintoProjectSettings

import com.intellij.openapi.externalSystem.importing.AbstractOpenProjectProvider
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.service.project.trusted.ExternalSystemTrustedProjectDialog
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PlintoOpenProjectProvider : AbstractOpenProjectProvider() {
    override val systemId = Plinto.SYSTEM_ID

    /**
     * Directories are rejected, so a folder that happens to carry this name is never taken for the
     * workspace file.
     */
    override fun isProjectFile(file: VirtualFile) = !file.isDirectory && file.name == "plinto-workspace.conf"

    override suspend fun linkProject(projectFile: VirtualFile, project: Project) {
        // The project's root folder: the file itself if it is a directory, otherwise its parent.
        val path = if (projectFile.isDirectory) projectFile else projectFile.parent
        val trusted = ExternalSystemTrustedProjectDialog.confirmLinkingUntrustedProjectAsync(
            project, systemId, path.toNioPath(),
        )
        // Declining trust ends the call before any settings are created or linked.
        if (!trusted) return
        val settings = PlintoProjectSettings().apply {
            externalProjectPath = DataNodeMapper.path(path.toNioPath())
        }
        ExternalSystemUtil.linkExternalProject(settings, ImportSpecBuilder(project, systemId))
        PlintoProjectRoots.getInstance(project).check()
    }
}
