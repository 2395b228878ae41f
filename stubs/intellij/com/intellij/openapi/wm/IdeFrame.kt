// Stand-in for the IntelliJ Platform: the IDE window.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface IdeFrame {
    val project: Project?
}
