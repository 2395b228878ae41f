// Stand-in for the IntelliJ Platform: external-system run configurations and how the IDE runs their tasks.
package com.intellij.openapi.externalSystem.service.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair

class ExternalSystemTaskExecutionSettings {
    var externalProjectPath: String? = null
    var taskNames: List<String> = emptyList()
    var scriptParameters: String? = null
}

class ExternalSystemRunConfiguration(private val systemId: ProjectSystemId, private val project: Project) {
    val settings = ExternalSystemTaskExecutionSettings()

    /** Runs the tasks as the IDE does: the system's execution settings with the tasks and arguments, then its task manager. */
    fun execute(listener: ExternalSystemTaskNotificationListener) {
        val manager = ExternalSystemApiUtil.getManager(systemId)!!
        val path = settings.externalProjectPath!!
        val execution = manager.executionSettingsProvider.`fun`(Pair(project, path)) as ExternalSystemExecutionSettings
        execution.tasks = settings.taskNames
        execution.arguments = settings.scriptParameters.orEmpty().split(' ').filter { it.isNotBlank() }
        // The task manager is built anew through its no-argument constructor and run on the
        // calling thread; the IntelliJ Platform runs tasks in the background.
        @Suppress("UNCHECKED_CAST")
        val tasks = manager.taskManagerClass.getDeclaredConstructor().newInstance() as ExternalSystemTaskManager<ExternalSystemExecutionSettings>
        tasks.executeTasks(path, ExternalSystemTaskId.create(systemId, ExternalSystemTaskType.EXECUTE_TASK, project), execution, listener)
    }
}

abstract class AbstractExternalSystemTaskConfigurationType(private val systemId: ProjectSystemId) {
    private val factory = object : ConfigurationFactory() {
        override fun createTemplateConfiguration(project: Project) = ExternalSystemRunConfiguration(systemId, project)
    }

    abstract fun getConfigurationFactoryId(): String
    fun getFactory(): ConfigurationFactory = factory
}

abstract class AbstractExternalSystemRunConfigurationProducer {
    abstract fun getConfigurationFactory(): ConfigurationFactory
}
