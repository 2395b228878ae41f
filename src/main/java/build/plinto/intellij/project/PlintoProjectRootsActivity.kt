/*
 * Starts the PlintoProjectRoots watcher as a startup activity for each opened project.
 */
package build.plinto.intellij.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class PlintoProjectRootsActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        PlintoProjectRoots.getInstance(project).start()
    }

}
