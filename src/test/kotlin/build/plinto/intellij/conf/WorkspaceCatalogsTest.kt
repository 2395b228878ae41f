/*
 * Drives WorkspaceCatalogs with a launcher that only queues jobs, so the test decides when each
 * fetch runs. Shared fixtures write a workspace that follows group core and, when asked, a folder
 * repository with revision 1 of that group; other tests reuse them.
 */
package build.plinto.intellij.conf

import build.plinto.engine.EngineSettings
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Creates any missing parent folders, strips the common indent and ends the text with one newline.
 */
internal fun write(file: Path, text: String) = file.also { it.parent.createDirectories() }.apply { writeText(text.trimIndent() + "\n") }

/** dir/ws follows group core: projects app 2.0 and util 1.0, and one whose conf fails. */
internal fun workspace(dir: Path): Path {
    write(dir.resolve("ws/plinto-workspace.conf"), "version-group = core\norganization = vicio\nprojects = [ app, util, broken ]")
    write(dir.resolve("ws/src/util/plinto.conf"), "name = util\nversion = 1.0")
    // broken's version is an unclosed object, so its conf fails to load and the project drops out
    // of the map.
    write(dir.resolve("ws/src/broken/plinto.conf"), "name = broken\nversion = {")
    write(dir.resolve("ws/src/app/plinto.conf"), """
        name = app
        version = 2.0
        dependencies = {
          util = 1.0
          json-lite = 2.0

        }
        dependency-resolution = {

        }
    """)
    return dir.resolve("ws")
}

/** Group core, revision 1, in the folder repository dir/repo. */
internal fun repository(dir: Path) = write(dir.resolve("repo/vicio/groups/core/1.conf"), """
    packages = { text-util = [ 1.2-r2, 1.2-r1 ], json-lite = [ 2.1-r1, 2.0-r3 ], test-kit = [ 1.0-r1 ] }
    pointers = { text-util = 1.2-r2, json-lite = 2.1-r1, test-kit = 1.0-r1 }
""")

class WorkspaceCatalogsTest {
    @Test
    fun fetchesEachGroupOnceAndAgainAfterAFailure(@TempDir dir: Path) {
        val ws = workspace(dir)
        val launched = ArrayDeque<() -> Unit>()
        // Jobs handed to launch are queued here and run by hand.
        val catalogs = WorkspaceCatalogs { launched += it }
        fun catalog() = catalogs.catalog(ws.resolve("src/app/plinto.conf")) { EngineSettings(dir.resolve("repo").toString(), null, null, null, null, null) }

        // Before any fetch has run the catalog is loading, yet it already lists app and util with
        // their versions.
        assertEquals(Catalog("core", emptyMap(), mapOf("app" to "2.0", "util" to "1.0"), loading = true), catalog())
        catalog()
        // The second call found the entry and queued nothing.
        assertEquals(1, launched.size)
        // The first job fails for lack of a repository, which drops the entry, so the next call
        // queues a new fetch.
        launched.removeFirst()() // no repository yet
        assertTrue(catalog()!!.loading)
        repository(dir)
        launched.removeFirst()()
        val loaded = catalog()!!
        assertFalse(loaded.loading)
        assertEquals(listOf(Release("1.2-r2", "1.2", "1.2-r2"), Release("1.2-r1", "1.2", "1.2-r2")), loaded.packages["text-util"])
        assertTrue(launched.isEmpty())

        // With no version-group there is nothing to fetch, and only util is listed now.
        write(ws.resolve("plinto-workspace.conf"), "projects = [ util ]")
        assertEquals(Catalog(null, emptyMap(), mapOf("util" to "1.0")), catalog())
        // core@1 means revision 1, a new key, so exactly one new fetch is queued.
        write(ws.resolve("plinto-workspace.conf"), "version-group = core@1\norganization = vicio")
        catalog()
        assertEquals(1, launched.size)
        // A workspace conf that does not parse gives no catalog.
        write(ws.resolve("plinto-workspace.conf"), "projects = [")
        assertNull(catalog())
    }
}
