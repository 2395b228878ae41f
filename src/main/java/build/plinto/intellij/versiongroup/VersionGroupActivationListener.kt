/*
 * On each IDE frame activation, asks the watcher for a check when the frame's project has linked
 * workspaces.
 */
package build.plinto.intellij.versiongroup

import build.plinto.intellij.settings.PlintoSettings
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.wm.IdeFrame

/** Reuse the activation pulse, debounced by the watcher itself. */
class VersionGroupActivationListener : ApplicationActivationListener {
    override fun applicationActivated(ideFrame: IdeFrame) {
        // A frame with no project, or with a disposed one, returns early.
        val project =
            ideFrame.project?.takeUnless { it.isDisposed } ?: return
        if (PlintoSettings.getInstance(project).linkedProjectsSettings.isNotEmpty()) {
            VersionGroupWatcher.getInstance(project).checkSoon()
        }
    }
}
