// Stand-in for the IntelliJ Platform: the external system's tool window (its linked projects and their tasks).
package com.intellij.openapi.externalSystem.service.task.ui

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.project.Project

abstract class AbstractExternalSystemToolWindowFactory(val externalSystemId: ProjectSystemId) {
    abstract fun getSettings(project: Project): AbstractExternalSystemSettings<*, *, *>
}
