// Stand-in for the IntelliJ Platform: the trust dialog; the folder the user opened is trusted.
package com.intellij.openapi.externalSystem.service.project.trusted

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import java.nio.file.Path

object ExternalSystemTrustedProjectDialog {
    /**
     * Always true in this stub; the platform asks the user when the project is untrusted.
     */
    suspend fun confirmLinkingUntrustedProjectAsync(project: Project, systemId: ProjectSystemId, projectRoot: Path) = true
}
