// Stand-in for the IntelliJ Platform: lookup elements and the lookup's char filter results.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import javax.swing.Icon

abstract class LookupElement {
    abstract val lookupString: String

    open fun handleInsert(context: InsertionContext) {}
}

class LookupElementBuilder private constructor(override val lookupString: String) : LookupElement() {
    var typeText: String? = null
        private set
    var tailText: String? = null
        private set
    private var insertHandler: InsertHandler<LookupElement>? = null

    /** The launcher shows no icons. */
    fun withIcon(icon: Icon?) = this

    /**
     * These with-methods change this builder and return it, whereas IntelliJ's
     * LookupElementBuilder is immutable and returns a new copy; grayed is also dropped here.
     */
    fun withTypeText(typeText: String?) = apply { this.typeText = typeText }

    fun withTailText(tailText: String?, grayed: Boolean) = apply { this.tailText = tailText }

    fun withInsertHandler(insertHandler: InsertHandler<LookupElement>) = apply { this.insertHandler = insertHandler }

    override fun handleInsert(context: InsertionContext) {
        insertHandler?.handleInsert(context, this)
    }

    companion object {
        fun create(lookupString: String) = LookupElementBuilder(lookupString)
    }
}

abstract class CharFilter {
    enum class Result { ADD_TO_PREFIX, HIDE_LOOKUP }
}
