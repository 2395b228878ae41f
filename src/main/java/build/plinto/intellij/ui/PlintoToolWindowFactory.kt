/*
 * Registers an external-system tool window under Plinto's system id, whose base factory reads the
 * project's Plinto settings through getSettings.
 */
package build.plinto.intellij.ui

import build.plinto.intellij.Plinto
import build.plinto.intellij.settings.PlintoSettings
import com.intellij.openapi.externalSystem.service.task.ui.AbstractExternalSystemToolWindowFactory
import com.intellij.openapi.project.Project

class PlintoToolWindowFactory : AbstractExternalSystemToolWindowFactory(Plinto.SYSTEM_ID) {
    override fun getSettings(project: Project) = PlintoSettings.getInstance(project)
}
