// Stand-in for the IntelliJ Platform: the launcher's tasks, task and build commands (tool window, run configuration, Build Module).
package com.intellij.idea

import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.service.execution.AbstractExternalSystemRunConfigurationProducer
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.task.ui.AbstractExternalSystemToolWindowFactory
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.ModuleManager
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import java.nio.file.Path

object BuildCommands {
    /** The registered tool window: each linked project with its tasks, and its modules with theirs. */
    fun tasks(args: List<String>) {
        val project = Ide.project()
        for (window in PluginXml.instances<Any>("com.intellij.toolWindow").filterIsInstance<AbstractExternalSystemToolWindowFactory>()) {
            val system = window.externalSystemId
            val linked = window.getSettings(project).linkedProjectsSettings
            if (linked.isEmpty()) Ide.print("no linked ${system.readableName} workspace")
            for (path in linked.map { it.externalProjectPath }) {
                val node = ProjectDataManager.getInstance().getExternalProjectData(project, system, path)?.externalProjectStructure
                Ide.print("${system.readableName} workspace $path" + (if (node == null) " (not imported)" else tasks(node)))
                node ?: continue
                for (module in ExternalSystemApiUtil.findAll(node, ProjectKeys.MODULE)) {
                    Ide.print("  ${module.data.externalName} ${module.data.linkedExternalProjectPath}${tasks(module)}")
                }
            }
        }
    }

    private fun tasks(node: DataNode<*>) =
        ExternalSystemApiUtil.findAll(node, ProjectKeys.TASK).joinToString(", ", ": ") { it.data.name }

    /** A run configuration of the registered producer's factory, run as the IDE runs it. */
    fun task(args: List<String>) {
        require(args.size >= 2) { "usage: task <dir> <task> [args..]" }
        val producer = PluginXml.instances<AbstractExternalSystemRunConfigurationProducer>("com.intellij.runConfigurationProducer").single()
        val configuration = producer.getConfigurationFactory().createTemplateConfiguration(Ide.project())
        configuration.settings.externalProjectPath = ExternalSystemApiUtil.toCanonicalPath(Path.of(args[0]).toAbsolutePath().toString())
        configuration.settings.taskNames = listOf(args[1])
        configuration.settings.scriptParameters = args.drop(2).joinToString(" ")
        try {
            configuration.execute(object : ExternalSystemTaskNotificationListener {
                override fun onTaskOutput(id: ExternalSystemTaskId, text: String, processOutputType: ProcessOutputType) = Ide.write(text)
            })
            Ide.print("Task '${args[1]}' finished")
        } catch (e: ExternalSystemException) {
            Ide.print(e.message.orEmpty())
        }
    }

    /** Build Module(s) through the registered project task runner that takes them; all modules it takes when none are named. */
    fun build(args: List<String>) {
        val project = Ide.project()
        val manager = ModuleManager.getInstance(project)
        val runners = PluginXml.instances<ProjectTaskRunner>("com.intellij.projectTaskRunner")
        val context = ProjectTaskContext()
        val named = if (args.isEmpty()) manager.modules.toList() else args.map { manager.findModuleByName(it) ?: error("no module $it") }
        val tasks = named.map(::ModuleBuildTask).filter { task -> args.isNotEmpty() || runners.any { it.canRun(project, task, context) } }
        require(tasks.isNotEmpty()) { "no module to build" }
        // Here a single runner must accept every task or the build fails, whereas the platform's
        // task manager gives each task to the first runner that can run it and falls back to its
        // own build for the rest.
        val runner = runners.firstOrNull { runner -> tasks.all { runner.canRun(project, it, context) } }
            ?: error("no project task runner builds ${tasks.joinToString { it.module.name }}")
        val result = runner.run(project, context, *tasks.toTypedArray()).blockingGet(Int.MAX_VALUE)
        Ide.print("Build result: $result")
        context.dirtyOutputPaths.forEach { Ide.print("dirty output: $it") }
    }
}
