package build.plinto.intellij.settings

import build.plinto.engine.EngineSettings

import com.intellij.openapi.components.service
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

/**
 * The engine settings for [repositoryOverride], falling back to the environment's settings
 * when the override is absent or blank.
 *
 * An override replaces only the repository address: the access key still comes from the
 * environment.
 */
fun engineSettings(repositoryOverride: String?): EngineSettings {
    val settings = EngineSettings.fromEnvironment(service<AccessKeyNotifier>())
    // A null or blank override, such as "  ", is ignored; otherwise surrounding whitespace is
    // trimmed before it is used.
    return if (repositoryOverride.isNullOrBlank()) settings
    else settings.copy(repositoryOverride = repositoryOverride.trim())
}
