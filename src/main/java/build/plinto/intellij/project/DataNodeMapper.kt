/*
 * Converts an engine workspace model into the IDE's external-system data-node tree, with the
 * project node as its root. The single entry point `map` creates the project node. In full mode it
 * then lets each language hook add project data and attaches workspace data and workspace tasks.
 * It next builds library data keyed by id and module data keyed by project name, and resolves
 * every dependency through those two maps. Private helpers canonicalize paths, build module and
 * library data, translate scopes, and group source, resource and excluded dirs into content roots.
 */
package build.plinto.intellij.project

import build.plinto.engine.model.LibraryModel
import build.plinto.engine.model.ProjectModel
import build.plinto.engine.model.WorkspaceModel
import build.plinto.intellij.Plinto
import build.plinto.intellij.tasks.PlintoTasks
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ContentRootData
import com.intellij.openapi.externalSystem.model.project.ExternalSystemSourceType
import com.intellij.openapi.externalSystem.model.project.LibraryData
import com.intellij.openapi.externalSystem.model.project.LibraryDependencyData
import com.intellij.openapi.externalSystem.model.project.LibraryLevel
import com.intellij.openapi.externalSystem.model.project.LibraryPathType
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ModuleDependencyData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.TaskData
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.roots.DependencyScope
import java.nio.file.Path

/**
 * Maps a [WorkspaceModel] to an external-system data graph — project, modules, libraries,
 * source roots and project-scoped tasks.
 */
internal object DataNodeMapper {

  /**
   * Build the data-node graph for [model]. When [preview] is true the workspace node, tasks,
   * language nodes, libraries and dependencies are omitted; only modules and their content
   * roots are registered.
   */
  fun map(
    model: WorkspaceModel,
    preview: Boolean = false,
    languages: List<LanguageDataNodes> = LanguageDataNodes.EP_NAME.extensionList,
  ): DataNode<ProjectData> {
    // The canonical root string is the project's linked and config path, and later module dirs are
    // canonicalized the same way so the equality check against it holds.
    val root = path(model.dir)
    val projectNode = DataNode(
      ProjectKeys.PROJECT,
      ProjectData(Plinto.SYSTEM_ID, model.dir.fileName.toString(), root, root),
      null,
    )
    // The first language in extension order with a non-null id wins; with no such language every
    // module gets GENERAL_MODULE.
    val moduleType = languages.firstNotNullOfOrNull { it.moduleTypeId } ?: "GENERAL_MODULE"

    if (!preview) {
      // Language hooks run before any library or module node is added.
      languages.forEach { it.project(model, projectNode) }

      projectNode.createChild(
        PlintoWorkspaceData.KEY,
        PlintoWorkspaceData(
          model.versionGroup,
          model.repository,
          model.pinsUsed,
          model.settingsFiles.map { path(it) },
          model.pointersUsed,
        ),
      )
      tasks(projectNode, root, PlintoTasks.workspace())
    }

    // Libraries first, then modules, so dependency references can be wired below.
    val libraries: Map<String, LibraryData> =
      if (preview) emptyMap()
      else model.libraries.associate { it.id to libraryData(it) }
    // In preview the map is empty, so no library nodes are created.
    libraries.values.forEach { projectNode.createChild(ProjectKeys.LIBRARY, it) }

    // Module data is built for all projects before the loop so that module dependencies can point
    // at modules created later in the loop.
    val modules: Map<String, ModuleData> = model.projects.associate { it.name to moduleData(it, root, moduleType) }

    for (project in model.projects) {
      // The key always exists here because the map was built from the same project list.
      val module = modules.getValue(project.name)
      val moduleNode = projectNode.createChild(ProjectKeys.MODULE, module)

      contentRoots(project).forEach { moduleNode.createChild(ProjectKeys.CONTENT_ROOT, it) }

      if (!preview) {
        // The workspace tasks already live at the project node, so only register
        // per-project tasks for modules outside the workspace root.
        if (path(project.dir) != root) {
          // The check compares canonical strings, so a project whose dir is the workspace root
          // gets no per-module tasks.
          tasks(moduleNode, path(project.dir), PlintoTasks.project(project.build))
        }

        languages.forEach { it.module(project, moduleNode) }

        // A single counter runs across both loops: two module dependencies and one library
        // dependency get orders 0, 1 and 2.
        var order = 0
        // `getValue` throws if a dependency names a project that is not in the workspace model.
        project.modules.forEach { dependency ->
          val data = ModuleDependencyData(module, modules.getValue(dependency.project))
          data.scope = scope(dependency.scope)
          data.order = order++
          moduleNode.createChild(ProjectKeys.MODULE_DEPENDENCY, data)
        }
        // `getValue` throws if the library id is not among the model's libraries.
        project.libraries.forEach { dependency ->
          val data = LibraryDependencyData(module, libraries.getValue(dependency.library), LibraryLevel.PROJECT)
          data.scope = scope(dependency.scope)
          data.order = order++
          moduleNode.createChild(ProjectKeys.LIBRARY_DEPENDENCY, data)
        }
      }
    }

    return projectNode
  }

  /**
   * Each task becomes a TaskData whose linked path is dir, grouped under PlintoTasks.GROUP.
   */
  private fun tasks(node: DataNode<*>, dir: String, tasks: List<PlintoTasks.Task>) {
    tasks.forEach { task ->
      val data = TaskData(Plinto.SYSTEM_ID, task.name, dir, task.description)
      data.group = PlintoTasks.GROUP
      node.createChild(ProjectKeys.TASK, data)
    }
  }

  /**
   * Every path given to the IDE goes through here so comparisons and the string concatenation in
   * moduleData use one canonical form.
   */
  fun path(path: Path): String = ExternalSystemApiUtil.toCanonicalPath(path.toString())

  private fun moduleData(project: ProjectModel, root: String, type: String): ModuleData {
    val dir = path(project.dir)
    // The module file directory sits under the workspace root's .idea/modules, and the project dir
    // is the external config path.
    val data = ModuleData(
      project.name,
      Plinto.SYSTEM_ID,
      type,
      project.name,
      "$root/.idea/modules",
      dir,
    )
    data.version = project.version

    // Route compile output for the main and test source sets.
    val main = project.sourceSets.firstOrNull { !it.isTest }
    // Only the first main and first test source set set output paths; with neither, the module
    // keeps inheriting the project compile output.
    val test = project.sourceSets.firstOrNull { it.isTest }
    if (main != null || test != null) {
      data.inheritProjectCompileOutputPath = false
      if (main != null) data.setCompileOutputPath(ExternalSystemSourceType.SOURCE, path(main.outputDir))
      if (test != null) data.setCompileOutputPath(ExternalSystemSourceType.TEST, path(test.outputDir))
    }
    return data
  }

  private fun contentRoots(project: ProjectModel): Collection<ContentRootData> {
    // Insertion order keeps the project dir's root first, followed by outside roots in the order
    // they are found.
    val roots = LinkedHashMap<Path, ContentRootData>()
    roots[project.dir] = ContentRootData(Plinto.SYSTEM_ID, path(project.dir))
    for (set in project.sourceSets) {
      set.sourceDirs.forEach {
        storeContentRoot(project, roots, if (set.isTest) ExternalSystemSourceType.TEST else ExternalSystemSourceType.SOURCE, it)
      }
      set.resourceDirs.forEach {
        storeContentRoot(
          project,
          roots,
          if (set.isTest) ExternalSystemSourceType.TEST_RESOURCE else ExternalSystemSourceType.RESOURCE,
          it,
        )
      }
    }
    // Excluded dirs are stored in the content roots the same way as source dirs.
    project.excludedDirs.forEach { storeContentRoot(project, roots, ExternalSystemSourceType.EXCLUDED, it) }
    return roots.values
  }

  private fun libraryData(library: LibraryModel): LibraryData {
    val data = LibraryData(Plinto.SYSTEM_ID, library.id)
    // Group is optional and is set only when present.
    library.group?.let { data.setGroup(it) }
    data.setArtifactId(library.artifact)
    data.version = library.version
    library.classes.forEach { data.addPath(LibraryPathType.BINARY, path(it)) }
    library.sources.forEach { data.addPath(LibraryPathType.SOURCE, path(it)) }
    return data
  }

  /**
   * The `when` has no else branch, so a new engine scope fails to compile until it is mapped here.
   */
  private fun scope(scope: build.plinto.engine.model.DependencyScope): DependencyScope = when (scope) {
    build.plinto.engine.model.DependencyScope.COMPILE -> DependencyScope.COMPILE
    build.plinto.engine.model.DependencyScope.PROVIDED -> DependencyScope.PROVIDED
    build.plinto.engine.model.DependencyScope.RUNTIME -> DependencyScope.RUNTIME
    build.plinto.engine.model.DependencyScope.TEST -> DependencyScope.TEST
  }

  // Dirs inside the project dir go to the project's content root; others get their own root.
  private fun storeContentRoot(
    project: ProjectModel,
    roots: LinkedHashMap<Path, ContentRootData>,
    type: ExternalSystemSourceType,
    dir: Path,
  ) {
    // Path.startsWith compares whole name components: /w/app/src is under /w/app, but /w/app2/src
    // is not and gets its own root.
    val root = if (dir.startsWith(project.dir)) project.dir else dir
    // getOrPut reuses an existing root, so several dirs outside the project dir share one root
    // only when they are the same path.
    roots.getOrPut(root) { ContentRootData(Plinto.SYSTEM_ID, path(root)) }
      .storePath(type, path(dir))
  }
}
