// Stand-in for the IntelliJ Platform: modules and the module manager, in memory.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.CompilerModuleExtension

class Module(val name: String, val project: Project) {
    var isDisposed = false
        internal set
    var systemId: String? = null
    var externalProjectPath: String? = null
    var rootProjectPath: String? = null
    var moduleTypeId = "GENERAL_MODULE"
    val compiler = CompilerModuleExtension()
}

class ModuleManager(private val project: Project) {
    private val all = mutableListOf<Module>()

    val modules: Array<Module> get() = synchronized(all) { all.toTypedArray() }

    fun findModuleByName(name: String) = modules.firstOrNull { it.name == name }

    fun newModule(name: String) = findModuleByName(name) ?: Module(name, project).also { synchronized(all) { all += it } }

    fun disposeModule(module: Module) {
        module.isDisposed = true
        synchronized(all) { all -= module }
    }

    val modifiableModel get() = ModifiableModuleModel(this)

    class ModifiableModuleModel(private val manager: ModuleManager) {
        private val disposed = mutableListOf<Module>()
        fun disposeModule(module: Module) {
            disposed += module
        }
        fun commit() = disposed.forEach(manager::disposeModule)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ModuleManager = project.service()
    }
}
