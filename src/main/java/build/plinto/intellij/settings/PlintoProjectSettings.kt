package build.plinto.intellij.settings

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings

/**
 * A single linked Plinto build.
 *
 * @property downloadSources whether sources are downloaded.
 * @property repositoryOverride this build's repository, persisted. When set and
 *   non-blank it takes precedence over the repository from the environment.
 */
class PlintoProjectSettings : ExternalProjectSettings() {

    var downloadSources: Boolean = true
    var repositoryOverride: String? = null

    /**
     * The clone gets its fields through copyTo, so a new field must also be copied there.
     */
    public override fun clone(): PlintoProjectSettings = PlintoProjectSettings().also(::copyTo)

    override fun copyTo(receiver: ExternalProjectSettings) {
        // Base fields are copied first; the Plinto fields are copied only when the receiver is
        // also PlintoProjectSettings.
        super.copyTo(receiver)
        (receiver as? PlintoProjectSettings)?.let {
            it.downloadSources = downloadSources
            it.repositoryOverride = repositoryOverride
        }
    }
}
