/*
 * Reports the first error in a plinto config file as one inline error annotation.
 * collectInformation snapshots the file's text and name. doAnnotate parses that text and, for
 * plinto.conf or plinto-workspace.conf, also builds the project or workspace config; it turns a
 * thrown ConfException into a Problem with character offsets. apply annotates that range, or does
 * nothing on null. Files with other names are only parsed.
 */
package build.plinto.intellij.conf

import build.plinto.config.Conf
import build.plinto.config.ConfException
import build.plinto.config.ProjectConfig
import build.plinto.config.WorkspaceConfig

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFile

import java.nio.file.Path

/**
 * Surfaces config problems inline. The range is not the reported position verbatim but
 * the token the error is about: the one under the position, or else the last
 * non-whitespace character before it.
 */
internal class ConfAnnotator : ExternalAnnotator<ConfAnnotator.Source, ConfAnnotator.Problem>() {

    class Source(val text: String, val fileName: String)

    class Problem(val message: String, val start: Int, val end: Int)

    override fun collectInformation(file: PsiFile) = Source(file.text, file.name)

    override fun doAnnotate(source: Source): Problem? =
        try {
            val root = Conf.parse(source.text)
            /**
             * The built configs are discarded; these calls run only for the ConfException they may
             * throw.
             */
            when (source.fileName) {
                "plinto.conf" -> ProjectConfig.from(root)
                "plinto-workspace.conf" -> WorkspaceConfig.from(Path.of(""), root)
            }
            null
        } catch (e: ConfException) {
            problem(source.text, e)
        }

    override fun apply(file: PsiFile, problem: Problem?, holder: AnnotationHolder) {
        problem ?: return
        val length = file.textLength
        // Offsets come from the snapshot text, so each one is capped at the current file length.
        holder.newAnnotation(HighlightSeverity.ERROR, problem.message)
            .range(TextRange(problem.start.coerceAtMost(length), problem.end.coerceAtMost(length)))
            .create()

    }

    companion object {
        fun problem(text: String, e: ConfException): Problem {
            // The exception's line and column are 1-based, but the offset helper takes 0-based
            // ones.
            val start = StringUtil.lineColToOffset(text, e.position.line - 1, e.position.column - 1)
            // On a token, the range runs up to whitespace, one of `, { } [ ] =`, or a key colon.
            // For `a = foo, b` with the position on `f`, it covers `foo`.
            return if (start in text.indices && !text[start].isWhitespace()) {
                var end = start + 1
                while (end < text.length &&
                    !text[end].isWhitespace() &&
                    text[end] !in ",{}[]=" &&
                    !isKeyColon(text, end)
                ) {
                    end++
                }
                Problem(e.reason, start, end)
            } else {
                val from = if (start in 0..text.length) start else text.length
                // Backs up to the last non-whitespace character before the position. Empty or
                // all-whitespace text gets a zero-width range at 0.
                val last = (from - 1 downTo 0).firstOrNull { !text[it].isWhitespace() }
                if (last == null) {
                    Problem(e.reason, 0, 0)
                } else {
                    Problem(e.reason, last, last + 1)
                }
            }
        }

        /** A colon that ends a key rather than being part of a value. */
        private fun isKeyColon(text: String, i: Int): Boolean {
            if (text[i] != ':') return false
            if (i + 1 == text.length) return true
            val next = text[i + 1]
            return next.isWhitespace() || next == '{' || next == '['
        }
    }
}
