// Stand-in for the IntelliJ Platform: the folders registered as project roots.
package com.intellij.workspaceModel.ide

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel

data class VirtualFileUrl(val url: String)

data class ProjectRootEntity(val root: VirtualFileUrl)

fun Project.registerProjectRoot(root: VirtualFileUrl) = WorkspaceModel.getInstance(this).add(ProjectRootEntity(root))

fun Project.unregisterProjectRoot(root: VirtualFileUrl) = WorkspaceModel.getInstance(this).remove(ProjectRootEntity(root))
