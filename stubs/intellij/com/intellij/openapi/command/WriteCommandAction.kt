// Stand-in for the IntelliJ Platform: write commands, which just run.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object WriteCommandAction {
    /**
     * Runs the command directly, without the platform's write lock or undo entry.
     */
    @JvmStatic
    fun runWriteCommandAction(project: Project?, name: String?, groupId: String?, command: Runnable, vararg files: Any) = command.run()
}
