// Stand-in for the IntelliJ Platform: linking and unlinking workspaces the IDE finds.
package com.intellij.openapi.externalSystem.autolink

import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface ExternalSystemProjectLinkListener {
    fun onProjectLinked(externalProjectPath: String) {}
    fun onProjectUnlinked(externalProjectPath: String) {}
}

interface ExternalSystemUnlinkedProjectAware {
    val systemId: ProjectSystemId
    fun isBuildFile(project: Project, buildFile: VirtualFile): Boolean
    fun isLinkedProject(project: Project, externalProjectPath: String): Boolean
    fun subscribe(project: Project, listener: ExternalSystemProjectLinkListener, parentDisposable: Disposable)
    suspend fun linkAndLoadProjectAsync(project: Project, externalProjectPath: String)
    suspend fun unlinkProject(project: Project, externalProjectPath: String)
}
