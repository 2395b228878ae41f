package build.plinto.intellij.project

import build.plinto.engine.model.ProjectModel
import build.plinto.engine.model.WorkspaceModel
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData

/**
 * Per-language hooks into the external-system data graph.
 *
 * Implementations may supply a language-specific module type or extra data nodes. The core
 * mapper (`DataNodeMapper`) delegates to every implementation registered under the
 * `build.plinto.languageDataNodes` extension point.
 */
interface LanguageDataNodes {

  /**
   * The IntelliJ module type id for this language’s facet (e.g. `JAVA_MODULE`).
   * Return `null` to leave the default general module type.
   */
  val moduleTypeId: String?
    get() = null

  /**
   * Attach project-level children (e.g. SDK data).
   */
  fun project(model: WorkspaceModel, node: DataNode<ProjectData>) {}

  /**
   * Attach per-module children (e.g. facet data).
   */
  fun module(project: ProjectModel, node: DataNode<ModuleData>) {}

  companion object {
    /**
     * The id must match the extension point declaration. Extension-list order decides which
     * moduleTypeId the mapper uses, and neither hook runs in preview mapping.
     */
    val EP_NAME: ExtensionPointName<LanguageDataNodes> = ExtensionPointName.create("build.plinto.languageDataNodes")
  }
}
