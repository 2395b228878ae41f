/*
 * Hands the IDE a new ConfSyntaxHighlighter on each request; project and file are ignored, so
 * every conf file gets the same coloring.
 */
package build.plinto.intellij.conf

import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ConfSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter = ConfSyntaxHighlighter()
}
