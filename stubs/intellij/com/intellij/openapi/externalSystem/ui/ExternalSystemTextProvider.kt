// Stand-in for the IntelliJ Platform: the texts of the unlinked-project notice.
package com.intellij.openapi.externalSystem.ui

import com.intellij.openapi.externalSystem.model.ProjectSystemId

interface ExternalSystemTextProvider {
    val systemId: ProjectSystemId
    fun getUPNText(projectName: String): String
    fun getUPNLinkActionText(): String
    fun getUPNHelpText(): String
}
