/*
 * Exercises the conf-file editor support through EditorCommands: highlighting, error annotations
 * and dependency completion backed by the workspace catalog. Completion first advertises that the
 * version group is being fetched. Once the repository exists and the catalog stops loading, it
 * offers workspace projects and group packages together with their versions. Finally a picked key
 * is inserted, and the test checks that a follow-up popup is scheduled for the same editor.
 */
package build.plinto.intellij.conf

import build.plinto.intellij.settings.PlintoProjectSettings
import build.plinto.intellij.settings.PlintoSettings
import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.idea.EditorCommands
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfEditorTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun highlighterGivesEachTokenItsKey() {
        // The text holds every token kind: a comment, a colon separator, a nested object and an
        // array.
        val file = write(dir.resolve("a.conf"), "name = \"app\" # x\ndeps: { a = [1, 2] }")
        val text = file.readText()
        assertEquals(
            listOf(
                "name PLINTO_KEY", "= PLINTO_SEPARATOR", "\"app\" PLINTO_VALUE", "# x PLINTO_COMMENT", "deps PLINTO_KEY", ": PLINTO_SEPARATOR",
                "{ PLINTO_BRACES", "a PLINTO_KEY", "= PLINTO_SEPARATOR", "[ PLINTO_BRACKETS", "1 PLINTO_VALUE", ", PLINTO_COMMA", "2 PLINTO_VALUE",
                "] PLINTO_BRACKETS", "} PLINTO_BRACES",
            ),
            EditorCommands.highlights(file).filter { it.keys.isNotEmpty() }
                .map { "${text.substring(it.range.startOffset, it.range.endOffset)} ${it.keys.single()}" },
        )
    }

    @Test
    fun annotatorMarksTheTokenTheErrorIsAbout() {
        // Each problem reads as severity, the covered text and the message, which pins down the
        // token that was marked.
        fun problems(path: String, text: String) =
            EditorCommands.annotations(ProjectManager.getInstance().defaultProject, write(dir.resolve(path), text))
                .map { "${it.severity} ${text.substring(it.range.startOffset, it.range.endOffset)}: ${it.message}" }
        // A project conf flags a jdk that is not a number, a workspace conf flags an unknown key,
        // and a valid conf gives nothing.
        assertEquals(listOf("ERROR seventeen: 'jdk' must be a number"), problems("p/plinto.conf", "name = app\njdk = seventeen"))
        assertEquals(listOf("ERROR colour: unknown key 'colour'"), problems("w/plinto-workspace.conf", "version-group = core\ncolour = blue"))
        assertEquals(emptyList(), problems("v/plinto.conf", "name = app"))
    }

    @Test
    fun completesDependencyKeysAndVersions() {
        val ws = workspace(dir)
        val project = Project("ws", ws.toString())
        // Links ws with a repository override at dir/repo, which does not exist until
        // repository(dir) writes it.
        PlintoSettings.getInstance(project).linkProject(
            PlintoProjectSettings().apply { externalProjectPath = ws.toString(); repositoryOverride = dir.resolve("repo").toString() },
        )
        val app = ws.resolve("src/app/plinto.conf")
        // odd holds a partial key te in dependencies, an empty dependencies block nested under
        // extra, and an empty array in test-dependencies.
        val odd = write(ws.resolve("src/odd/plinto.conf"), "dependencies = {\n  te\n}\nextra = {\n  dependencies = {\n\n  }\n}\ntest-dependencies = {\n  x = [ ]\n}")
        // Places the caret just after the first occurrence of after.
        fun offset(file: Path, after: String) = file.readText().let { it.indexOf(after) + after.length }
        fun complete(file: Path, after: String) = EditorCommands.completion(project, file, offset(file, after))
        fun lookups(file: Path, after: String) = complete(file, after).lookups.map { it.element.lookupString }

        // Without the repository yet the fetch can't arrive, so the first call always says it is fetching.
        assertTrue(complete(app, "json-lite = 2.0\n").advertisements.single().startsWith("Fetching version group core"))
        repository(dir)
        val catalog = DependencyCatalog.getInstance(project)
        val until = System.currentTimeMillis() + 5000
        // Polls the catalog every 20 ms, for up to five seconds, until the group has arrived.
        while (catalog.catalog(LocalFileSystem.getInstance().findFileByNioFile(app)!!)!!.loading && System.currentTimeMillis() < until) Thread.sleep(20)

        val keys = complete(app, "json-lite = 2.0\n").lookups.map { it.element as LookupElementBuilder }
        // Offered are the workspace project app with its version and the group packages not yet
        // declared, each typed as release line → pointer; util and json-lite, already declared in
        // app, are left out.
        assertEquals(
            listOf("app" to "workspace project 2.0", "text-util" to "1.2 → 1.2-r2", "test-kit" to "1.0 → 1.0-r1"),
            keys.map { it.lookupString to it.typeText },
        )
        // Group packages name their group in the tail text.
        assertEquals("  core", keys[1].tailText)
        // In the resolution block every group package is offered in the group's order, json-lite
        // included.
        assertEquals(listOf("text-util", "json-lite", "test-kit"), lookups(app, "resolution = {\n"))
        // json-lite's versions are release lines, newest first: 2.1-r1 gives 2.1 and 2.0-r3 gives
        // 2.0.
        assertEquals(listOf("2.1", "2.0"), lookups(app, "json-lite = "))
        // util's only version is the workspace project's own 1.0.
        assertEquals(listOf("1.0"), lookups(app, "util = "))
        // The typed prefix te narrows the offers to the two packages that start with it.
        assertEquals(listOf("text-util", "test-kit"), lookups(odd, "  te"))
        // Neither a dependencies block nested under another key nor the inside of an array gets
        // offers.
        assertEquals(emptyList(), lookups(odd, "  dependencies = {\n"))
        assertEquals(emptyList(), lookups(odd, "[ "))

        val picked = complete(odd, "  te").lookups.first()
        // Inserting the key writes key = on that line; the auto-popup is then scheduled for the
        // same editor, so a version can follow.
        val editor = EditorCommands.insert(project, odd, offset(odd, "  te"), picked)
        assertEquals("  text-util = ", editor.document.text.lines()[1])
        assertSame(editor, AutoPopupController.getInstance(project).scheduled)
    }
}
