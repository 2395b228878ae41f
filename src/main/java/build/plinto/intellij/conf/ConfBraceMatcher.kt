/*
 * Lets the editor match {} and [] pairs in plinto config tokens. Only the brace pair is marked
 * structural. Braces may pair before any token type, and a construct starts at its opening brace.
 */
package build.plinto.intellij.conf

import com.intellij.lang.BracePair
import com.intellij.lang.PairedBraceMatcher
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

class ConfBraceMatcher : PairedBraceMatcher {

    override fun getPairs() = PAIRS

    override fun isPairedBracesAllowedBeforeType(lbraceType: IElementType, contextType: IElementType?): Boolean = true

    override fun getCodeConstructStart(file: PsiFile?, openingBraceOffset: Int): Int = openingBraceOffset

    private companion object {
        val PAIRS = arrayOf(
            BracePair(ConfTokenTypes.LBRACE, ConfTokenTypes.RBRACE, true),
            BracePair(ConfTokenTypes.LBRACKET, ConfTokenTypes.RBRACKET, false),
        )
    }
}
