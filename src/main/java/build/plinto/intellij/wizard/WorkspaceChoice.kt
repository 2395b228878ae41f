package build.plinto.intellij.wizard

import build.plinto.repository.api.VersionGroup

/** What the wizard picked. */
class WorkspaceChoice(
    val group: VersionGroup,
    val packages: List<String>,
    val organization: String = "vicio",
)
