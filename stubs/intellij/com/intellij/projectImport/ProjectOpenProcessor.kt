// Stand-in for the IntelliJ Platform: what opens a folder or file as a project.
package com.intellij.projectImport

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

abstract class ProjectOpenProcessor {
    class ProjectOpenOptions(val forceOpenInNewFrame: Boolean = false, val projectToClose: Project? = null)

    abstract val name: String
    open val icon: Icon? get() = null

    abstract fun canOpenProject(file: VirtualFile): Boolean
    open suspend fun openProjectAsync(virtualFile: VirtualFile, projectOpenOptions: ProjectOpenOptions): Project? = null
    open fun canImportProjectAfterwards() = false
    open suspend fun importProjectAfterwardsAsync(project: Project, file: VirtualFile) {}
}
