// Stand-in for the IntelliJ Platform: PsiFileBase (the tree built through the language's registered parser definition) and ASTWrapperPsiElement.
package com.intellij.extapi.psi

import com.intellij.idea.PluginXml
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class ASTWrapperPsiElement(override val node: ASTNode) : PsiElement

abstract class PsiFileBase(private val viewProvider: FileViewProvider, language: Language) : PsiFile {
    /**
     * The tree is parsed once, when the file is constructed, whereas the platform builds a file's
     * tree lazily and reparses it when the text changes.
     */
    override val node: ASTNode = PluginXml.forLanguage<ParserDefinition>("com.intellij.lang.parserDefinition", language.id).first()
        .let { it.createParser(project).parse(it.getFileNodeType(), PsiBuilder(it.createLexer(project), viewProvider.text)) }
    override val name get() = viewProvider.virtualFile.name
    override val virtualFile get() = viewProvider.virtualFile
    override val project get() = viewProvider.project
}
