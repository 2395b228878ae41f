/*
 * Starts the watcher's periodic loop when a project opens; start ignores repeated calls.
 */
package build.plinto.intellij.versiongroup

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class VersionGroupStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        // In unit test mode the loop isn't launched from here.
        if (!ApplicationManager.getApplication().isUnitTestMode) {
            VersionGroupWatcher.getInstance(project).start()
        }
    }
}
