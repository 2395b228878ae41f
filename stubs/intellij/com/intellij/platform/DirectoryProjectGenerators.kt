// Stand-in for the IntelliJ Platform: directory project generators and their settings peer.
package com.intellij.platform

import com.intellij.facet.ui.ValidationResult
import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon
import javax.swing.JComponent

abstract class DirectoryProjectGeneratorBase<T> {
    abstract fun getName(): String
    abstract fun getDescription(): String
    abstract fun getLogo(): Icon
    abstract fun createPeer(): ProjectGeneratorPeer<T>
    abstract fun validate(baseDirPath: String): ValidationResult
    abstract fun generateProject(project: Project, baseDir: VirtualFile, settings: T, module: Module)
}

interface ProjectGeneratorPeer<T> {
    fun getComponent(myLocationField: TextFieldWithBrowseButton, checkValid: Runnable): JComponent
    fun getComponent(): JComponent
    fun buildUI(settingsStep: SettingsStep)
    fun getSettings(): T
    fun validate(): ValidationInfo?
    fun isBackgroundJobRunning(): Boolean
    fun addSettingsListener(listener: SettingsListener)

    fun interface SettingsListener {
        fun stateChanged(validSettings: Boolean)
    }
}
