package build.plinto.intellij.project

import build.plinto.engine.model.WorkspaceModel
import build.plinto.engine.model.WorkspaceModelBuilder

/**
 * In-process [WorkspaceModelProvider] backed by the shared engine’s [WorkspaceModelBuilder].
 *
 * Holds no extraction logic of its own — it only forwards the [ModelRequest] to the engine.
 */
class EngineWorkspaceModelProvider : WorkspaceModelProvider {
  override fun model(request: ModelRequest): WorkspaceModel {
    val builder = WorkspaceModelBuilder(
      request.config,
      request.settings,
      request.logger,
      request.downloadSources,
      request.checkCanceled,
    )
    // The preview flag chooses the builder's preview() over build(). All other request fields pass
    // through unchanged.
    return if (request.preview) builder.preview() else builder.build()
  }
}
