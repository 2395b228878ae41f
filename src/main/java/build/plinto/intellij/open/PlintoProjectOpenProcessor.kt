/*
 * Plugs plinto workspaces into the IDE's generic open and import flows by delegating each decision
 * to one PlintoOpenProjectProvider held for the processor's lifetime. Opening builds an
 * OpenProjectTask from the caller's options, while importing into an already open project goes
 * through the provider's link path instead.
 */
package build.plinto.intellij.open

import build.plinto.intellij.Plinto

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.projectImport.ProjectOpenProcessor

class PlintoProjectOpenProcessor : ProjectOpenProcessor() {
    private val provider = PlintoOpenProjectProvider()

    override val name get() = "plinto"

    override val icon get() = Plinto.ICON

    override fun canOpenProject(file: VirtualFile) = provider.canOpenProject(file)

    /**
     * Only the new-frame flag and the project to close are carried over from the options; every
     * other task setting keeps its default.
     */
    override suspend fun openProjectAsync(virtualFile: VirtualFile, projectOpenOptions: ProjectOpenOptions): Project? =
        provider.openProject(
            virtualFile,
            OpenProjectTask {
                forceOpenInNewFrame = projectOpenOptions.forceOpenInNewFrame
                projectToClose = projectOpenOptions.projectToClose
            },
        )

    override fun canImportProjectAfterwards() = true

    override suspend fun importProjectAfterwardsAsync(project: Project, file: VirtualFile) {
        provider.linkToExistingProjectAsync(file, project)
    }
}
