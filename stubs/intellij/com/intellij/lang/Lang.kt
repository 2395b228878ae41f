// Stand-in for the IntelliJ Platform: languages, AST nodes, parser definitions, PsiBuilder and brace matching.
package com.intellij.lang

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

open class Language(val id: String)

/** A node of the tree: a token leaf, or a node over [children]. */
class ASTNode(val elementType: IElementType, val textRange: TextRange, val text: String, val children: List<ASTNode> = emptyList()) {
    private var treeParent: ASTNode? = null
    private var index = 0
    val treePrev: ASTNode? get() = sibling(-1)
    val treeNext: ASTNode? get() = sibling(1)
    val psi: PsiElement by lazy { ASTWrapperPsiElement(this) }

    init {
        children.forEachIndexed { i, child ->
            child.treeParent = this
            child.index = i
        }
    }

    private fun sibling(step: Int): ASTNode? = treeParent?.children?.getOrNull(index + step)
}

/**
 * structural is dropped here, while IntelliJ's BracePair keeps it and reports it through
 * isStructural.
 */
class BracePair(val leftBraceType: IElementType, val rightBraceType: IElementType, structural: Boolean)

interface PairedBraceMatcher {
    fun getPairs(): Array<BracePair>
    fun isPairedBracesAllowedBeforeType(lbraceType: IElementType, contextType: IElementType?): Boolean
    fun getCodeConstructStart(file: PsiFile?, openingBraceOffset: Int): Int
}

interface ParserDefinition {
    fun createLexer(project: Project?): Lexer
    fun createParser(project: Project?): PsiParser
    fun getFileNodeType(): IFileElementType
    fun getCommentTokens(): TokenSet
    fun getStringLiteralElements(): TokenSet
    fun createElement(node: ASTNode): PsiElement
    fun createFile(viewProvider: FileViewProvider): PsiFile
}

fun interface PsiParser {
    fun parse(root: IElementType, builder: PsiBuilder): ASTNode
}

/** Every token of [text], whitespace and comments included, is a leaf; a marker's done makes a node over the leaves since it. */
class PsiBuilder(lexer: Lexer, private val text: CharSequence) {
    private val tokens = buildList {
        lexer.start(text, 0, text.length, 0)
        while (true) {
            val type = lexer.getTokenType() ?: break
            add(ASTNode(type, TextRange(lexer.getTokenStart(), lexer.getTokenEnd()), text.substring(lexer.getTokenStart(), lexer.getTokenEnd())))
            lexer.advance()
        }
    }
    private var current = 0
    private var built: ASTNode? = null

    val treeBuilt: ASTNode get() = built!!

    fun eof(): Boolean = current == tokens.size

    fun advanceLexer() {
        current++
    }

    fun mark() = Marker(current)

    inner class Marker(private val start: Int) {
        fun done(type: IElementType) {
            val children = tokens.subList(start, current).toList()
            val range = TextRange(children.firstOrNull()?.textRange?.startOffset ?: 0, children.lastOrNull()?.textRange?.endOffset ?: 0)
            // Unlike IntelliJ, markers do not nest. Each done builds a flat node over the raw
            // tokens since mark and replaces the earlier result, so only the last done reaches
            // treeBuilt.
            built = ASTNode(type, range, text.substring(range.startOffset, range.endOffset), children)
        }
    }
}
