/*
 * Re-runs the picker's showPackages after each text change in the Swing document it listens to.
 */
package build.plinto.intellij.wizard

import com.intellij.ui.DocumentAdapter
import javax.swing.event.DocumentEvent

class PackageFilterListener(
    private val picker: WorkspacePicker,
) : DocumentAdapter() {
    override fun textChanged(e: DocumentEvent) {
        picker.showPackages()
    }
}
