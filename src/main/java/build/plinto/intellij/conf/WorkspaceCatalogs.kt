package build.plinto.intellij.conf

import build.plinto.config.ConfException
import build.plinto.config.ProjectConfig
import build.plinto.config.WorkspaceConfig
import build.plinto.engine.EngineSettings
import build.plinto.engine.model.VersionGroups
import build.plinto.repository.api.ReleaseVersions
import build.plinto.repository.api.VersionGroup

import com.intellij.openapi.diagnostic.Logger

import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The [Catalog] of the workspace holding a file. Version groups are fetched through [launch], once
 * per workspace, group and revision; until a group has arrived its catalog says loading.
 */
class WorkspaceCatalogs(private val launch: (() -> Unit) -> Unit) {

    /**
     * The revision is part of the key, so pinning a revision fetches anew instead of reusing the
     * group loaded without one.
     */
    private data class GroupKey(val workspace: Path, val group: String, val revision: Long?)

    /** Holds the group once its fetch has delivered it. */
    private class Fetch {
        /**
         * Written by the launched fetch and read by catalog callers on other threads.
         */
        @Volatile
        var group: VersionGroup? = null
    }

    private val fetches = ConcurrentHashMap<GroupKey, Fetch>()

    /**
     * The catalog for [file], or null when no workspace holds it or the workspace conf doesn't parse.
     * [settings] names the repository the workspace's group is read from.
     */
    fun catalog(file: Path, settings: (WorkspaceConfig) -> EngineSettings): Catalog? {
        // A conf that fails to parse is treated the same as having no workspace.
        val workspace = try {
            WorkspaceConfig.locate(file)?.workspace
        } catch (e: ConfException) {
            null
        } ?: return null
        val projects = projects(workspace)
        // A workspace with no version group still offers its own projects, with no loading flag.
        val name = workspace.versionGroup ?: return Catalog(null, emptyMap(), projects)
        val key = GroupKey(workspace.dir, name, workspace.revision)
        var started = false
        // ConcurrentHashMap runs this lambda at most once per key, so only one caller sees started
        // set.
        val fetch = fetches.computeIfAbsent(key) {
            started = true
            Fetch()
        }
        // Only the call that created the entry fetches, so concurrent calls share one fetch.
        if (started) {
            launch {
                try {
                    fetch.group = VersionGroups.current(workspace, settings(workspace))
                } catch (e: Exception) {
                    // Dropping the entry makes the next call try again.
                    fetches.remove(key, fetch)
                    // Failures are only warned about; the catalog keeps saying loading until a
                    // later call's fetch succeeds.
                    LOG.warn("cannot fetch version group ${WorkspaceConfig.versionGroupValue(name, workspace.revision)}: ${e.message}")
                }
            }
        }
        // Until the fetch has delivered, only the group name and the projects are shown.
        val group = fetch.group ?: return Catalog(name, emptyMap(), projects, loading = true)
        // Every version is one release, shown by its release line, offered in place of the group's
        // pointer for the package.
        val packages = group.packages.mapValues { (id, versions) ->
            versions.map { Release(it, ReleaseVersions.line(it) ?: it, group.pointers[id]) }
        }
        // E.g. text-util with [1.2-r2, 1.2-r1] and pointer 1.2-r2 gives Release(1.2-r1, 1.2,
        // 1.2-r2) for the older one, keeping the group's version order.
        return Catalog(name, packages, projects)
    }

    /**
     * Each project's name to its version. A project whose conf can't be read, or that has no
     * version, has nothing to offer and is left out.
     */
    private fun projects(workspace: WorkspaceConfig): Map<String, String> {
        // A LinkedHashMap keeps the workspace's project order in what is offered.
        val projects = LinkedHashMap<String, String>()
        for (dir in workspace.projectDirs()) {
            val config = try {
                ProjectConfig.load(dir)
            } catch (e: ConfException) {
                continue
            } catch (e: IOException) {
                continue
            }
            config.version?.let { projects[config.name] = it }
        }
        return projects
    }

    private companion object {
        val LOG = Logger.getInstance(WorkspaceCatalogs::class.java)
    }
}
