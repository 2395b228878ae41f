// Stand-in for the IntelliJ Platform: the service container of the application and of each project.
package com.intellij.openapi.components

import com.intellij.idea.PluginXml
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Builds each service once, from the implementation plugin.xml registers for it or the class itself. */
class ServiceContainer(private val project: Project?) {
    /**
     * A class with no serviceInterface entry is built from the class itself; the IntelliJ Platform
     * gives such a class no service unless it is marked as a light service.
     */
    private val services = HashMap<Class<*>, Any>()

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e ->
        System.err.println("error: ${e.message ?: e}")
    })

    fun <T> get(type: Class<T>): T = synchronized(services) {
        @Suppress("UNCHECKED_CAST")
        (services[type] as T?) ?: create(type).also { services[type] = it as Any }
    }

    private fun <T> create(type: Class<T>): T {
        val level = if (project == null) "com.intellij.applicationService" else "com.intellij.projectService"
        val implementation = PluginXml.extensions(level).firstOrNull { it.attributes["serviceInterface"] == type.name }
            ?.let { Class.forName(it.attributes.getValue("serviceImplementation")) } ?: type
        val constructor = implementation.declaredConstructors.maxBy { it.parameterCount }
        constructor.isAccessible = true
        val arguments = constructor.parameterTypes.map {
            when (it) {
                Project::class.java -> project
                CoroutineScope::class.java -> scope
                else -> error("${implementation.name} wants a $it")
            }
        }
        return type.cast(constructor.newInstance(*arguments.toTypedArray()))
    }
}
