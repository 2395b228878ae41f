// Stand-in for the IntelliJ Platform: the Kotlin UI DSL, panel { row { cell(...) } } building a GridBagLayout JPanel.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ValidationInfo
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

interface Align {
    companion object {
        val FILL = object : Align {}
    }
}

interface AlignX : Align {
    object FILL : AlignX
}

class ValidationInfoBuilder {
    fun error(message: String) = ValidationInfo(message)
}

interface Panel {
    fun row(label: String = "", init: Row.() -> Unit): Row
}

/** The panel; [validateAll] runs the cells' validationOnApply checks, as applying the dialog does. */
class DialogPanel : JPanel(GridBagLayout()), Panel {
    internal val checks = mutableListOf<() -> ValidationInfo?>()
    private var rows = 0

    override fun row(label: String, init: Row.() -> Unit): Row {
        val y = rows++
        if (label.isNotEmpty()) add(JLabel(label), constraints(0, y))
        return Row(this, y).apply(init)
    }

    fun validateAll(): List<ValidationInfo> = checks.mapNotNull { it() }

    internal fun constraints(x: Int, y: Int) = GridBagConstraints().apply {
        gridx = x; gridy = y; anchor = GridBagConstraints.NORTHWEST; insets = Insets(4, 6, 4, 6)
    }

    internal fun update(component: JComponent, change: GridBagConstraints.() -> Unit) =
        (layout as GridBagLayout).run { setConstraints(component, getConstraints(component).apply(change)) }
}

class Row(private val panel: DialogPanel, private val y: Int) {
    private val cells = mutableListOf<JComponent>()

    fun <T : JComponent> cell(component: T): Cell<T> {
        panel.add(component, panel.constraints(1 + cells.size, y))
        cells += component
        return Cell(component, panel)
    }

    /**
     * Only cells added before this call get the spare height, while the platform's resizableRow
     * makes the whole row take it.
     */
    fun resizableRow(): Row = apply { cells.forEach { panel.update(it) { weighty = 1.0 } } }
}

class Cell<T : JComponent>(private val component: T, private val panel: DialogPanel) {
    fun align(align: Align): Cell<T> = apply {
        panel.update(component) { weightx = 1.0; fill = if (align is AlignX) GridBagConstraints.HORIZONTAL else GridBagConstraints.BOTH }
    }

    fun validationOnApply(check: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
        panel.checks += { ValidationInfoBuilder().check(component) }
    }
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().apply(init)
