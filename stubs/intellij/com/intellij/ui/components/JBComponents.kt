// Stand-in for the IntelliJ Platform: the JB Swing components (label, scroll pane, text field).
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTextField

class JBLabel : JLabel()

class JBScrollPane(view: Component) : JScrollPane(view)

class JBTextField : JTextField() {
    val emptyText = StatusText()
}
