// Stand-in for the IntelliJ Platform: linking, refreshing and importing external projects; import output goes to stdout.
package com.intellij.openapi.externalSystem.util

import com.intellij.idea.Ide
import com.intellij.idea.PluginXml
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.LocationAwareExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ExternalSystemSourceType
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.service.project.ExternalProjectInfo
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.execution.process.ProcessOutputType

/**
 * Resolves and imports synchronously on the calling thread and prints progress to stdout, where
 * the platform by default imports in a background task and reports through its own build output.
 */
object ExternalSystemUtil {
    /** Links [settings] in the system's settings and imports the project. */
    @JvmStatic
    fun linkExternalProject(settings: ExternalProjectSettings, spec: ImportSpecBuilder) {
        ExternalSystemApiUtil.getSettings(spec.project, spec.systemId).linkAny(settings)
        refreshProject(settings.externalProjectPath, spec)
    }

    /** Resolves the project through the manager's resolver and execution settings, then imports it; false when it failed. */
    @JvmStatic
    fun refreshProject(externalProjectPath: String, spec: ImportSpecBuilder): Boolean {
        val manager = ExternalSystemApiUtil.getManager(spec.systemId) ?: return false
        @Suppress("UNCHECKED_CAST")
        val resolver = manager.getProjectResolverClass().getDeclaredConstructor().newInstance() as ExternalSystemProjectResolver<ExternalSystemExecutionSettings>
        val settings = manager.getExecutionSettingsProvider().`fun`(Pair(spec.project, externalProjectPath)) as ExternalSystemExecutionSettings
        val id = ExternalSystemTaskId.create(spec.systemId, ExternalSystemTaskType.RESOLVE_PROJECT, spec.project)
        Ide.print("Importing $externalProjectPath")
        val node = try {
            resolver.resolveProjectInfo(id, externalProjectPath, false, settings, Output)
        } catch (e: ExternalSystemException) {
            val at = (e as? LocationAwareExternalSystemException)?.let { "${it.filePath}:${it.line}:${it.column}: " }.orEmpty()
            Ide.print("Import failed: $at${e.message}")
            return false
        } ?: return false
        importData(node, spec.project)
        return true
    }

    /** Keeps [node], makes or drops the modules, and runs each registered data service on its key's nodes. */
    @JvmStatic
    fun importData(node: DataNode<ProjectData>, project: Project) {
        val data = node.data
        val root = data.linkedExternalProjectPath
        ProjectDataManager.getInstance().keep(project, ExternalProjectInfo(data.owner, root, node))
        val manager = ModuleManager.getInstance(project)
        val modules = ExternalSystemApiUtil.findAll(node, ProjectKeys.MODULE).map { it.data }
        manager.modules.filter { it.systemId == data.owner.id && it.rootProjectPath == root && modules.none { m -> m.externalName == it.name } }
            .forEach(manager::disposeModule)
        for (module in modules) manager.newModule(module.externalName).apply {
            systemId = data.owner.id
            externalProjectPath = module.linkedExternalProjectPath
            rootProjectPath = root
            moduleTypeId = module.moduleTypeId
            val own = !module.inheritProjectCompileOutputPath
            compiler.compilerOutputUrl = module.getCompileOutputPath(ExternalSystemSourceType.SOURCE)?.takeIf { own }?.let(VfsUtilCore::pathToUrl)
            compiler.compilerOutputUrlForTests = module.getCompileOutputPath(ExternalSystemSourceType.TEST)?.takeIf { own }?.let(VfsUtilCore::pathToUrl)
        }
        PluginXml.instances<AbstractProjectDataService<Any, *>>("com.intellij.externalProjectDataService")
            .sortedBy { it.getTargetDataKey().processingWeight }
            .forEach { it.importData(ExternalSystemApiUtil.findAllRecursively(node, it.getTargetDataKey()), data, project, Models) }
        Ide.print("Imported $root: ${modules.size} modules")
    }

    private object Models : IdeModifiableModelsProvider

    private object Output : ExternalSystemTaskNotificationListener {
        override fun onTaskOutput(id: ExternalSystemTaskId, text: String, processOutputType: ProcessOutputType) = Ide.write(text)
    }
}
