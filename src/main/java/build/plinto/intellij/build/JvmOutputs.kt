package build.plinto.intellij.build

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.LinkedHashMap

import kotlin.io.path.listDirectoryEntries

object JvmOutputs {

    /** Everything compiled and processed for one source set: the `classes/<language>/<set>`
     *  directories and `resources/<set>`. */
    fun built(buildDir: Path, set: String): List<Path> {
        val classes = buildDir.resolve("classes")
        val languages = if (Files.isDirectory(classes)) {
            // Language directories are sorted so the result order is stable across runs.
            classes.listDirectoryEntries().sorted().map { it.resolve(set) }
        } else emptyList()
        // Missing directories are dropped, so an unbuilt set gives an empty list.
        return (languages + listOf(buildDir.resolve("resources/$set"))).filter { Files.isDirectory(it) }
    }

    /** Makes [target] match [sources]: copies added and changed files, deletes stale files
     *  and empty directories. With several [sources] later dirs win on path clashes. Returns
     *  true when anything changed. */
    fun sync(sources: List<Path>, target: Path): Boolean {
        // Keyed by relative path; a later source overwrites an earlier entry, so the last source
        // wins.
        val wanted = LinkedHashMap<String, Path>()
        for (source in sources) Files.walk(source).use { files ->
            files.filter(Files::isRegularFile).forEach { wanted[source.relativize(it).toString()] = it }
        }
        var changed = false
        // Reverse order visits children before parents, so a directory emptied in this pass is
        // itself removed.
        if (Files.isDirectory(target)) Files.walk(target).use { it.sorted(Comparator.reverseOrder()).toList() }
            .forEach { existing ->
                if (existing == target) return@forEach
                val stale = if (Files.isDirectory(existing)) existing.listDirectoryEntries().isEmpty()
                else target.relativize(existing).toString() !in wanted
                if (stale) changed = Files.deleteIfExists(existing) || changed
            }
        wanted.forEach { (relative, file) ->
            val copy = target.resolve(relative)
            // Copies only when the target is missing or its bytes differ, keeping unchanged files
            // untouched.
            if (!Files.isRegularFile(copy) || Files.mismatch(file, copy) != -1L) {
                Files.createDirectories(copy.parent)
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING)
                changed = true
            }
        }
        return changed
    }
}
