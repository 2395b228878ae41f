// Stand-in for the IntelliJ Platform: external-system utilities.
package com.intellij.openapi.externalSystem.util

import com.intellij.idea.PluginXml
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.nio.file.Path

object ExternalSystemApiUtil {
    /** Absolute, normalized, with `/` separators. */
    @JvmStatic
    fun toCanonicalPath(path: String): String = Path.of(path).toAbsolutePath().normalize().toString().replace('\\', '/')

    @JvmStatic
    fun <T : Any> find(node: DataNode<*>, key: Key<T>): DataNode<T>? = findAll(node, key).firstOrNull()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : Any> findAll(node: DataNode<*>, key: Key<T>): List<DataNode<T>> = node.children.filter { it.key == key } as List<DataNode<T>>

    /** [node]'s descendants holding [key], at any depth. */
    @JvmStatic
    fun <T : Any> findAllRecursively(node: DataNode<*>, key: Key<T>): List<DataNode<T>> =
        findAll(node, key) + node.children.flatMap { findAllRecursively(it, key) }

    @JvmStatic
    fun getExternalProjectPath(module: Module): String? = module.externalProjectPath

    @JvmStatic
    fun getExternalRootProjectPath(module: Module): String? = module.rootProjectPath

    @JvmStatic
    fun isExternalSystemAwareModule(systemId: ProjectSystemId, module: Module) = module.systemId == systemId.id

    /**
     * Runs the action at once on the caller's thread, where the platform's
     * executeProjectChangeAction runs the change inside a write action.
     */
    @JvmStatic
    fun executeProjectChangeAction(project: Project, action: () -> Unit) = action()

    @JvmStatic
    fun getManager(systemId: ProjectSystemId): ExternalSystemManager<*, *, *, *, *>? =
        PluginXml.instances<ExternalSystemManager<*, *, *, *, *>>("com.intellij.externalSystemManager").firstOrNull { it.getSystemId() == systemId }

    /** The settings of [systemId] in [project], from its manager's settings provider. */
    @JvmStatic
    fun getSettings(project: Project, systemId: ProjectSystemId): AbstractExternalSystemSettings<*, *, *> =
        getManager(systemId)?.settingsProvider?.`fun`(project) as? AbstractExternalSystemSettings<*, *, *>
            ?: error("no $systemId manager is registered")

    @JvmStatic
    fun getManagers(): List<ExternalSystemManager<*, *, *, *, *>> = PluginXml.instances("com.intellij.externalSystemManager")
}
