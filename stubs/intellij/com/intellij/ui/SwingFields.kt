// Stand-in for the IntelliJ Platform: Swing-backed text fields, the check box list and colour helpers of com.intellij.ui.
package com.intellij.ui

import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent

abstract class DocumentAdapter : javax.swing.event.DocumentListener {
    abstract fun textChanged(e: DocumentEvent)
    override fun insertUpdate(e: DocumentEvent) = textChanged(e)
    override fun removeUpdate(e: DocumentEvent) = textChanged(e)
    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}

object ColorUtil {
    fun toHtmlColor(c: Color): String = "#%02x%02x%02x".format(c.red, c.green, c.blue)
}

/**
 * historyEnabled is ignored here, while the platform's SearchTextField keeps a history of searches
 * when it is true.
 */
class SearchTextField(historyEnabled: Boolean) : JPanel(BorderLayout()) {
    val textEditor = JBTextField().also { add(it) }
    val text: String get() = textEditor.text
    fun addDocumentListener(listener: javax.swing.event.DocumentListener) = textEditor.document.addDocumentListener(listener)
}

abstract class TextFieldWithAutoCompletionListProvider<T>(private var items: Collection<T>) {
    fun setItems(items: Collection<T>?) { this.items = items.orEmpty() }
    abstract fun getLookupString(item: T): String
    abstract fun getPrefix(text: String, offset: Int): String
    abstract fun createPrefixMatcher(prefix: String): PrefixMatcher
    abstract fun acceptChar(c: Char): CharFilter.Result
    abstract fun compare(item1: T, item2: T): Int
}

// A plain text field: each change of its text tells the editor-style document listeners.
class TextFieldWithAutoCompletion<T>(
    project: Project?, provider: TextFieldWithAutoCompletionListProvider<T>, showCompletionHint: Boolean, text: String,
) : JTextField(text) {
    /**
     * The text becomes a tooltip here, whereas the platform shows a placeholder inside the empty
     * field.
     */
    fun setPlaceholder(text: String) { toolTipText = text }
    /**
     * This field is a plain JTextField: the provider and the completion hint are ignored, so it
     * offers no completion, unlike the platform's editor-based field.
     */
    fun addDocumentListener(listener: DocumentListener) = document.addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) = listener.documentChanged(com.intellij.openapi.editor.event.DocumentEvent(this@TextFieldWithAutoCompletion))
    })
}

fun interface CheckBoxListListener {
    fun checkBoxSelectionChanged(index: Int, value: Boolean)
}

// A JList of check boxes; a click on a row flips its box and tells the listener.
class CheckBoxList<T> : JList<JCheckBox>(DefaultListModel()) {
    private val boxes get() = model as DefaultListModel<JCheckBox>
    private val items = mutableListOf<T>()
    private var listener: CheckBoxListListener? = null

    init {
        setCellRenderer { _, box, _, _, _ -> box }
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) { locationToIndex(e.point).takeIf { it >= 0 }?.let(::toggle) }
        })
    }

    fun addItem(item: T, text: String, selected: Boolean) { items += item; boxes.addElement(JCheckBox(text, selected).apply { isOpaque = false }) }
    fun clear() { items.clear(); boxes.clear() }
    fun getItemAt(index: Int): T? = items.getOrNull(index)
    fun setCheckBoxListListener(listener: CheckBoxListListener) { this.listener = listener }

    /** What a user's click on the box at [index] does. */
    fun toggle(index: Int) {
        val box = boxes[index].apply { isSelected = !isSelected }
        repaint()
        listener?.checkBoxSelectionChanged(index, box.isSelected)
    }
}
