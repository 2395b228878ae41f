// Stand-in for the IntelliJ Platform: combo box, location field and validation info (com.intellij.openapi.ui).
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.JComboBox
import javax.swing.JPanel

class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model)

class TextFieldWithBrowseButton : JPanel()

class ValidationInfo(val message: String)
