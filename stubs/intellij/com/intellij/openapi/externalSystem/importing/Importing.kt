// Stand-in for the IntelliJ Platform: import specs and the provider that opens and links projects.
package com.intellij.openapi.externalSystem.importing

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.idea.Ide
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class ImportSpecBuilder(val project: Project, val systemId: ProjectSystemId)

abstract class AbstractOpenProjectProvider {
    abstract val systemId: ProjectSystemId

    abstract fun isProjectFile(file: VirtualFile): Boolean

    abstract suspend fun linkProject(projectFile: VirtualFile, project: Project)

    fun canOpenProject(file: VirtualFile): Boolean =
        if (file.isDirectory) file.children.any { isProjectFile(it) } else isProjectFile(file)

    /** Makes a project of the folder and links the workspace in it. */
    suspend fun openProject(projectFile: VirtualFile, options: OpenProjectTask): Project? {
        val dir = if (projectFile.isDirectory) projectFile else projectFile.parent
        // Only projectToClose is read from the options; the IntelliJ Platform also applies the
        // task's other options.
        options.projectToClose?.let(Ide::close)
        val project = Ide.newProject(dir.toNioPath())
        linkProject(projectFile, project)
        return project
    }

    suspend fun linkToExistingProjectAsync(projectFile: VirtualFile, project: Project) = linkProject(projectFile, project)

    suspend fun linkToExistingProjectAsync(projectFilePath: String, project: Project) {
        val file = LocalFileSystem.getInstance().findFileByNioFile(Path.of(projectFilePath)) ?: error("$projectFilePath doesn't exist")
        linkToExistingProjectAsync(file, project)
    }
}
