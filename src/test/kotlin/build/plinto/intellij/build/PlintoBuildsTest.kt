/*
 * Runs module builds end to end through the ProjectTaskRunner registered in plugin.xml, on small
 * Java workspaces written to disk. Each workspace is first linked and loaded through the
 * registered unlinked-project-aware extension. Then every module is built while standard output is
 * captured, because that is where the build view's text is read. The tests check the result, the
 * messages shown, which output folders are mirrored and reported dirty, how a missing or older CLI
 * is reported, and how the pure invocation planner picks between -a and -p.
 */
package build.plinto.intellij.build

import com.intellij.idea.PluginXml
import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectAware
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** A workspace in [root]/ws whose projects each hold one Java class, given as name to source. */
internal fun javaWorkspace(root: Path, vararg classes: Pair<String, String>): Path {
    val ws = root.resolve("ws").createDirectories()
    // The workspace follows group core and lists the class names as its projects, so each name is
    // also a project folder under src.
    ws.resolve("plinto-workspace.conf").writeText("version-group = core\nprojects = [ ${classes.joinToString(", ") { it.first }} ]\n")
    for ((name, source) in classes) {
        // Each project is a java-library whose one class file is named after the project with its
        // first letter in upper case, e.g. good becomes Good.java.
        ws.resolve("src/$name").createDirectories().resolve("plinto.conf").writeText("build = java-library\n")
        ws.resolve("src/$name/src/main/java").createDirectories().resolve("${name.replaceFirstChar(Char::uppercase)}.java").writeText(source)
    }
    return ws
}

class PlintoBuildsTest {
    /**
     * Links and loads ws through the single registered unlinked-project-aware extension, blocking
     * until the load returns.
     */
    private fun imported(ws: Path) = Project("ws", ws.toString()).also { project ->
        val aware = PluginXml.instances<ExternalSystemUnlinkedProjectAware>("com.intellij.externalSystemUnlinkedProjectAware").single()
        runBlocking { aware.linkAndLoadProjectAsync(project, ws.toString()) }
    }

    /** Builds every module through the registered runner; the result, what the build view printed, the dirty paths. */
    private fun build(project: Project): Triple<ProjectTaskRunner.Result?, String, List<String>> {
        // Exactly one runner must be registered, or single throws.
        val runner = PluginXml.instances<ProjectTaskRunner>("com.intellij.projectTaskRunner").single()
        val context = ProjectTaskContext()
        val tasks = ModuleManager.getInstance(project).modules.map(::ModuleBuildTask)
        // The runner has to accept every module task before anything is built.
        assertTrue(tasks.all { runner.canRun(project, it, context) })
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Stdout is swapped for a buffer during the run and restored in finally even if the run
        // throws, so later tests print normally.
        System.setOut(PrintStream(out, true))
        val result = try {
            // Waits at most 120,000 ms for the runner's result.
            runner.run(project, context, *tasks.toTypedArray()).blockingGet(120_000)
        } finally {
            System.setOut(stdout)
        }
        return Triple(result, out.toString(), context.dirtyOutputPaths)
    }

    @Test
    fun `a compile error fails the build at its file and line while the good module's classes and resources are mirrored`(@TempDir tmp: Path) {
        // Module bad uses an undefined y, so javac fails on its second line.
        val ws = javaWorkspace(tmp, "good" to "class Good {}\n", "bad" to "class Bad {\n  int x = y;\n}\n")
        ws.resolve("src/good/src/main/resources").createDirectories().resolve("good.txt").writeText("hi")

        val (result, shown, dirty) = build(imported(ws))

        assertEquals(TaskRunnerResults.FAILURE, result)
        assertContains(shown, "[ERROR] $ws/src/bad/src/main/java/Bad.java:2:1 cannot find symbol")
        assertContains(shown, "[finish] failed")
        // The good module's class and resource both reach build/idea/main although the other
        // module failed, and that folder is the only dirty path.
        assertTrue(ws.resolve("src/good/build/idea/main/Good.class").exists() && ws.resolve("src/good/build/idea/main/good.txt").exists())
        assertEquals(listOf("$ws/src/good/build/idea/main"), dirty)
    }

    @Test
    fun `a CLI older than the plugin, or none at all, fails the build with the plugin's message`(@TempDir tmp: Path) {
        val project = imported(javaWorkspace(tmp, "good" to "class Good {}\n"))
        val old = tmp.resolve("old-plinto").apply {
            // A script that prints an unknown-option error for --release-dependencies and exits
            // with 2, as a CLI older than the plug-in would.
            writeText("#!/bin/sh\necho \"error: unknown option '--release-dependencies'\" >&2\nexit 2\n")
            toFile().setExecutable(true)
        }
        val builds = PlintoBuilds.getInstance(project)
        for ((cli, says) in listOf(old to "older than this plugin", null to "No plinto CLI found")) {
            // builds.cli is replaced for each case: first the old script, then no CLI at all.
            builds.cli = { cli }
            val (result, shown) = build(project)
            assertEquals(TaskRunnerResults.FAILURE, result)
            assertContains(shown, "[ERROR] ")
            assertContains(shown, says)
        }
    }

    @Test
    fun `invocations build all at once only when every linked module is asked for`() {
        val (a, b, c) = listOf("/w/a", "/w/b", "/w/c").map(Path::of)
        val options = listOf("--release-dependencies", "--skip-tests")
        // Asking for every linked module, in any order, gives a single build -a.
        assertEquals(listOf(listOf("build", "-a") + options), PlintoBuilds.invocations(setOf(a, b), setOf(b, a)))
        // A subset gives one build -p per asked module, here a before c although c was asked
        // first.
        assertEquals(
            listOf(listOf("build", "-p", "/w/a") + options, listOf("build", "-p", "/w/c") + options),
            PlintoBuilds.invocations(setOf(a, b, c), setOf(c, a)),
        )
        // Asking for nothing gives no invocations.
        assertEquals(emptyList(), PlintoBuilds.invocations(setOf(a), emptySet()))
    }
}
