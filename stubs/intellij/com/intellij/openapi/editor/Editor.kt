// Stand-in for the IntelliJ Platform: the editor with its caret, and the default colour keys.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey

class Editor(val document: Document) {
    val caretModel = CaretModel()
}

class CaretModel {
    var offset = 0
        private set

    /**
     * Only stores the offset, telling no caret listeners as the IntelliJ Platform does.
     */
    fun moveToOffset(offset: Int) {
        this.offset = offset
    }
}

object DefaultLanguageHighlighterColors {
    val INSTANCE_FIELD = createTextAttributesKey("DEFAULT_INSTANCE_FIELD")
    val STRING = createTextAttributesKey("DEFAULT_STRING")
    val LINE_COMMENT = createTextAttributesKey("DEFAULT_LINE_COMMENT")
    val OPERATION_SIGN = createTextAttributesKey("DEFAULT_OPERATION_SIGN")
    val COMMA = createTextAttributesKey("DEFAULT_COMMA")
    val BRACES = createTextAttributesKey("DEFAULT_BRACES")
    val BRACKETS = createTextAttributesKey("DEFAULT_BRACKETS")
}

object HighlighterColors {
    val BAD_CHARACTER = createTextAttributesKey("BAD_CHARACTER")
}
