/*
 * Wires the conf language into the IDE's parsing pipeline: ConfLexer tokenizes the text,
 * FlatParser puts every token under one FILE root, and the result is wrapped in a ConfFile. The
 * comment and string token sets come from ConfTokenTypes.
 */
package build.plinto.intellij.conf

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

/**
 * Plain tree: the entire file is one node holding the token stream,
 * with no grammar applied.
 */
class ConfParserDefinition : ParserDefinition {

    override fun createLexer(project: Project?): Lexer = ConfLexer()

    override fun createParser(project: Project?): PsiParser = FlatParser

    override fun getFileNodeType(): IFileElementType = FILE

    override fun getCommentTokens(): TokenSet = ConfTokenTypes.COMMENTS

    override fun getStringLiteralElements(): TokenSet = ConfTokenTypes.STRINGS

    override fun createElement(node: ASTNode): PsiElement = ASTWrapperPsiElement(node)

    override fun createFile(viewProvider: FileViewProvider): PsiFile = ConfFile(viewProvider)

    private object FlatParser : PsiParser {
        override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
            // The marker is opened before the first token and closed after eof, so the root node
            // spans every token and no text is left outside the tree.
            val file = builder.mark()
            while (!builder.eof()) builder.advanceLexer()
            file.done(root)
            return builder.treeBuilt
        }
    }

    companion object {
        /**
         * This single root type is returned by getFileNodeType and reaches FlatParser as root.
         */
        val FILE = IFileElementType(ConfLanguage)
    }
}
