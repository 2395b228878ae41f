// Stand-in for the IntelliJ Platform: an in-memory document.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document

class DocumentImpl(text: CharSequence) : Document {
    private val chars = StringBuilder(text)

    override val text get() = chars.toString()
    override val charsSequence: CharSequence get() = chars
    override val textLength get() = chars.length
    override val lineCount get() = chars.count { it == '\n' } + 1

    override fun setText(text: CharSequence) = replaceString(0, chars.length, text)
    override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
    /**
     * Tells no DocumentListener; IntelliJ's DocumentImpl sends events before and after each
     * change.
     */
    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        chars.replace(startOffset, endOffset, s.toString())
    }

    override fun getLineNumber(offset: Int) = (0 until offset).count { chars[it] == '\n' }
    override fun getLineStartOffset(line: Int) = if (line == 0) 0 else chars.indexOf("\n").let { first ->
        var at = first
        repeat(line - 1) { at = chars.indexOf("\n", at + 1) }
        at + 1
    }
    override fun getLineEndOffset(line: Int) = chars.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) chars.length else it }
}
