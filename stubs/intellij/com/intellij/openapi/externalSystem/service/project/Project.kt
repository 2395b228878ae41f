// Stand-in for the IntelliJ Platform: project resolvers, imported data and data services.
package com.intellij.openapi.externalSystem.service.project

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.project.Project

interface ExternalSystemProjectResolver<S : ExternalSystemExecutionSettings> {
    fun resolveProjectInfo(
        id: ExternalSystemTaskId, projectPath: String, isPreviewMode: Boolean, settings: S?, listener: ExternalSystemTaskNotificationListener,
    ): DataNode<ProjectData>?

    fun cancelTask(taskId: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean
}

class ExternalProjectInfo(val projectSystemId: ProjectSystemId, val externalProjectPath: String, val externalProjectStructure: DataNode<ProjectData>?)

interface IdeModifiableModelsProvider

/** Keeps the data of each import for [getExternalProjectData]. */
class ProjectDataManager {
    /**
     * Imported data lives only in memory for this run; the IntelliJ Platform also keeps it on disk
     * between sessions.
     */
    private val imported = HashMap<kotlin.Pair<Project, String>, ExternalProjectInfo>()

    fun getExternalProjectData(project: Project, systemId: ProjectSystemId, externalProjectPath: String): ExternalProjectInfo? =
        synchronized(imported) { imported[project to externalProjectPath]?.takeIf { it.projectSystemId == systemId } }

    fun keep(project: Project, info: ExternalProjectInfo) = synchronized(imported) { imported[project to info.externalProjectPath] = info }

    fun forget(project: Project, externalProjectPath: String) = synchronized(imported) { imported.remove(project to externalProjectPath) }

    companion object {
        private val instance = ProjectDataManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
