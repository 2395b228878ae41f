// Stand-in for the IntelliJ Platform: editor document events and listeners.
package com.intellij.openapi.editor.event

import java.util.EventObject

class DocumentEvent(source: Any) : EventObject(source)

interface DocumentListener {
    fun documentChanged(event: DocumentEvent) {}
}
