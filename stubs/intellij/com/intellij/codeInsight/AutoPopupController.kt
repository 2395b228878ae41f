// Stand-in for the IntelliJ Platform: AutoPopupController, which records the editor a popup was asked for.
package com.intellij.codeInsight

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class AutoPopupController {
    var scheduled: Editor? = null
        private set

    fun scheduleAutoPopup(editor: Editor) {
        scheduled = editor
    }

    companion object {
        fun getInstance(project: Project): AutoPopupController = project.service()
    }
}
