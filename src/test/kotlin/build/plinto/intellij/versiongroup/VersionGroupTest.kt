/*
 * Checks version-group watching and the access-key notice over copies of the sample repository and
 * workspace. Each scenario links the workspace while the repository has only revision 13 of core,
 * then copies revision 14 in and calls the watcher's check. An unpinned workspace is notified once
 * and marked dirty for re-import; a pinned one is offered a notice whose action rewrites the pin
 * in the conf. The last tests show that a repository wanting a key refuses imports with a single
 * notice, and how the message follows the key's expiry.
 */
package build.plinto.intellij.versiongroup

import build.plinto.intellij.Plinto
import build.plinto.intellij.settings.AccessKeyNotifier
import build.plinto.intellij.settings.PlintoProjectSettings
import com.intellij.idea.Ide
import com.intellij.idea.Main
import com.intellij.notification.Notification
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectId
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTracker
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import kotlin.io.path.copyTo
import kotlin.io.path.copyToRecursively
import kotlin.io.path.deleteExisting
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Version-group watching and the access-key notice, over a copy of the sample repository. */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class VersionGroupTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Folder that holds group core's revision files in the repository copy.
     */
    private val groups get() = tmp.resolve("repository/vicio/groups/core")

    /** The sample workspace with [group] linked against a repository copy that has only revision 13 of core. */
    private fun linked(group: String): Pair<Project, Path> = runBlocking {
        Path.of("stubs/sample/repository").copyToRecursively(tmp.resolve("repository"), followLinks = false)
        // Revision 14 is removed, so linking sees 13 as the latest.
        groups.resolve("14.conf").deleteExisting()
        val dir = tmp.resolve("ws")
        Path.of("stubs/sample/workspace").copyToRecursively(dir, followLinks = false)
        // The conf keeps a comment line and a trailing comment so that a pin rewrite can be shown
        // to leave them alone.
        dir.resolve("plinto-workspace.conf").writeText("# the sample\nversion-group = $group  # pinned or not\norganization = vicio\nprojects = [ app, libs/util ]\n")
        val project = Ide.folder(dir)
        val settings = PlintoProjectSettings().apply {
            externalProjectPath = project.basePath!!
            // The override points the import at the repository copy.
            repositoryOverride = tmp.resolve("repository").toString()
        }
        ExternalSystemUtil.linkExternalProject(settings, ImportSpecBuilder(project, Plinto.SYSTEM_ID))
        project to dir
    }

    /**
     * Publishes revision 14 by copying it back from the sample.
     */
    private fun moveGroup() = Path.of("stubs/sample/repository/vicio/groups/core/14.conf").copyTo(groups.resolve("14.conf"))

    @Test
    fun `an unpinned workspace hears once that its group changed`() = runBlocking {
        val (project, _) = linked("core")
        val watcher = VersionGroupWatcher.getInstance(project)
        // Nothing has moved yet, so check reports an empty map.
        assertEquals(emptyMap(), watcher.check())
        moveGroup()
        val shown = Notification.shown.size
        // check maps each workspace path to its package changes, here a single one.
        assertEquals(listOf("text-util 1.2-r1 → 1.2-r2"), watcher.check()[project.basePath]?.map { it.toString() })
        // The change also marks the project dirty in the auto-import tracker.
        assertTrue(ExternalSystemProjectId(Plinto.SYSTEM_ID, project.basePath!!) in ExternalSystemProjectTracker.getInstance(project).dirty)
        // A second check adds no further notice.
        watcher.check()
        assertEquals(listOf("Version group core changed: text-util 1.2-r1 → 1.2-r2"), Notification.shown.drop(shown).map { it.content })
    }

    @Test
    fun `a pinned workspace is offered the new revision and updated in place`() = runBlocking {
        val (project, dir) = linked("core@13")
        moveGroup()
        VersionGroupWatcher.getInstance(project).check()
        val notice = Notification.shown.last()
        assertEquals("Version group core has moved on to revision 14: text-util 1.2-r1 → 1.2-r2", notice.content)
        // Actions are numbered from 1 in clickable order, and the click command takes that number.
        val action = Notification.clickable.indexOfFirst { it.first === notice } + 1
        Main.command("click", listOf(action.toString()))
        // Only the group value moves from core@13 to core@14; comments and other lines stay as
        // they were.
        assertEquals("# the sample\nversion-group = core@14  # pinned or not\norganization = vicio\nprojects = [ app, libs/util ]\n", dir.resolve("plinto-workspace.conf").readText())
        // Once the pin has moved there is nothing left to report.
        assertEquals(emptyMap(), VersionGroupWatcher.getInstance(project).check())
    }

    @Test
    fun `a repository that wants a key refuses an import without one, with one notice`() {
        val (project, dir) = linked("core")
        // An access file in the repository makes it ask for a key.
        Files.createFile(tmp.resolve("repository/vicio/access"))
        val shown = Notification.shown.size
        // Both refreshes fail, yet only one notice is shown.
        repeat(2) { assertFalse(ExternalSystemUtil.refreshProject(dir.toString(), ImportSpecBuilder(project, Plinto.SYSTEM_ID))) }
        assertEquals(listOf("plinto needs an access key to reach the repository: run plinto login in a terminal"), Notification.shown.drop(shown).map { it.content })
        // The two modules from the first link remain.
        assertEquals(2, ModuleManager.getInstance(project).modules.size)
    }

    @Test
    fun `the access-key message follows the key's state`() {
        val now = Instant.parse("2026-12-12T14:10:00Z")
        // Builds a key from fixed first and last parts around an unpadded URL-safe Base64 payload
        // whose exp is the given instant in epoch seconds.
        fun key(expires: Instant) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"exp":${expires.epochSecond}}""".toByteArray()) + ".c2ln"
        // Messages are computed against a fixed now in UTC, so clock times in them are stable.
        val message = { key: String?, refused: Boolean -> AccessKeyNotifier.message(key, refused, now, ZoneOffset.UTC) }
        assertEquals("plinto needs an access key to reach the repository: run plinto login in a terminal", message(null, true))
        // A key that expired a minute ago reads as expired.
        assertEquals("Your plinto access key has expired: run plinto login in a terminal", message(key(now.minusSeconds(60)), true))
        // A key that expires in 1800 seconds gives its clock time, 30 minutes after now.
        assertEquals("Your plinto access key expires at 14:40: run plinto login in a terminal", message(key(now.plusSeconds(1800)), false))
        // A key two hours from expiry, with no refusal, needs no message; neither does a missing
        // key with no refusal.
        assertNull(message(key(now.plusSeconds(7200)), false))
        assertNull(message(null, false))
    }
}
