// Stand-in for the IntelliJ Platform: the auto-import tracker, which keeps the projects marked for reload.
package com.intellij.openapi.externalSystem.autoimport

import com.intellij.idea.Ide
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project

data class ExternalSystemProjectId(val systemId: ProjectSystemId, val externalProjectPath: String)

class ExternalSystemProjectTracker {
    val dirty = mutableSetOf<ExternalSystemProjectId>()

    fun markDirty(id: ExternalSystemProjectId) {
        synchronized(dirty) { dirty += id }
    }

    /**
     * Prints marked projects at once, keeping them marked; IntelliJ schedules a reload
     * notification instead.
     */
    fun scheduleChangeProcessing() = synchronized(dirty) { dirty.forEach { Ide.print("[reload offered] ${it.externalProjectPath}") } }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ExternalSystemProjectTracker = project.service()
    }
}
