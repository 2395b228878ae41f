/*
 * Import data attached to the project node, recording the version group, the repository, the pins,
 * pointers and settings files used. The property mapping lets the platform rebuild it from its
 * constructor parameters.
 */
package build.plinto.intellij.project

import build.plinto.intellij.Plinto

import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.intellij.serialization.PropertyMapping

data class PlintoWorkspaceData @PropertyMapping(
    "versionGroup",
    "repository",
    "pinsUsed",
    "settingsFiles",
    "pointersUsed"
) constructor(
    val versionGroup: String?,
    val repository: String?,
    val pinsUsed: Map<String, String>,
    val settingsFiles: List<String>,
    val pointersUsed: Map<String, String> = emptyMap()
) : AbstractExternalEntityData(Plinto.SYSTEM_ID) {
    companion object {
        /**
         * The processing weight is one above the project key's, so this data is handled after the
         * project data.
         */
        val KEY = Key.create<PlintoWorkspaceData>(
            PlintoWorkspaceData::class.java,
            ProjectKeys.PROJECT.processingWeight + 1
        )
    }
}
