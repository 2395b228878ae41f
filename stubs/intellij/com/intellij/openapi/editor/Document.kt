// Stand-in for the IntelliJ Platform: documents.
package com.intellij.openapi.editor

interface Document {
    val text: String
    val charsSequence: CharSequence
    val textLength: Int
    val lineCount: Int
    fun setText(text: CharSequence)
    fun insertString(offset: Int, s: CharSequence)
    fun deleteString(startOffset: Int, endOffset: Int)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
}
