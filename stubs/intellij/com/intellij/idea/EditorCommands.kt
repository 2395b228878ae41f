// Stand-in for the IntelliJ Platform: the launcher's editor commands (highlight, annotate, complete) and the editor's steps behind them.
package com.intellij.idea

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.PlainPrefixMatcher
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.PairedBraceMatcher
import com.intellij.lang.ParserDefinition
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import java.nio.file.Path
import kotlin.io.path.extension

object EditorCommands {
    /** What the IDE puts at the caret before asking the contributors. */
    private const val DUMMY_IDENTIFIER = "IntellijIdeaRulezzz "

    class Token(val type: IElementType, val range: TextRange, val keys: List<String>)

    /** A lookup the contributors offered, with the prefix it was matched against. */
    class Lookup(val element: LookupElement, val prefix: String)

    class Completion(val lookups: List<Lookup>, val advertisements: List<String>)

    /** `highlight <file>`: each token with its colour keys, then the brace pairs. */
    fun highlight(args: List<String>) = command(args, "highlight <file>", 1) { file ->
        val text = document(file).text
        val tokens = highlights(file)
        for (token in tokens) {
            if (token.type == TokenType.WHITE_SPACE) continue
            val shown = text.substring(token.range.startOffset, token.range.endOffset)
            Ide.print("${position(text, token.range.startOffset)} ${token.type} '$shown' ${token.keys.joinToString().ifEmpty { "-" }}")
        }
        for ((open, close) in braces(file, tokens)) {
            val left = open?.let { "${text[it]} ${position(text, it)}" }
            val right = close?.let { "${text[it]} ${position(text, it)}" }
            Ide.print(if (left != null && right != null) "$left matches $right" else "${left ?: right} unmatched")
        }
    }

    /** `annotate <file>`: the problems the registered external annotator finds. */
    fun annotate(args: List<String>) = command(args, "annotate <file>", 1) { file ->
        val text = document(file).text
        val annotations = annotations(project(), file)
        if (annotations.isEmpty()) Ide.print("no problems")
        for (a in annotations) {
            Ide.print("${a.severity} ${position(text, a.range.startOffset)}-${position(text, a.range.endOffset)} ${a.message}")
        }
    }

    /** `complete <file> <line>:<col> [pick]`: the lookups at the caret; with pick, that lookup inserted. */
    fun complete(args: List<String>) = command(args, "complete <file> <line>:<col> [pick]", 2, 3) { file ->
        val document = document(file)
        val (line, column) = args[1].split(':').mapNotNull(String::toIntOrNull).takeIf { it.size == 2 }
            ?: error("the caret is <line>:<col>, not ${args[1]}")
        require(line in 1..document.lineCount) { "the file has no line $line" }
        val start = document.getLineStartOffset(line - 1)
        require(column in 1..document.getLineEndOffset(line - 1) - start + 1) { "line $line has no column $column" }
        val offset = start + column - 1
        val project = project()
        val completion = completion(project, file, offset)
        val picked = args.getOrNull(2)
        if (picked == null) {
            completion.advertisements.forEach { Ide.print("advertisement: $it") }
            if (completion.lookups.isEmpty()) Ide.print("no lookups")
            for (lookup in completion.lookups) {
                val element = lookup.element
                val shown = ((element as? PrioritizedLookupElement)?.delegate ?: element) as? LookupElementBuilder
                Ide.print("${element.lookupString}${shown?.tailText.orEmpty()}${shown?.typeText?.let { "  ($it)" }.orEmpty()}")
            }
            return@command
        }
        val lookup = completion.lookups.firstOrNull { it.element.lookupString == picked } ?: error("no lookup $picked here")
        val editor = insert(project, file, offset, lookup)
        FileDocumentManager.getInstance().saveDocument(document)
        val changed = document.getLineNumber(offset - lookup.prefix.length)
        Ide.print("line ${changed + 1}: \"${document.text.substring(document.getLineStartOffset(changed), document.getLineEndOffset(changed))}\"")
        Ide.print("popup asked again: ${if (AutoPopupController.getInstance(project).scheduled === editor) "yes" else "no"}")
    }

    /** The tokens of [file] from the registered syntax highlighter's lexer, with their colour key names. */
    fun highlights(file: Path): List<Token> {
        val highlighter = forLanguage<SyntaxHighlighterFactory>("lang.syntaxHighlighterFactory", file)
            .getSyntaxHighlighter(Ide.project, virtualFile(file))
        val lexer = highlighter.getHighlightingLexer()
        val text = document(file).charsSequence
        lexer.start(text, 0, text.length, 0)
        return buildList {
            while (true) {
                val type = lexer.getTokenType() ?: break
                add(Token(type, TextRange(lexer.getTokenStart(), lexer.getTokenEnd()), highlighter.getTokenHighlights(type).map { it.externalName }))
                lexer.advance()
            }
        }
    }

    /** The offsets of each opening brace and the closing one the registered brace matcher pairs it with; null where there is none. */
    private fun braces(file: Path, tokens: List<Token>): List<Pair<Int?, Int?>> {
        val pairs = forLanguage<PairedBraceMatcher>("lang.braceMatcher", file).getPairs()
        val open = ArrayDeque<Token>()
        val found = mutableListOf<Pair<Int?, Int?>>()
        for (token in tokens) {
            if (pairs.any { it.leftBraceType == token.type }) open.addLast(token)
            if (pairs.none { it.rightBraceType == token.type }) continue
            val left = open.lastOrNull()?.takeIf { l -> pairs.any { it.leftBraceType == l.type && it.rightBraceType == token.type } }
            if (left != null) open.removeLast()
            found += left?.range?.startOffset to token.range.startOffset
        }
        open.forEach { found += it.range.startOffset to null }
        return found.sortedBy { it.first ?: it.second }
    }

    /** The registered external annotator's pass over [file]: collectInformation, doAnnotate, apply. */
    fun annotations(project: Project, file: Path): List<Annotation> {
        val psi = psiFile(project, file, document(file).text)
        val annotator = forLanguage<ExternalAnnotator<Any?, Any?>>("externalAnnotator", file)
        val holder = AnnotationHolder()
        annotator.collectInformation(psi)?.let { annotator.apply(psi, annotator.doAnnotate(it), holder) }
        return holder.annotations
    }

    /**
     * Completion at [offset]: the dummy identifier goes at the caret in a copy of the file, and the
     * registered contributors get the copy's leaf there. Lookups come by priority.
     */
    fun completion(project: Project, file: Path, offset: Int): Completion {
        val text = document(file).text
        val original = psiFile(project, file, text)
        val copy = psiFile(project, file, text.substring(0, offset) + DUMMY_IDENTIFIER + text.substring(offset))
        // The position is the file node's direct child that holds the caret, whereas the platform
        // passes the deepest leaf at the offset in the copy.
        val position = copy.node.children.first { offset < it.textRange.endOffset }.psi
        val typed = text.substring(0, offset).takeLastWhile(Char::isJavaIdentifierPart)
        // Lookups are matched by plain prefix against the identifier characters just before the
        // caret, whereas the platform's default matcher is CamelHumpMatcher, which also accepts
        // camel-hump abbreviations.
        val result = CompletionResultSet(PlainPrefixMatcher(typed, true))
        for (contributor in registered<CompletionContributor>("completion.contributor", file)) {
            contributor.fillCompletionVariants(CompletionParameters(position, offset, original), result)
        }
        // Only a PrioritizedLookupElement's priority orders the list, and every other element
        // counts as 0 and keeps its place because the sort is stable, whereas the platform also
        // ranks lookups with its relevance weighers.
        val lookups = result.lookups.sortedByDescending { (element, _) -> (element as? PrioritizedLookupElement)?.priority ?: 0.0 }
        return Completion(lookups.map { (element, matcher: PrefixMatcher) -> Lookup(element, matcher.prefix) }, result.advertisements)
    }

    /** Puts [lookup] in place of its prefix before [offset] and runs its insert handler; returns the editor it ran in. */
    fun insert(project: Project, file: Path, offset: Int, lookup: Lookup): Editor {
        val document = document(file)
        val start = offset - lookup.prefix.length
        document.replaceString(start, offset, lookup.element.lookupString)
        val tail = start + lookup.element.lookupString.length
        val editor = Editor(document)
        editor.caretModel.moveToOffset(tail)
        lookup.element.handleInsert(InsertionContext(document, editor, tail, project))
        return editor
    }

    private fun project() = Ide.project ?: ProjectManager.getInstance().defaultProject

    private fun virtualFile(file: Path): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(file) ?: error("$file doesn't exist")

    private fun document(file: Path): Document = FileDocumentManager.getInstance().getDocument(virtualFile(file)) ?: error("$file is not a file")

    private fun psiFile(project: Project, file: Path, text: String): PsiFile =
        forLanguage<ParserDefinition>("lang.parserDefinition", file).createFile(FileViewProvider(project, virtualFile(file), text))

    /** The language plugin.xml registers for the file's extension. */
    private fun language(file: Path): String =
        PluginXml.extensions("com.intellij.fileType").firstOrNull { file.extension in it.attributes["extensions"].orEmpty().split(';') }
            ?.attributes?.get("language") ?: error("no language is registered for ${file.fileName}")

    /**
     * The language is found from a fileType's extensions attribute alone, whereas the platform
     * also matches a fileType's fileNames and patterns attributes.
     */
    private fun <T> registered(ep: String, file: Path): List<T> = PluginXml.forLanguage("com.intellij.$ep", language(file))

    private fun <T> forLanguage(ep: String, file: Path): T = registered<T>(ep, file).firstOrNull() ?: error("no $ep for ${file.fileName}")

    /** 1-based line:column of [offset]. */
    private fun position(text: CharSequence, offset: Int): String {
        val lineStart = text.lastIndexOf('\n', offset - 1) + 1
        return "${text.substring(0, offset).count { it == '\n' } + 1}:${offset - lineStart + 1}"
    }

    private fun command(args: List<String>, usage: String, min: Int, max: Int = min, run: (Path) -> Unit) {
        if (args.size !in min..max) return Ide.print("error: usage: $usage")
        run(Path.of(args[0]).toAbsolutePath().normalize())
    }
}
