// Stand-in for the IntelliJ Platform: the clipboard, which keeps what was copied and prints it.
package com.intellij.openapi.ide

import com.intellij.idea.Ide
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class CopyPasteManager {
    var contents: Transferable? = null
        private set

    fun setContents(content: Transferable) {
        contents = content
        // Also prints the copied text, which the platform's clipboard does not.
        Ide.print("[copied] ${content.getTransferData(DataFlavor.stringFlavor)}")
    }

    companion object {
        private val instance = CopyPasteManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
