// Stand-in for the plinto engine library: the workspace model types, and version group checks (VersionGroups).
package build.plinto.engine.model

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.EngineSettings
import build.plinto.engine.RepositoryAccess
import build.plinto.engine.RepositoryClient
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.repository.api.ReleaseVersions
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.VersionGroup
import java.nio.file.Path

enum class DependencyScope { COMPILE, PROVIDED, RUNTIME, TEST }

data class JdkModel(val name: String, val home: Path, val version: String)

data class LibraryModel(val id: String, val group: String?, val artifact: String, val version: String, val classes: List<Path>, val sources: List<Path>)

data class ModuleDependency(val project: String, val scope: DependencyScope)

/** [library] is a [LibraryModel.id]. */
data class LibraryDependency(val library: String, val scope: DependencyScope)

data class SourceSetModel(val name: String, val isTest: Boolean, val sourceDirs: List<Path>, val resourceDirs: List<Path>, val outputDir: Path)

data class ProjectModel(
    val name: String, val dir: Path, val version: String?, val build: String, val jdk: JdkModel?, val languageLevel: String?,
    val compilerArgs: List<String>, val main: String?, val modules: List<ModuleDependency>, val libraries: List<LibraryDependency>,
    val sourceSets: List<SourceSetModel>, val excludedDirs: List<Path>,
)

data class WorkspaceModel(
    val dir: Path, val projects: List<ProjectModel>, val libraries: List<LibraryModel>, val jdks: List<JdkModel>,
    val versionGroup: String?, val repository: String?, val pinsUsed: Map<String, String>, val pointersUsed: Map<String, String>,
    val settingsFiles: List<Path>,
)

/** A package whose used version, or pointer, the group has moved from [from] to [to] (null: gone). */
data class PinChange(val id: String, val from: String, val to: String?) {
    override fun toString() = "$id $from → ${to ?: "none"}"
}

object VersionGroups {
    /** The latest revision of the workspace's version group. */
    fun latest(config: WorkspaceConfig, settings: EngineSettings): VersionGroup =
        client(config, settings).latestVersionGroup(groupOf(config))

    /** The revision the workspace pins, else the latest. */
    fun current(config: WorkspaceConfig, settings: EngineSettings): VersionGroup =
        client(config, settings).current(groupOf(config), config.revision)

    fun changes(pinsUsed: Map<String, String>, packages: Map<String, List<String>>, pointersUsed: Map<String, String>, pointers: Map<String, String>): List<PinChange> {
        val changes = mutableListOf<PinChange>()
        for ((id, used) in pinsUsed) {
            val versions = packages[id].orEmpty()
            if (used in versions) continue
            val line = ReleaseVersions.line(used)
            val sameLine = versions.filter { line != null && ReleaseVersions.line(it) == line }
            changes += PinChange(id, used, (sameLine.ifEmpty { versions }).maxWithOrNull(RepositoryApi.VERSION_ORDER))
        }
        for ((id, old) in pointersUsed) if (pointers[id] != old) changes += PinChange(id, old, pointers[id])
        return changes.distinct().sortedBy { it.id }
    }

    internal fun groupOf(config: WorkspaceConfig): String =
        config.versionGroup ?: throw BuildFailure("${config.dir.resolve(WorkspaceConfig.FILE)} names no version-group")

    internal fun client(config: WorkspaceConfig, settings: EngineSettings, logger: BuildLogger = SILENT): RepositoryClient =
        RepositoryAccess.client(settings.requireRepository(settings.organization(config.organization)), settings, logger, null)

    internal fun RepositoryClient.current(group: String, revision: Long?): VersionGroup =
        revision?.let { versionGroup(group, it) } ?: latestVersionGroup(group)

    private val SILENT = object : BuildLogger {
        override fun step(name: String) {}
        override fun info(message: String) {}
        override fun warn(message: String) {}
        override fun error(message: String) {}
    }
}
