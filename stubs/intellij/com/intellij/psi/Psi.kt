// Stand-in for the IntelliJ Platform: PSI elements and files, view providers, the platform's token types.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType

/** Siblings are the neighbouring nodes under the same parent. */
interface PsiElement {
    val node: ASTNode
    val text: String get() = node.text
    val textRange: TextRange get() = node.textRange
    val textLength: Int get() = text.length
    val prevSibling: PsiElement? get() = node.treePrev?.psi
    val nextSibling: PsiElement? get() = node.treeNext?.psi
}

interface PsiFile : PsiElement {
    val name: String
    val virtualFile: VirtualFile?
    val project: Project
    fun getFileType(): FileType
}

/** The [text] of [virtualFile] as the editor holds it. */
class FileViewProvider(val project: Project, val virtualFile: VirtualFile, val text: CharSequence)

object TokenType {
    val WHITE_SPACE = IElementType("WHITE_SPACE", null)
    val BAD_CHARACTER = IElementType("BAD_CHARACTER", null)
}
