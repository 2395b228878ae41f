package build.plinto.intellij.build

import com.intellij.build.events.MessageEvent
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.LazyFileHyperlinkInfo
import com.intellij.openapi.project.Project

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

object BuildMessages {

    private val kotlinc = Regex("""^(?:warning: )?([ew]): file:///?((?:[A-Za-z]:)?/.+?):(\d+):(\d+):? (.*)$""")
    /**
     * Java form: the severity comes from "error:"/"warning:" or a leading "warning: " tag; only
     * paths ending in .java match.
     */
    private val javac = Regex("""^(warning: )?((?:[A-Za-z]:)?[/\\].+?\.java):(\d+): (?:(error|warning): )?(.*)$""")

    /** Parses a compiler diagnostic line such as
     *  `e: file:///src/Main.kt:41:25 Unresolved reference 'x'` (on Windows `file:///C:/src/Main.kt`,
     *  read without the slash before the drive letter) or
     *  `/src/B.java:5: error: msg` (on Windows `C:\src\B.java:5: error: msg`).
     *  Returns null when the line is not a diagnostic. */
    fun parse(line: String): FileMessage? {
        // The Kotlin pattern is tried first and returns at once on a match.
        kotlinc.matchEntire(line)?.let { m ->
            val (sev, file, row, col, text) = m.destructured
            return message(if (sev == "e") MessageEvent.Kind.ERROR else MessageEvent.Kind.WARNING, file, row, col, text)
        }
        return javac.matchEntire(line)?.let { m ->
            val (warnTag, file, row, label, text) = m.destructured
            val kind = when {
                label == "error" -> MessageEvent.Kind.ERROR
                label == "warning" || warnTag.isNotEmpty() -> MessageEvent.Kind.WARNING
                else -> return null
            }
            // Javac lines carry no column, so column 0 is used.
            message(kind, file, row, "0", text)
        }
    }

    private fun message(
        kind: MessageEvent.Kind, file: String, row: String, col: String, text: String,
    ): FileMessage? = try {
        // Row and column are digit-only by the patterns, so toInt only fails on overflow, which is
        // not caught here.
        FileMessage(kind, Path.of(file), row.toInt(), col.toInt(), text)
    } catch (e: InvalidPathException) {
        null
    }

    /** Turns source locations in console output into clickable links; relative paths are
     *  tried against each of the [roots]. */
    class Links(private val project: Project, private val roots: List<Path>) : Filter {

        override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
            // Offsets from the filter must be relative to the whole output, so the line's start is
            // entireLength minus its length.
            val start = entireLength - line.length
            val items = location.findAll(line).mapNotNull { m ->
                val (path, row, col) = m.destructured
                val file = resolve(path) ?: return@mapNotNull null
                Filter.ResultItem(
                    start + m.groups[1]!!.range.first, start + m.range.last + 1,
                    LazyFileHyperlinkInfo(project, file.toString(), row.toInt() - 1, (col.toIntOrNull() ?: 1) - 1),
                )
            }.toList()
            return if (items.isEmpty()) null else Filter.Result(items)
        }

        /**
         * Absolute paths are checked as given; relative ones take the first root where a regular
         * file exists, or null.
         */
        private fun resolve(path: String): Path? = try {
            val given = Path.of(path)
            (if (given.isAbsolute) listOf(given) else roots.map { it.resolve(given) })
                .firstOrNull { Files.isRegularFile(it) }
        } catch (e: InvalidPathException) {
            null
        }

        private companion object {
            /**
             * Accepts an optional drive letter and needs a name with an extension, e.g.
             * "src/A.kt:12:3" or "C:\a\B.java:5".
             */
            val location = Regex("""(?:file://)?((?:[A-Za-z]:[\\/])?[\w.\-/\\]*\w\.\w+):(\d+)(?::(\d+))?""")
        }
    }
}
