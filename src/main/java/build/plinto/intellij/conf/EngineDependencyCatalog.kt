package build.plinto.intellij.conf

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.EngineSettings
import build.plinto.intellij.settings.PlintoSettings
import build.plinto.intellij.settings.engineSettings

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A [DependencyCatalog] backed by `WorkspaceCatalogs`; engine settings come from the linked
 * project whose path is the workspace directory (if any). Fetches launch on the given
 * coroutine scope on the IO dispatcher.
 */
class EngineDependencyCatalog(
    private val project: Project,
    private val scope: CoroutineScope,
) : DependencyCatalog {
    /**
     * Every fetch runs on the IO dispatcher in the given scope, so it never runs on the calling
     * thread.
     */
    private val catalogs = WorkspaceCatalogs({ fetch -> scope.launch(Dispatchers.IO) { fetch() } })

    override fun catalog(file: VirtualFile): Catalog? {
        // Files without a local NIO path, such as those in archives or in memory, get no catalog.
        val nio = file.fileSystem.getNioPath(file) ?: return null
        return catalogs.catalog(nio) { workspace -> settingsFor(workspace) }
    }

    private fun settingsFor(workspace: WorkspaceConfig): EngineSettings {
        val plinto = PlintoSettings.getInstance(project)
        // Engine settings come from the linked project whose path equals the workspace directory;
        // with none, the repository override is null.
        val linked = plinto.linkedProjectsSettings.firstOrNull { Path.of(it.externalProjectPath) == workspace.dir }
        return engineSettings(linked?.repositoryOverride)
    }
}
