// Stand-in for the IntelliJ Platform: file types and syntax highlighters.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType
import javax.swing.Icon

interface FileType {
    fun getName(): String
    fun getDescription(): String
    fun getDefaultExtension(): String
    fun getIcon(): Icon?
}

/**
 * The language is dropped, and this stub has no getLanguage, which the platform's LanguageFileType
 * provides.
 */
abstract class LanguageFileType(language: Language) : FileType

interface SyntaxHighlighter {
    fun getHighlightingLexer(): Lexer
    fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey>
}

abstract class SyntaxHighlighterBase : SyntaxHighlighter {
    companion object {
        fun pack(key: TextAttributesKey?): Array<TextAttributesKey> = listOfNotNull(key).toTypedArray()
    }
}

abstract class SyntaxHighlighterFactory {
    abstract fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter
}
