// Stand-in for the IntelliJ Platform: background progress for coroutines; the title is printed.
package com.intellij.platform.ide.progress

import com.intellij.idea.Ide
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    Ide.print("[progress] $title")
    return coroutineScope(action)
}
