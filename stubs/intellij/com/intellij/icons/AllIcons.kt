// Stand-in for the IntelliJ Platform: the platform's icons, blank.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
    object Nodes {
        val Module: Icon = Blank
        val PpLib: Icon = Blank
    }

    /**
     * Paints nothing; IntelliJ's icons draw.
     */
    private object Blank : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
    }
}
