// Stand-in for the IntelliJ Platform: extension points, read from plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.idea.PluginXml

class ExtensionPointName<T>(val name: String) {
    val extensionList: List<T> get() = PluginXml.instances(name)

    companion object {
        @JvmStatic
        fun <T> create(name: String) = ExtensionPointName<T>(name)
    }
}
