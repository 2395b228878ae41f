// Stand-in for the IntelliJ Platform: lexers.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

abstract class Lexer {
    abstract fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)
    abstract fun getState(): Int
    abstract fun getTokenType(): IElementType?
    abstract fun getTokenStart(): Int
    abstract fun getTokenEnd(): Int
    abstract fun getBufferSequence(): CharSequence
    abstract fun getBufferEnd(): Int
    abstract fun advance()
}

/**
 * Adds nothing here, whereas IntelliJ's LexerBase implements position saving and restoring.
 */
abstract class LexerBase : Lexer()
