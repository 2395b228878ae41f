// Stand-in for the IntelliJ Platform: element types and token sets.
package com.intellij.psi.tree

import com.intellij.lang.Language

open class IElementType(private val debugName: String, language: Language?) {
    override fun toString() = debugName
}

class IFileElementType(language: Language?) : IElementType("FILE", language)

/** Nothing here reads a set's members. */
class TokenSet private constructor() {
    companion object {
        /**
         * The types are dropped here, while the platform's token set keeps them for lookups.
         */
        fun create(vararg types: IElementType) = TokenSet()
    }
}
