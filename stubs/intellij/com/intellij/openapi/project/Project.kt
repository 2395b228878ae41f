// Stand-in for the IntelliJ Platform: Project, ProjectManager and DumbAware.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer
import kotlinx.coroutines.cancel

class Project(val name: String, val basePath: String?) : Disposable {
    val services = ServiceContainer(this)
    var isDisposed = false
        private set
    val isDefault get() = basePath == null

    fun <T> getService(type: Class<T>): T = services.get(type)

    override fun dispose() {
        isDisposed = true
        services.scope.cancel()
    }

    override fun toString() = name
}

class ProjectManager {
    val defaultProject = Project("Default", null)
    val openProjects = mutableListOf<Project>()

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface DumbAware
