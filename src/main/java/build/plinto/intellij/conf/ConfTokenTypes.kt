/*
 * Central registry of the token types that the lexer emits and that the highlighter and parser
 * definition consume.
 */
package build.plinto.intellij.conf

import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

/**
 * Token types produced by [ConfLexer]. Both punctuation spellings
 * (`=` and `:`) are kept as separate types.
 */
object ConfTokenTypes {
    val KEY = ConfTokenType("KEY")
    val VALUE = ConfTokenType("VALUE")
    val STRING = ConfTokenType("STRING")
    val COMMENT = ConfTokenType("COMMENT")

    val EQUALS = ConfTokenType("=")
    val COLON = ConfTokenType(":")
    val COMMA = ConfTokenType(",")

    val LBRACE = ConfTokenType("{")
    val RBRACE = ConfTokenType("}")
    val LBRACKET = ConfTokenType("[")
    val RBRACKET = ConfTokenType("]")

    /**
     * Whitespace and bad characters reuse the platform's shared types instead of conf-specific
     * ones, so the IDE's generic handling applies to them.
     */
    val WHITE_SPACE: IElementType = TokenType.WHITE_SPACE
    val BAD_CHARACTER: IElementType = TokenType.BAD_CHARACTER

    val COMMENTS: TokenSet = TokenSet.create(COMMENT)
    val STRINGS: TokenSet = TokenSet.create(STRING)
}
