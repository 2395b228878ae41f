// Stand-in for the IntelliJ Platform: UI colours and sizes (com.intellij.util.ui).
package com.intellij.util.ui

import java.awt.Color
import java.awt.Dimension

object JBUI {
    fun size(width: Int, height: Int) = Dimension(width, height)
}

object NamedColorUtil {
    /**
     * The colour is fixed here, while the platform's colour follows the current theme.
     */
    fun getErrorForeground(): Color = Color(0xC7, 0x22, 0x2D)
}

object UIUtil {
    fun getContextHelpForeground(): Color = Color(0x81, 0x81, 0x81)
}

// The text a field shows while empty.
class StatusText {
    var text = ""
}
