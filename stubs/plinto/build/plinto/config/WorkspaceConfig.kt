// Stand-in for the plinto engine library: plinto-workspace.conf (WorkspaceConfig).
package build.plinto.config

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

class WorkspaceConfig(
    val dir: Path,
    val versionGroup: String?,
    val revision: Long?,
    val organization: String?,
    val projects: List<String>,
) {
    /** The project folders: `dir/src/<each project>`. */
    fun projectDirs(): List<Path> = projects.map { dir.resolve("src").resolve(it).normalize() }

    /** [project]: the folder holding the nearest plinto.conf; [workspace]: the nearest workspace. */
    class Located(val project: Path?, val workspace: WorkspaceConfig?)

    companion object {
        internal const val FILE = "plinto-workspace.conf"

        fun from(dir: Path, root: ConfObject): WorkspaceConfig {
            var group: String? = null
            var revision: Long? = null
            var organization: String? = null
            var projects = emptyList<String>()
            for (entry in root.entries.values) {
                when (entry.key) {
                    "version-group" -> {
                        val value = entry.string()
                        group = value.substringBefore('@')
                        if ('@' in value) revision = value.substringAfter('@').toLongOrNull()
                        if (group.isEmpty() || '@' in value && revision == null) {
                            throw ConfException("'version-group' must be a name or name@revision", entry.value.position)
                        }
                    }
                    "organization" -> organization = entry.string()
                    "projects" -> projects = entry.list()
                    else -> throw ConfException("unknown key '${entry.key}'", entry.keyPosition)
                }
            }
            return WorkspaceConfig(dir, group, revision, organization, projects)
        }

        /** Reads `dir/plinto-workspace.conf`; NoSuchFileException when it is absent. */
        fun load(dir: Path): WorkspaceConfig = from(dir, Conf.parse(dir.resolve(FILE).readText()))

        /** Walks up from [path] to the nearest project and workspace; null when there is neither. */
        fun locate(path: Path): Located? {
            var project: Path? = null
            var dir: Path? = path.toAbsolutePath().normalize().let { if (Files.isDirectory(it)) it else it.parent }
            while (dir != null) {
                if (project == null && Files.isRegularFile(dir.resolve(ProjectConfig.FILE))) project = dir
                if (Files.isRegularFile(dir.resolve(FILE))) return Located(project, load(dir))
                dir = dir.parent
            }
            return project?.let { Located(it, null) }
        }

        fun text(group: String, revision: Long?, projects: List<String>, organization: String): String =
            "version-group = ${versionGroupValue(group, revision)}\norganization = $organization\n" +
                (if (projects.isEmpty()) "projects = []\n" else projects.joinToString("", "projects = [\n", "]\n") { "  $it\n" })

        fun versionGroupValue(group: String, revision: Long?): String = if (revision == null) group else "$group@$revision"
    }
}
