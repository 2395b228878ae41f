// Stand-in for the IntelliJ Platform: auto-import and UI awareness of an external system.
package com.intellij.openapi.externalSystem

import com.intellij.openapi.project.Project
import java.nio.file.Path

interface ExternalSystemAutoImportAware {
    fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String?
    fun getAffectedExternalProjectFilePaths(externalProjectPath: String, project: Project): List<Path> = emptyList()
}

interface ExternalSystemUiAware {
    fun getProjectRepresentationName(targetProjectPath: String, rootProjectPath: String?): String
    fun getProjectRepresentationName(project: Project, targetProjectPath: String, rootProjectPath: String?): String
}
