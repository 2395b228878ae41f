// Stand-in for the IntelliJ Platform: the options of opening a project.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

class OpenProjectTask {
    var forceOpenInNewFrame = false
    var projectToClose: Project? = null
}

fun OpenProjectTask(build: OpenProjectTask.() -> Unit) = OpenProjectTask().apply(build)
