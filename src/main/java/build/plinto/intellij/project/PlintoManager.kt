/*
 * Registers the Plinto build system with the IntelliJ external-system platform, handing over its
 * system ID, settings providers, resolver class and task manager class. Execution settings are
 * built on each call from whichever linked project owns the given path. Auto-import works in two
 * steps: getAffectedExternalProjectPath filters a changed file by name, then asks
 * getAffectedExternalProjectFilePaths of each linked project whether that file is one of its
 * files. Those files come from loading the workspace configuration, or failing that from the
 * PlintoWorkspaceData kept by the last import.
 */
package build.plinto.intellij.project

import build.plinto.engine.model.WorkspaceModelBuilder
import build.plinto.config.WorkspaceConfig
import build.plinto.intellij.Plinto
import build.plinto.intellij.settings.PlintoExecutionSettings
import build.plinto.intellij.settings.PlintoLocalSettings
import build.plinto.intellij.settings.PlintoProjectSettings
import build.plinto.intellij.settings.PlintoSettings
import build.plinto.intellij.settings.PlintoSettingsListener
import build.plinto.intellij.tasks.PlintoTaskManager
import com.intellij.execution.configurations.SimpleJavaParameters
import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.ExternalSystemUiAware
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.ui.DefaultExternalSystemUiAware
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.util.Function
import java.nio.file.Path

/**
 * The System ID registration surface: tells the platform where the resolver,
 * settings and task manager live, and which linked project owns a path.
 */
class PlintoManager :
  ExternalSystemManager<PlintoProjectSettings, PlintoSettingsListener, PlintoSettings, PlintoLocalSettings, PlintoExecutionSettings>,
  ExternalSystemAutoImportAware,
  ExternalSystemUiAware by DefaultExternalSystemUiAware {

  override fun getSystemId(): ProjectSystemId = Plinto.SYSTEM_ID

  override fun getSettingsProvider(): Function<Project, PlintoSettings> = Function { PlintoSettings.getInstance(it) }

  override fun getLocalSettingsProvider(): Function<Project, PlintoLocalSettings> = Function { PlintoLocalSettings.getInstance(it) }

  override fun getExecutionSettingsProvider(): Function<Pair<Project, String>, PlintoExecutionSettings> = Function { pair ->
    val settings = PlintoSettings.getInstance(pair.first)
    val path = pair.second
    // Path.startsWith compares whole name components. With linked roots /ws and /ws/app, a target
    // /ws/app/src matches both and the longer /ws/app wins, while /ws/application matches only
    // /ws.
    val target = Path.of(path)
    // The path need not be a linked project root; fall back to the deepest
    // linked project that contains it.
    val linked = settings.getLinkedProjectSettings(path)
      ?: settings.linkedProjectsSettings
        .filter { target.startsWith(Path.of(it.externalProjectPath)) }
        .maxByOrNull { it.externalProjectPath.length }
    // When no linked project matches, sources are downloaded by default and no repository override
    // is passed.
    PlintoExecutionSettings(
      downloadSources = linked?.downloadSources ?: true,
      repositoryOverride = linked?.repositoryOverride,
    )
  }

  override fun getProjectResolverClass(): Class<out ExternalSystemProjectResolver<PlintoExecutionSettings>> = PlintoProjectResolver::class.java

  override fun getTaskManagerClass(): Class<out ExternalSystemTaskManager<PlintoExecutionSettings>> = PlintoTaskManager::class.java

  /**
   * The user may pick either a single file or a directory as the project to link.
   */
  override fun getExternalProjectDescriptor(): FileChooserDescriptor = FileChooserDescriptorFactory.singleFileOrDir()

  override fun getProjectRepresentationName(targetProjectPath: String, rootProjectPath: String?): String {
    // fileName is null for a filesystem root, so the raw path string is returned then.
    return Path.of(targetProjectPath).fileName?.toString() ?: targetProjectPath
  }

  override fun getProjectRepresentationName(project: Project, targetProjectPath: String, rootProjectPath: String?): String {
    // The target is canonicalized before it is tested for equality against each module's external
    // project path.
    val canonical = ExternalSystemApiUtil.toCanonicalPath(targetProjectPath)
    // Only the first matching Plinto module counts, in the order ModuleManager lists them.
    val module = ModuleManager.getInstance(project).modules.firstOrNull {
      ExternalSystemApiUtil.isExternalSystemAwareModule(Plinto.SYSTEM_ID, it) &&
        ExternalSystemApiUtil.getExternalProjectPath(it) == canonical
    }
    // Falls back to the last path segment when no module for this path has been imported yet.
    return module?.name ?: getProjectRepresentationName(targetProjectPath, rootProjectPath)
  }

  override fun enhanceRemoteProcessing(parameters: SimpleJavaParameters) {
    // Nothing to add to the remote process parameters.
  }

  /**
   * Which linked project should re-import when a file changed.
   *
   * Only files named `plinto-workspace.conf` or `plinto.conf` count, and only
   * when they are among a linked project's affected files.
   */
  override fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String? {
    // If the path has no '/', the whole string is taken as the file name.
    val name = changedFileOrDirPath.substringAfterLast('/')
    if (name != "plinto-workspace.conf" && name != "plinto.conf") return null

    // Canonicalized once so each candidate, after mapping through DataNodeMapper.path, is compared
    // with plain equality.
    val changed = ExternalSystemApiUtil.toCanonicalPath(changedFileOrDirPath)
    // Linked projects are tried in settings order and the first one listing the file wins, so a
    // file shared by two projects re-imports only the first. Each candidate reloads its workspace
    // configuration through getAffectedExternalProjectFilePaths.
    return PlintoSettings.getInstance(project).linkedProjectsSettings
      .map { it.externalProjectPath }
      .firstOrNull { path ->
        getAffectedExternalProjectFilePaths(path, project).any { DataNodeMapper.path(it) == changed }
      }
  }

  /**
   * The files whose change forces re-import. They are taken from the
   * workspace configuration when it loads; otherwise from the last imported
   * data, together with the workspace file itself.
   */
  override fun getAffectedExternalProjectFilePaths(externalProjectPath: String, project: Project): List<Path> {
    val root = Path.of(externalProjectPath)
    // runCatching turns any Throwable from loading or building, such as a missing or malformed
    // configuration, into null so that the fallback below runs.
    val fromModel = runCatching { WorkspaceModelBuilder.settingsFiles(WorkspaceConfig.load(root)) }.getOrNull()
    if (fromModel != null) return fromModel

    // This is null for a project that was never imported, which leaves previousSettings empty and
    // returns only the workspace file.
    val previous = ProjectDataManager.getInstance().getExternalProjectData(project, Plinto.SYSTEM_ID, externalProjectPath)
    val previousSettings = previous?.externalProjectStructure
      ?.let { ExternalSystemApiUtil.find(it, PlintoWorkspaceData.KEY)?.data?.settingsFiles }
      .orEmpty()
    // distinct drops repeats. For example, stored entries /ws/plinto-workspace.conf and
    // /ws/a/plinto.conf under root /ws give two paths, not three.
    return buildList {
      add(root.resolve("plinto-workspace.conf"))
      previousSettings.forEach { add(Path.of(it)) }
    }.distinct()
  }
}
