// Stand-in for the IntelliJ Platform: post-startup activities and the startup manager.
package com.intellij.openapi.startup

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}

class StartupManager(private val project: Project) {
    private val pending = mutableListOf<Runnable>()
    private var opened = false

    /** Runs [task] once the project has opened and its post-startup activities have run. */
    fun runAfterOpened(task: Runnable) {
        if (synchronized(pending) { if (!opened) pending += task; opened }) task.run()
    }

    /** Called by the launcher after the post-startup activities. */
    fun opened() = synchronized(pending) { opened = true; pending.toList().also { pending.clear() } }.forEach(Runnable::run)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): StartupManager = project.service()
    }
}
