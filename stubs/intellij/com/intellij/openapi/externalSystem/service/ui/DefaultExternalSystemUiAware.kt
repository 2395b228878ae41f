// Stand-in for the IntelliJ Platform: the default names of linked projects.
package com.intellij.openapi.externalSystem.service.ui

import com.intellij.openapi.externalSystem.ExternalSystemUiAware
import com.intellij.openapi.project.Project
import java.nio.file.Path

object DefaultExternalSystemUiAware : ExternalSystemUiAware {
    override fun getProjectRepresentationName(targetProjectPath: String, rootProjectPath: String?) =
        Path.of(targetProjectPath).fileName?.toString() ?: targetProjectPath

    override fun getProjectRepresentationName(project: Project, targetProjectPath: String, rootProjectPath: String?) =
        getProjectRepresentationName(targetProjectPath, rootProjectPath)
}
