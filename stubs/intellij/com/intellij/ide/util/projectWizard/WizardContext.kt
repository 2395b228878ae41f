// Stand-in for the IntelliJ Platform: the new-project wizard's context and the settings step of the directory flow.
package com.intellij.ide.util.projectWizard

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.nio.file.Path
import javax.swing.JComponent

/** [projectDirectory]: the folder the wizard starts with. */
class WizardContext(val project: Project?, val disposable: Disposable, val projectDirectory: Path)

interface SettingsStep {
    fun addSettingsComponent(component: JComponent)
}
