/*
 * Runs the project-level NewWorkspaceCreation service end to end on a temporary folder. Each test
 * makes a project there and calls create with the latest core group of the sample repository. It
 * then waits for the coroutines the service started, and checks the written workspace conf, the
 * linked project settings, the imported external project data and the notifications. The helper
 * counts Notification.shown before the call and returns only what was added after it, so earlier
 * notifications are left out.
 */
package build.plinto.intellij.wizard

import build.plinto.config.WorkspaceConfig
import build.plinto.intellij.Plinto
import build.plinto.intellij.settings.PlintoSettings
import build.plinto.intellij.settings.engineSettings
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

// The sample repository (set for the tests) releases its packages without a source, so none can be cloned.
class NewWorkspaceCreationTest {
    /**
     * Read once for each test instance; the first test's conf shows that this latest core group is
     * revision 14.
     */
    private val group = NewWorkspace.repository(engineSettings(null)).latestVersionGroup("core")

    @Test
    fun `the service writes, links and imports the workspace and warns of the packages it could not clone`(@TempDir tmp: Path) {
        // The sample release of text-util has no source, so its clone fails, but the workspace is
        // still written, linked and imported.
        val (project, shown) = create(tmp, listOf("text-util"))

        val conf = WorkspaceConfig.load(tmp)
        // projects stays empty because no package could be cloned, while group name and revision
        // come straight from the picked group.
        assertEquals(listOf("core", 14L, emptyList<String>()), listOf(conf.versionGroup, conf.revision, conf.projects))
        assertEquals(listOf(tmp.toString()), PlintoSettings.getInstance(project).linkedProjectsSettings.map { it.externalProjectPath })
        // Non-null project data shows that the import ran, not only the linking.
        assertNotNull(ProjectDataManager.getInstance().getExternalProjectData(project, Plinto.SYSTEM_ID, tmp.toString()))
        assertEquals(listOf(NotificationType.WARNING), shown.map { it.type })
        // The warning gives each package it could not clone in bold, followed by its failure
        // message.
        assertContains(shown.single().content, "<b>text-util</b>: text-util has no source")
    }

    @Test
    fun `a folder holding a project is refused with an error and nothing is linked`(@TempDir tmp: Path) {
        tmp.resolve("plinto.conf").writeText("name = app\n")

        val (project, shown) = create(tmp, listOf("text-util"))

        assertEquals(listOf(NotificationType.ERROR), shown.map { it.type })
        assertContains(shown.single().content, "holds a project")
        // The refusal comes before linking and before writing, so neither settings nor a workspace
        // conf are left behind.
        assertEquals(emptyList(), PlintoSettings.getInstance(project).linkedProjectsSettings.toList())
        assertFalse(tmp.resolve("plinto-workspace.conf").exists())
    }

    // Creates through the project's service, waits for its coroutines, and gives the notifications shown meanwhile.
    private fun create(dir: Path, packages: List<String>): Pair<Project, List<Notification>> {
        val project = Project(dir.fileName.toString(), dir.createDirectories().toString())
        // Read under the list's lock because the service's coroutines may add to it from other
        // threads.
        val before = synchronized(Notification.shown) { Notification.shown.size }
        project.service<NewWorkspaceCreation>().create(dir, group, packages)
        // Joins the children of the scope's job that exist right now, so create must have launched
        // its work before it returns; a join also waits for those children's own children.
        runBlocking { project.services.scope.coroutineContext.job.children.toList().joinAll() }
        // Dropping the count taken before the call leaves only the notifications shown since then.
        return project to synchronized(Notification.shown) { Notification.shown.drop(before) }
    }
}
