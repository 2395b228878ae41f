/*
 * Tests NewWorkspace.create against a repository folder built on disk for each test. The
 * repository function makes a real git repository for app, lays out one jar for each package
 * version under repo/vicio/packages, and gives only app a release.conf pointing at that git
 * source. The first test checks that app is cloned into src and named in the written conf, while
 * bare ends up in failures. The second test uses a NewWorkspace whose lambda throws if called, to
 * show that folders already holding a project or workspace are refused before any clone.
 */
package build.plinto.intellij.wizard

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.EngineSettings
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.VersionGroup
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** A repository (returned: its folder) releasing `app` with a git source made here, and `bare` without one. */
private fun repository(root: Path): Path {
    // The plinto.conf makes the cloned source a project of its own.
    val source = root.resolve("git/app").createDirectories()
    source.resolve("plinto.conf").writeText("name = app\n")
    // The commit passes user and signing settings inline, so it works without a git identity or
    // signing key on the machine.
    for (args in listOf("init -q", "add .", "-c user.name=t -c user.email=t@t -c commit.gpgsign=false commit -q -m first")) {
        // Arguments are split on single spaces, so none of them may contain a space; inheritIO
        // puts git's output into the test log.
        val git = ProcessBuilder(listOf("git") + args.split(" ")).directory(source.toFile()).inheritIO().start()
        // A non-zero exit fails the test and names the git command that failed.
        assertEquals(0, git.waitFor(), "git $args")
    }
    val org = root.resolve("repo/vicio")
    // Only the first version of each package gets a jar, e.g. packages/app/1.0-r2/app-1.0-r2.jar
    // and packages/bare/2.0/bare-2.0.jar.
    for ((id, version) in CORE.packages) org.resolve("packages/$id/${version[0]}").createDirectories().resolve("$id-${version[0]}.jar").createFile()
    // Only app's release has a source block, with git set to the local repository path, which
    // leaves bare with nothing to clone.
    org.resolve("packages/app/1.0-r2/release.conf").writeText("source = {\n  git = $source\n}\n")
    // The returned folder holds vicio, the organization name the settings below use.
    return root.resolve("repo")
}

private val CORE = VersionGroup("core", 3, mapOf("app" to listOf("1.0-r2"), "bare" to listOf("2.0")), emptyMap())

class NewWorkspaceTest {
    @Test
    fun `create clones the picked packages' sources into src, writes the conf and names what it could not clone`(@TempDir tmp: Path) {
        val settings = EngineSettings(repository(tmp).toString(), listOf("vicio"), "vicio", null, null, null)
        val dir = tmp.resolve("ws")

        val created = NewWorkspace.of(settings).create(dir, CORE, listOf("app", "bare"))

        // projects lists only what was cloned, and failures is keyed by the package that could not
        // be cloned.
        assertEquals(listOf("app"), created.projects)
        assertEquals(setOf("bare"), created.failures.keys)
        assertTrue(dir.resolve("src/app/.git").exists())
        val conf = WorkspaceConfig.load(dir)
        // vicio comes from the engine settings, and revision 3 comes from CORE.
        assertEquals(listOf("core", 3L, "vicio", listOf("app")), listOf(conf.versionGroup, conf.revision, conf.organization, conf.projects))
    }

    @Test
    fun `a folder holding a workspace or a project is refused before anything is cloned`(@TempDir tmp: Path) {
        // Calling the lambda throws an IllegalStateException, not the BuildFailure expected below,
        // so assertFailsWith fails the case if anything tries to clone.
        val never = NewWorkspace { error("nothing may be cloned") }
        // With both files present, the workspace message wins over the project one.
        val cases = mapOf(
            listOf("plinto.conf") to "holds a project",
            listOf("plinto-workspace.conf") to "is a workspace already",
            listOf("plinto.conf", "plinto-workspace.conf") to "is a workspace already",
        )
        for ((files, says) in cases) {
            // Joining the file names with + gives each case its own folder.
            val dir = tmp.resolve(files.joinToString("+")).createDirectories()
            // The files are written empty, so their presence alone decides the refusal.
            files.forEach { dir.resolve(it).writeText("") }
            val failure = assertFailsWith<BuildFailure> { never.create(dir, CORE, listOf("app")) }
            assertContains(failure.message.orEmpty(), says)
            // No src folder means the refusal came before any clone was prepared.
            assertFalse(dir.resolve("src").exists())
        }
    }
}
