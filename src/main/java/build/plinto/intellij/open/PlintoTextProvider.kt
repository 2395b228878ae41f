/*
 * Supplies the fixed texts the IDE shows when it finds an unlinked plinto workspace and offers to
 * load it; the project name passed in is ignored.
 */
package build.plinto.intellij.open

import build.plinto.intellij.Plinto

import com.intellij.openapi.externalSystem.ui.ExternalSystemTextProvider

class PlintoTextProvider: ExternalSystemTextProvider {
    override val systemId = Plinto.SYSTEM_ID

    override fun getUPNText(projectName: String) = "plinto workspace found"

    override fun getUPNLinkActionText() = "Load plinto Workspace"

    override fun getUPNHelpText() = "Loads the workspace's projects as modules, with their dependencies, JDK and language level, resolved like a plinto build."
}
