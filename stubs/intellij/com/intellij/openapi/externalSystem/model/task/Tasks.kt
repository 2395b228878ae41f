// Stand-in for the IntelliJ Platform: external-system tasks, their ids and listeners.
package com.intellij.openapi.externalSystem.model.task

import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.intellij.openapi.project.Project

class TaskData(owner: ProjectSystemId, val name: String, val linkedExternalProjectPath: String, val description: String?) :
    AbstractExternalEntityData(owner) {
    var group: String? = null
}

enum class ExternalSystemTaskType { RESOLVE_PROJECT, EXECUTE_TASK }

class ExternalSystemTaskId(val projectSystemId: ProjectSystemId, val type: ExternalSystemTaskType, val project: Project?) {
    override fun toString() = "$projectSystemId:$type"

    companion object {
        @JvmStatic
        fun create(systemId: ProjectSystemId, type: ExternalSystemTaskType, project: Project?) = ExternalSystemTaskId(systemId, type, project)
    }
}

interface ExternalSystemTaskNotificationListener {
    fun onTaskOutput(id: ExternalSystemTaskId, text: String, processOutputType: ProcessOutputType) {}
}
