/*
 * Checks four build helpers directly, with no IDE project: BuildMessages.parse, which turns
 * compiler output lines into file messages; PlintoCli.find, which picks the CLI path from an own
 * setting and the environment; JvmOutputs.sync, which mirrors class folders into a target; and
 * WorkspaceLocks.withLock, which lets only one run at a time use a workspace. Each test builds its
 * inputs in memory or in a temporary folder and asserts on what the helper returns or leaves on
 * disk.
 */
package build.plinto.intellij.build

import com.intellij.build.events.MessageEvent.Kind.ERROR
import com.intellij.build.events.MessageEvent.Kind.WARNING
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class BuildRulesTest {
    @Test
    fun `parse reads kotlinc and javac diagnostics and nothing else`() {
        // A kotlinc line gives its kind by the e: or w: prefix, then a file URI with line and
        // column, then the message.
        assertEquals(FileMessage(ERROR, Path.of("/s/Main.kt"), 41, 25, "Unresolved reference 'x'"),
            BuildMessages.parse("e: file:///s/Main.kt:41:25 Unresolved reference 'x'"))
        // A colon after the column is accepted as well.
        assertEquals(FileMessage(WARNING, Path.of("/s/A.kt"), 3, 7, "unused"), BuildMessages.parse("w: file:///s/A.kt:3:7: unused"))
        // Windows: a drive letter, with no slash before it in the URI
        assertEquals(Path.of("C:/s/Main.kt"), BuildMessages.parse("e: file:///C:/s/Main.kt:41:25 x")?.file)
        assertEquals(Path.of("C:\\s\\B.java"), BuildMessages.parse("C:\\s\\B.java:5: error: x")?.file)
        // A javac line has no column, so column comes back as 0, and the kind is taken from the
        // word after the line number.
        assertEquals(FileMessage(ERROR, Path.of("/s/B.java"), 5, 0, "cannot find symbol"),
            BuildMessages.parse("/s/B.java:5: error: cannot find symbol"))
        assertEquals(WARNING, BuildMessages.parse("/s/B.java:6: warning: [deprecation] old")?.kind)
        // The kind may also lead the line, before the path.
        assertEquals(WARNING, BuildMessages.parse("warning: /s/B.java:7: unchecked")?.kind)
        // No message for a javac line without error or warning, a path whose extension is not a
        // source file, plain log text, or a kotlinc line whose path is not a file URI.
        for (line in listOf("/s/B.java:5: note", "/s/b.txt:5: error: x", "Building app", "e: Main.kt:1:1 x")) assertNull(BuildMessages.parse(line), line)
    }

    @Test
    fun `find takes PLINTO_CLI, then PATH, then PLINTO_HOME's cli`(@TempDir tmp: Path) {
        // onPath is the executable found through PATH, inHome the one under PLINTO_HOME's cli/bin.
        val onPath = tmp.resolve("bin").createDirectories().resolve("plinto").createFile()
        val home = tmp.resolve("home")
        val inHome = home.resolve("cli/bin").createDirectories().resolve("plinto").createFile()
        // PATH holds a missing folder and an empty entry before the real folder, so the search has
        // to pass over both.
        val env = mapOf("PATH" to "${tmp.resolve("none")}::${onPath.parent}", "PLINTO_HOME" to "$home")
        // The second map, the plug-in's own setting, wins over PLINTO_CLI from the environment.
        assertEquals(Path.of("/own"), PlintoCli.find(env + ("PLINTO_CLI" to "/env"), mapOf("PLINTO_CLI" to "/own")))
        assertEquals(Path.of("/env"), PlintoCli.find(env + ("PLINTO_CLI" to "/env"), emptyMap()))
        // A blank own setting counts as unset, so the search falls through to PATH.
        assertEquals(onPath, PlintoCli.find(env, mapOf("PLINTO_CLI" to " ")))
        assertEquals(inHome, PlintoCli.find(env - "PATH", emptyMap()))
        // With no PATH and a PLINTO_HOME that has no cli/bin/plinto, nothing is found.
        assertNull(PlintoCli.find(mapOf("PLINTO_HOME" to "${tmp.resolve("none")}"), emptyMap()))
    }

    @Test
    fun `sync copies what changed and removes stale files and emptied folders`(@TempDir tmp: Path) {
        val classes = tmp.resolve("classes").createDirectories()
        classes.resolve("p").createDirectories().resolve("A.class").writeText("new")
        val target = tmp.resolve("idea")
        target.resolve("p").createDirectories().resolve("A.class").writeText("old")
        target.resolve("gone").createDirectories().resolve("B.class").writeText("stale")

        // sync reports true when it changed the target; a second run over unchanged classes
        // reports false.
        assertTrue(JvmOutputs.sync(listOf(classes), target))
        assertEquals("new", target.resolve("p/A.class").readText())
        assertFalse(target.resolve("gone").exists())
        assertFalse(JvmOutputs.sync(listOf(classes), target))
    }

    @Test
    fun `a second run on one workspace waits for the first, unless cancelled`(@TempDir tmp: Path) {
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // This thread takes the lock on tmp and keeps it until release counts down; held tells the
        // main thread that the lock is taken.
        val first = thread { WorkspaceLocks.withLock(tmp, { false }) { held.countDown(); release.await() } }
        held.await()
        // Another folder has its own lock, so this block runs at once even though the cancel check
        // says true.
        assertEquals("other", WorkspaceLocks.withLock(tmp.resolve("other"), { true }) { "other" })
        var waited = false
        // While waiting, withLock calls the waiting callback, and because the cancel check says
        // true it returns null without running the block.
        assertNull(WorkspaceLocks.withLock(tmp, { true }, { waited = true }) { "ran" })
        assertTrue(waited)
        val order = mutableListOf<String>()
        thread { Thread.sleep(300); order += "first done"; release.countDown() }
        // x/.. normalises to tmp, so this waits on the same lock; the helper thread finishes the
        // first run after 300 ms, and the order shows that the second block ran only after that.
        WorkspaceLocks.withLock(tmp.resolve("x/.."), { false }) { order += "second" }
        assertEquals(listOf("first done", "second"), order)
        first.join()
    }
}
