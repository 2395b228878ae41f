// Stand-in for the IntelliJ Platform: external annotators and the annotation holder.
package com.intellij.lang.annotation

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<I, R> {
    open fun collectInformation(file: PsiFile): I? = null
    open fun doAnnotate(collectedInfo: I): R? = null
    open fun apply(file: PsiFile, annotationResult: R?, holder: AnnotationHolder) {}
}

class HighlightSeverity(val name: String) {
    override fun toString() = name

    /**
     * Only ERROR exists here; IntelliJ also defines WARNING, INFORMATION and other ranked levels.
     */
    companion object {
        val ERROR = HighlightSeverity("ERROR")
    }
}

class Annotation(val severity: HighlightSeverity, val message: String, val range: TextRange)

/** Keeps the annotations created through it. */
class AnnotationHolder {
    val annotations = mutableListOf<Annotation>()

    fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(severity, message)

    inner class AnnotationBuilder(private val severity: HighlightSeverity, private val message: String) {
        private var range = TextRange(0, 0)

        fun range(range: TextRange) = apply { this.range = range }

        fun create() {
            annotations += Annotation(severity, message, range)
        }
    }
}
