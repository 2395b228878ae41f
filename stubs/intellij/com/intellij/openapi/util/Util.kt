// Stand-in for the IntelliJ Platform: Disposer, Key, Pair, IconLoader and SystemInfo.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) = synchronized(children) {
        children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val owned = synchronized(children) { children.remove(disposable).orEmpty() }
        owned.asReversed().forEach(::dispose)
        disposable.dispose()
    }

    @JvmStatic
    fun newDisposable(): Disposable = Disposable {}
}

open class Key<T>(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T> create(name: String) = Key<T>(name)
    }
}

/**
 * No equals or hashCode, unlike the platform's Pair, which compares its values.
 */
class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
    companion object {
        @JvmStatic
        fun <A, B> create(first: A, second: B) = Pair(first, second)
    }
}

object IconLoader {
    private val BLANK = object : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
    }

    /**
     * Always one blank 16×16 icon, whatever the path; the platform loads the image.
     */
    @JvmStatic
    fun getIcon(path: String, owner: Class<*>): Icon = BLANK
}

object SystemInfo {
    @JvmField
    val isWindows = System.getProperty("os.name").startsWith("Windows")
}
