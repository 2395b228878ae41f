package build.plinto.intellij.wizard

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.BuildServiceClient
import build.plinto.engine.EngineSettings
import build.plinto.engine.GitSourceControl
import build.plinto.engine.PackageClones
import build.plinto.engine.PackageSource
import build.plinto.engine.RepositoryAccess
import build.plinto.engine.RepositoryClient
import build.plinto.engine.sshRemote
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.repository.api.VersionGroup
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.writeText

/**
 * Creates a workspace folder: its `plinto-workspace.conf`, and a clone of every package in `src` of the folder.
 *
 * The clones are not made here but by [PackageClones].
 */
class NewWorkspace(
    private val organization: String = "vicio",
    private val clones: ((String) -> Unit) -> PackageClones,
) {

    /** The projects cloned, relative to `src`, and the packages that could not be cloned, with why. */
    class Created(val projects: List<String>, val failures: Map<String, String>)

    /**
     * Creates the workspace at [dir].
     *
     * Refuses a folder already holding a workspace or a project. The [packages] are cloned one after the other, each
     * into `src` of [dir], and what could not be cloned is reported in the result rather than raised.
     */
    fun create(
        dir: Path,
        group: VersionGroup,
        packages: List<String>,
        progress: (Int, String) -> Unit = { _, _ -> },
        out: (String) -> Unit = {},
    ): Created {
        // Checked before any clone, so a folder already holding a workspace or project is left
        // untouched and nothing is cloned into it.
        problem(dir)?.let { throw BuildFailure(it) }

        // The path is made absolute and normalized so relativize below yields a path inside src,
        // such as "app/core" for src/app/core.
        val src = dir.toAbsolutePath().normalize().resolve("src")
        val clones = clones(out)
        val projects = mutableListOf<String>()
        // Keeps the failures in the order the packages were given.
        val failed = linkedMapOf<String, String>()

        packages.forEachIndexed { index, name ->
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            progress(index, name)
            try {
                val project = clones.clone(src, name) { group }
                val relative = src.relativize(project)
                // Stored with forward slashes so the config reads the same on every platform.
                projects += relative.invariantSeparatorsPathString
            } catch (e: BuildFailure) {
                // A failed package is recorded and the loop goes on; only an interrupt stops the
                // whole run, and then no config is written.
                failed[name] = e.message ?: "not cloned"
            }
        }

        // The folder is created only after every clone has been tried, so the config lists exactly
        // the projects that were cloned; a folder refused by problem is never written.
        Files.createDirectories(dir)
        dir.resolve("plinto-workspace.conf").writeText(
            WorkspaceConfig.text(group.name, group.revision, projects, organization)
        )

        return Created(projects, failed)
    }

    companion object {

        /** Why nothing can be made here, or null when it can. */
        fun problem(dir: Path): String? = when {
            // A workspace is checked first, so a folder with both files is reported as a
            // workspace.
            Files.exists(dir.resolve("plinto-workspace.conf")) ->
                "$dir is a workspace already: it has a plinto-workspace.conf"
            Files.exists(dir.resolve("plinto.conf")) ->
                "$dir holds a project, and the projects of a workspace are in its src folder: pick another folder"
            else -> null
        }

        /**
         * A [NewWorkspace] cloning through the configured build service and the package repository of [organization].
         */
        fun of(settings: EngineSettings, organization: String = "vicio"): NewWorkspace {
            // built only when a clone needs them
            val repository by lazy { repository(settings, organization) }
            val service = BuildServiceClient.configured(settings, organization)
            // Lazy so the ssh details are fetched only when a proxied remote is built, and not at
            // all without a service.
            val ssh by lazy { service?.ssh() }

            return NewWorkspace(organization) { out ->
                PackageClones(
                    resolve = { service?.source(it) },
                    released = { name, version ->
                        repository.released(name, version).source
                            ?.let { PackageSource(it.git, it.branch, it.path) }
                    },
                    git = GitSourceControl(includeMerge = false, repoBase = service?.url) {
                        // Read on each use rather than captured, so a key set after this call
                        // still applies.
                        settings.loginProxy.accessKey
                    },
                    viaProxy = { git -> service?.let { sshRemote(it.url, { ssh }, git) } ?: git },
                    out = out,
                )
            }
        }

        fun repository(settings: EngineSettings, organization: String = "vicio"): RepositoryClient = RepositoryAccess.client(
            settings.requireRepository(organization),
            settings,
            logger = SILENT,
            proxy = null,
        )

        // creating a workspace has no build to report to
        private val SILENT = object : BuildLogger {
            override fun step(name: String) {}
            override fun info(message: String) {}
            override fun warn(message: String) {}
            override fun error(message: String) {}
        }
    }
}
