// Stand-in for the IntelliJ Platform: colour keys, known by their external name.
package com.intellij.openapi.editor.colors

class TextAttributesKey private constructor(val externalName: String) {
    override fun toString() = externalName

    companion object {
        /**
         * The fallback key is ignored in this stub, unlike the platform.
         */
        fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey? = null) = TextAttributesKey(externalName)
    }
}
