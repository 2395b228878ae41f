/*
 * Forwards every change in the editor document it listens to into the picker's groupTyped.
 */
package build.plinto.intellij.wizard

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

class GroupFieldListener(
    private val picker: WorkspacePicker,
) : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        picker.groupTyped()
    }
}
