// Stand-in for the plinto engine library: the workspace model builder (projects, dependency resolution, JDKs).
package build.plinto.engine.model

import build.plinto.config.ConfException
import build.plinto.config.Dependency
import build.plinto.config.Position
import build.plinto.config.ProjectConfig
import build.plinto.config.WorkspaceConfig
import build.plinto.engine.ConfigFailure
import build.plinto.engine.EngineSettings
import build.plinto.engine.SessionLogger
import build.plinto.engine.VersionSelection
import build.plinto.engine.model.VersionGroups.current
import build.plinto.engine.plintoHome
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.RepositoryApi
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readLines

class WorkspaceModelBuilder(
    private val config: WorkspaceConfig,
    private val settings: EngineSettings,
    private val logger: SessionLogger,
    private val downloadSources: Boolean,
    private val checkCanceled: () -> Unit,
) {
    private val jdks = HashMap<Int, JdkModel?>()

    /** Loads the projects, resolves their dependencies against the version group, and finds their JDKs. */
    fun build(): WorkspaceModel {
        logger.step("Loading workspace ${config.dir}")
        val projects = config.projectDirs().map { dir ->
            checkCanceled()
            val project = try {
                ProjectConfig.load(dir)
            } catch (e: ConfException) {
                throw ConfigFailure(dir.resolve(ProjectConfig.FILE), e)
            } catch (e: NoSuchFileException) {
                throw BuildFailure("project ${config.dir.resolve("src").relativize(dir)} has no ${ProjectConfig.FILE}: ${e.file}")
            }
            logger.info("${project.name} (${project.build}) in $dir")
            dir to project
        }
        val names = projects.map { it.second.name }
        names.groupBy { it }.values.firstOrNull { it.size > 1 }?.let { throw BuildFailure("two projects are named ${it[0]}") }

        // Every package a project asks for, and the dependency-resolution entries that override the winner.
        val requested = LinkedHashMap<String, MutableList<Dependency.Package>>()
        val overrides = LinkedHashMap<String, MutableList<Dependency.Package>>()
        for ((_, project) in projects) {
            for ((_, entries) in blocks(project)) for ((id, version) in entries) {
                if (id !in names) requested.getOrPut(id) { mutableListOf() } += Dependency.Package(id, version, NOWHERE)
            }
            for ((id, version) in project.dependencyResolution) {
                overrides.getOrPut(id) { mutableListOf() } += Dependency.Package(id, version, NOWHERE)
            }
        }

        val pins = LinkedHashMap<String, String>()
        val pointers = LinkedHashMap<String, String>()
        val libraries = mutableListOf<LibraryModel>()
        var repository: String? = null
        if (requested.isNotEmpty()) {
            val client = VersionGroups.client(config, settings, logger)
            repository = settings.requireRepository(settings.organization(config.organization))
            logger.step("Resolving version group ${WorkspaceConfig.versionGroupValue(VersionGroups.groupOf(config), config.revision)} from $repository")
            val group = client.current(VersionGroups.groupOf(config), config.revision)
            val label = WorkspaceConfig.versionGroupValue(group.name, group.revision)
            logger.info("revision ${group.revision}")
            for ((id, wanted) in requested) {
                val versions = group.packages[id] ?: throw BuildFailure("version group $label has no package $id")
                val version = (overrides[id] ?: wanted).map { dependency ->
                    VersionSelection.matching(dependency, versions).firstOrNull()
                        ?: throw BuildFailure("version group $label has no version ${dependency.version} of $id")
                }.maxWith(RepositoryApi.VERSION_ORDER)
                pins[id] = version
                group.pointers[id]?.let { pointers[id] = it }
            }
            for ((id, version) in pins) {
                checkCanceled()
                val release = client.released(id, version)
                val sources = listOfNotNull(release.sources?.takeIf { downloadSources })
                logger.info("$id $version" + if (sources.isEmpty()) "" else " with sources")
                libraries += LibraryModel("$id:$version", release.group, id, version, listOf(release.jar), sources)
            }
        } else {
            repository = runCatching { settings.requireRepository(settings.organization(config.organization)) }.getOrNull()
        }

        val models = projects.map { (dir, project) ->
            val modules = mutableListOf<ModuleDependency>()
            val used = mutableListOf<LibraryDependency>()
            for ((block, entries) in blocks(project)) for (id in entries.keys) {
                val scope = SCOPES.getValue(block)
                if (id in names) {
                    if (modules.none { it.project == id }) modules += ModuleDependency(id, scope)
                } else if (used.none { it.library == "$id:${pins[id]}" }) used += LibraryDependency("$id:${pins[id]}", scope)
            }
            model(dir, project, project.jdk?.let { jdk(it, project.name) }, modules, used)
        }
        logger.lifecycle("Loaded ${models.size} projects and ${libraries.size} libraries of ${config.dir}")
        return WorkspaceModel(
            config.dir, models, libraries, models.mapNotNull { it.jdk }.distinct(), config.versionGroup, repository,
            pins, pointers, settingsFiles(config),
        )
    }

    /** The projects and their folders only: no repository, no libraries. */
    fun preview(): WorkspaceModel {
        val models = config.projectDirs().map { dir ->
            checkCanceled()
            val project = runCatching { ProjectConfig.load(dir) }.getOrNull()
            model(dir, project ?: ProjectConfig(dir.fileName.toString(), null, "java-library", null, null, emptyList(), null,
                emptyMap(), emptyMap(), emptyMap(), emptyMap()), null, emptyList(), emptyList())
        }
        return WorkspaceModel(config.dir, models, emptyList(), emptyList(), config.versionGroup, null, emptyMap(), emptyMap(), settingsFiles(config))
    }

    private fun model(dir: Path, project: ProjectConfig, jdk: JdkModel?, modules: List<ModuleDependency>, libraries: List<LibraryDependency>) =
        ProjectModel(
            project.name, dir, project.version, project.build, jdk, project.languageLevel, project.compilerArgs, project.main,
            modules, libraries, listOf(sourceSet(dir, "main", false), sourceSet(dir, "test", true)), listOf(dir.resolve("build")),
        )

    private fun sourceSet(dir: Path, name: String, isTest: Boolean) = SourceSetModel(
        name, isTest, listOf(dir.resolve("src/$name/java")), listOf(dir.resolve("src/$name/resources")), dir.resolve("build/idea/$name"),
    )

    private fun blocks(project: ProjectConfig) = listOf(
        "dependencies" to project.dependencies,
        "build-dependencies" to project.buildDependencies,
        "test-dependencies" to project.testDependencies,
    )

    /** JDK [major], looked for in the running JVM, `$PLINTO_HOME/jdks` and `/usr/lib/jvm` by their `release` file. */
    private fun jdk(major: Int, project: String): JdkModel? {
        val home = settings.accessKeyFile?.parent ?: plintoHome(System.getenv())
        if (major !in jdks) {
            val candidates = listOf(Path.of(System.getProperty("java.home"))) +
                listOf(home.resolve("jdks"), Path.of("/usr/lib/jvm")).filter { it.isDirectory() }.flatMap { it.listDirectoryEntries().sorted() }
            jdks[major] = candidates.firstNotNullOfOrNull { dir ->
                javaVersion(dir)?.takeIf { majorOf(it) == major }?.let { JdkModel("plinto $major", dir, it) }
            }
        }
        return jdks[major] ?: null.also { logger.warn("no JDK $major found for $project: looked in java.home, $home/jdks and /usr/lib/jvm") }
    }

    private fun javaVersion(dir: Path): String? = dir.resolve("release").takeIf { Files.isRegularFile(it) }?.let { release ->
        runCatching { release.readLines() }.getOrNull()?.firstOrNull { it.startsWith("JAVA_VERSION=") }
            ?.substringAfter('=')?.trim()?.trim('"')
    }

    private fun majorOf(version: String): Int? = version.split('.').let { if (it[0] == "1") it.getOrNull(1) else it[0] }?.toIntOrNull()

    companion object {
        /** Dependencies are selected by id and version alone; where they were written plays no part. */
        private val NOWHERE = Position(0, 0)
        private val SCOPES = mapOf("dependencies" to DependencyScope.COMPILE, "build-dependencies" to DependencyScope.PROVIDED, "test-dependencies" to DependencyScope.TEST)

        /** The workspace conf and each project's plinto.conf. */
        fun settingsFiles(config: WorkspaceConfig): List<Path> =
            listOf(config.dir.resolve(WorkspaceConfig.FILE)) + config.projectDirs().map { it.resolve(ProjectConfig.FILE) }
    }
}
