package build.plinto.intellij.project

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.EngineSettings
import build.plinto.engine.SessionLogger

/**
 * What one import needs from the engine.
 *
 * `checkCanceled` is invoked to let the import stop when it has been cancelled.
 */
class ModelRequest(
  val config: WorkspaceConfig,
  val settings: EngineSettings,
  val logger: SessionLogger,
  val downloadSources: Boolean,
  val preview: Boolean,
  val checkCanceled: () -> Unit,
)
