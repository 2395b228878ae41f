package build.plinto.intellij.conf

import build.plinto.config.Dependency
import build.plinto.config.Position
import build.plinto.engine.VersionSelection
import build.plinto.repository.api.ReleaseVersions
import build.plinto.repository.api.RepositoryApi

/**
 * Which configured versions the [Release]s can be offered for, and how a release is shown.
 */
object VersionChoices {
    /**
     * Pairs each configured version with the version offered for it, or `null` when there is none.
     *
     * Releases with a target and no release line come first, then newer versions. A configured version
     * counts only when matching it against the versions of all [releases] selects exactly that release,
     * and only the first such release is kept for it.
     */
    fun of(releases: List<Release>): List<Pair<String, String?>> {
        // Matching runs against every release version, not only the newer ones, so a configured
        // version that also selects another release is never offered.
        val versions = releases.map { it.version }
        val choices = LinkedHashMap<String, String?>()
        // Releases with a target but no release line sort first, then by descending version, so
        // the first release kept for a configured version comes from the most preferred one.
        for (release in releases.sortedWith(compareByDescending<Release> { it.target != null && ReleaseVersions.line(it.version) == null }.then(compareBy(RepositoryApi.VERSION_ORDER.reversed()) { it.version }))) {
            val configured = release.configured
                ?: continue
            // The package name and position are placeholders; only the configured version matters
            // to the selection.
            val declared = Dependency.Package("", configured, Position(0, 0))
            if (choices.containsKey(configured) || VersionSelection.matching(declared, versions) != listOf(release.version)
            ) {
                continue
            }
            // Without a target, the version is offered only when it has no release line and
            // differs from the configured text; otherwise the value is null.
            choices[configured] = release.target ?: release.version.takeIf { ReleaseVersions.line(it) == null && it != configured }
        }
        return choices.toList()
    }

    /** The release line (or the version itself), followed by the target when there is one. */
    fun shown(release: Release): String = (ReleaseVersions.line(release.version) ?: release.version)
        .let { shown -> release.target?.let { "$shown → $it" } ?: shown }
}
