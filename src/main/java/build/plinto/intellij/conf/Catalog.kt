/*
 * Holds a group, per-package release lists, project mappings and a loading flag.
 */
package build.plinto.intellij.conf

data class Catalog(
    val group: String?,
    val packages: Map<String, List<Release>>,
    val projects: Map<String, String>,
    val loading: Boolean = false,
)
