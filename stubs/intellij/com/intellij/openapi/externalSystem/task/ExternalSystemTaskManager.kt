// Stand-in for the IntelliJ Platform: runs an external system's tasks.
package com.intellij.openapi.externalSystem.task

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener

interface ExternalSystemTaskManager<S : ExternalSystemExecutionSettings> {
    fun executeTasks(projectPath: String, id: ExternalSystemTaskId, settings: S, listener: ExternalSystemTaskNotificationListener)
    fun cancelTask(id: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean
}
