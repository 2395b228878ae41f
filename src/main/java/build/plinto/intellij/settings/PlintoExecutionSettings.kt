package build.plinto.intellij.settings

import build.plinto.engine.EngineSettings

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings

/**
 * Snapshot of the per-project settings needed during resolution.
 *
 * @property downloadSources whether sources are downloaded.
 * @property repositoryOverride the per-project repository override, or null.
 */
class PlintoExecutionSettings(val downloadSources: Boolean, val repositoryOverride: String?) :
    ExternalSystemExecutionSettings() {

    /** The engine settings for this project's repository override. */
    val engineSettings: EngineSettings get() = engineSettings(repositoryOverride)
}
