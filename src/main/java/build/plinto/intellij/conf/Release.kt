package build.plinto.intellij.conf

/**
 * A released [version] of a package, the [configured] version that may select it, and the [target]
 * version offered in its place, if any.
 */
data class Release(val version: String, val configured: String?, val target: String? = null)
