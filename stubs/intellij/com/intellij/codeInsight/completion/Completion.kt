// Stand-in for the IntelliJ Platform: completion contributors, parameters, result sets, prefix matchers and insertion.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

abstract class CompletionContributor {
    open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}
}

/** [position]: the leaf at the caret in the copy holding the dummy identifier; [offset]: the caret. */
class CompletionParameters(val position: PsiElement, val offset: Int, val originalFile: PsiFile)

/** Adds what its matcher accepts, with that matcher, to the lookups shared by the sets derived from one another. */
class CompletionResultSet(
    val prefixMatcher: PrefixMatcher,
    val lookups: MutableList<Pair<LookupElement, PrefixMatcher>> = mutableListOf(),
    val advertisements: MutableList<String> = mutableListOf(),
) {
    /**
     * This is always a case-blind starts-with matcher. IntelliJ instead clones the current matcher
     * with the new prefix.
     */
    fun withPrefixMatcher(prefix: String) = CompletionResultSet(PlainPrefixMatcher(prefix, true), lookups, advertisements)

    fun addElement(element: LookupElement) {
        if (prefixMatcher.prefixMatches(element.lookupString)) lookups += element to prefixMatcher
    }

    fun addLookupAdvertisement(text: String) {
        advertisements += text
    }
}

abstract class PrefixMatcher(val prefix: String) {
    abstract fun prefixMatches(name: String): Boolean
}

/** Ignores case; matches a name starting with the prefix, or, unless [prefixMatchesOnly], holding it. */
class PlainPrefixMatcher(prefix: String, private val prefixMatchesOnly: Boolean) : PrefixMatcher(prefix) {
    override fun prefixMatches(name: String) =
        if (prefixMatchesOnly) name.startsWith(prefix, ignoreCase = true) else name.contains(prefix, ignoreCase = true)
}

interface InsertHandler<T : LookupElement> {
    fun handleInsert(context: InsertionContext, item: T)
}

class InsertionContext(val document: Document, val editor: Editor, val tailOffset: Int, val project: Project) {
    /** The PSI is built afresh from the document on each use, so there is nothing to bring up to date. */
    fun commitDocument() {}
}

class PrioritizedLookupElement private constructor(val delegate: LookupElement, val priority: Double) : LookupElement() {
    override val lookupString get() = delegate.lookupString

    override fun handleInsert(context: InsertionContext) = delegate.handleInsert(context)

    companion object {
        fun withPriority(element: LookupElement, priority: Double): LookupElement = PrioritizedLookupElement(element, priority)
    }
}
