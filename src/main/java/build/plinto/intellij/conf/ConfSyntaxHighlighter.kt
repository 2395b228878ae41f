/*
 * Colors conf text by running a fresh ConfLexer and mapping each token type to an editor attribute
 * key through a fixed table. Each key falls back to a default language color, so color schemes
 * without explicit entries still show these tokens.
 */
package build.plinto.intellij.conf

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType

class ConfSyntaxHighlighter : SyntaxHighlighterBase() {

    override fun getHighlightingLexer(): Lexer = ConfLexer()

    /**
     * A type missing from ATTRIBUTES, such as WHITE_SPACE, gives a null lookup, which pack turns
     * into an empty array, so that token stays uncolored.
     */
    override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> =
        pack(ATTRIBUTES[tokenType])

    companion object {
        val KEY = TextAttributesKey.createTextAttributesKey("PLINTO_KEY", DefaultLanguageHighlighterColors.INSTANCE_FIELD)
        val VALUE = TextAttributesKey.createTextAttributesKey("PLINTO_VALUE", DefaultLanguageHighlighterColors.STRING)
        val COMMENT = TextAttributesKey.createTextAttributesKey("PLINTO_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)
        val SEPARATOR = TextAttributesKey.createTextAttributesKey("PLINTO_SEPARATOR", DefaultLanguageHighlighterColors.OPERATION_SIGN)
        val COMMA = TextAttributesKey.createTextAttributesKey("PLINTO_COMMA", DefaultLanguageHighlighterColors.COMMA)
        val BRACES = TextAttributesKey.createTextAttributesKey("PLINTO_BRACES", DefaultLanguageHighlighterColors.BRACES)
        val BRACKETS = TextAttributesKey.createTextAttributesKey("PLINTO_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS)

        // Several types share one key: STRING and VALUE both render as VALUE, = and : both render
        // as SEPARATOR, and the two halves of each brace or bracket pair render alike.
        private val ATTRIBUTES: Map<IElementType, TextAttributesKey> = mapOf(
            ConfTokenTypes.KEY to KEY,
            ConfTokenTypes.VALUE to VALUE,
            ConfTokenTypes.STRING to VALUE,
            ConfTokenTypes.COMMENT to COMMENT,
            ConfTokenTypes.EQUALS to SEPARATOR,
            ConfTokenTypes.COLON to SEPARATOR,
            ConfTokenTypes.COMMA to COMMA,
            ConfTokenTypes.LBRACE to BRACES,
            ConfTokenTypes.RBRACE to BRACES,
            ConfTokenTypes.LBRACKET to BRACKETS,
            ConfTokenTypes.RBRACKET to BRACKETS,
            ConfTokenTypes.BAD_CHARACTER to HighlighterColors.BAD_CHARACTER,
        )
    }
}
