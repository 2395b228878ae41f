/*
 * Offers completions for dependency blocks in `plinto.conf`. `fillCompletionVariants` accepts only
 * key and value tokens, resolves a `DependencyContext` and the file's `Catalog`, then sends the
 * work to `keys` or `versions` with a prefix matcher cut at the caret. Picking a key runs
 * `KeyInsertHandler`, which adds `" = "` and reopens the popup, so version completion follows the
 * key.
 */
package build.plinto.intellij.conf

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons

/**
 * Completion inside `plinto.conf` dependency blocks (including `dependency-resolution`):
 *  - keys: the group's packages (with their shown versions) and the workspace's projects
 *  - values: version choices for the package ([VersionChoices]); for workspace projects
 *    only the project's version is offered.
 *
 * Everything is derived from the shared [DependencyCatalog].
 */
class DependencyCompletion : CompletionContributor() {
    override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        if (parameters.originalFile.name != "plinto.conf") return
        val token = parameters.position
        if (token.node.elementType != ConfTokenTypes.KEY && token.node.elementType != ConfTokenTypes.VALUE) {
            return
        }
        val context = DependencyContext.at(token) ?: return
        val file = parameters.originalFile.virtualFile ?: return
        val catalog = DependencyCatalog.getInstance(parameters.originalFile.project).catalog(file) ?: return
        // Completion still goes on while loading; the advertisement only tells the user to try
        // again.
        if (catalog.loading) {
            result.addLookupAdvertisement(
                "Fetching version group ${catalog.group} from the repository; complete again in a moment",
            )
        }

        val text = token.text
        // Caret offset inside the token, clamped to its length so the substring stays in range: a
        // token at 100 with the caret at 104 gives 4.
        val local = (parameters.offset - token.textRange.startOffset).coerceIn(0, token.textLength)
        // Only the text before the caret filters the items, so text after the caret does not hide
        // matches.
        val afterPrefix = result.withPrefixMatcher(text.substring(0, local))
        when (context.key) {
            // A null key means the caret is on a key, so ids are offered; otherwise versions for
            // that key.
            null -> keys(catalog, context, afterPrefix)
            else -> versions(catalog, context, afterPrefix)
        }
    }

    private fun keys(catalog: Catalog, context: DependencyContext, result: CompletionResultSet) {
        val resolution = context.block == "dependency-resolution"
        for ((id, version) in catalog.projects) {
            // Already declared ids are skipped, and `dependency-resolution` blocks never offer
            // workspace projects.
            if (id in context.declared || resolution) continue
            result.addElement(
                LookupElementBuilder.create(id)
                    .withIcon(AllIcons.Nodes.Module)
                    .withTypeText("workspace project $version")
                    .withInsertHandler(KeyInsertHandler),
            )
        }
        for ((id, versions) in catalog.packages) {
            if (id in context.declared) continue
            // outside resolution blocks a workspace project hides a same-named package
            if (id in catalog.projects && !resolution) continue
            result.addElement(
                LookupElementBuilder.create(id)
                    .withIcon(AllIcons.Nodes.PpLib)
                    .withTypeText(versions.map(VersionChoices::shown).distinct().joinToString())
                    .withTailText("  ${catalog.group}", true)
                    .withInsertHandler(KeyInsertHandler),
            )
        }
    }

    private fun versions(catalog: Catalog, context: DependencyContext, result: CompletionResultSet) {
        // Safe to assert: this branch is reached only when the context has a key.
        val key = context.key!!
        // In `dependency-resolution` this is null, so the key falls back to the package's version
        // choices.
        val project = catalog.projects[key].takeIf { context.block != "dependency-resolution" }
        val choices =
            if (project != null) {
                listOf(project to "workspace project")
            } else {
                // An unknown key passes an empty list, and a present release becomes an arrow hint
                // beside the configured version.
                VersionChoices.of(catalog.packages[key] ?: emptyList()).map { (configured, release) ->
                    configured to release?.let { "\u2192 $it" }
                }
            }
        choices.forEachIndexed { index, (version, hint) ->
            val element = LookupElementBuilder.create(version).withTypeText(hint)
            // Priorities fall with the index (3, 2, 1 for three choices), so the list order is
            // kept at the top.
            result.addElement(PrioritizedLookupElement.withPriority(element, (choices.size - index).toDouble()))
        }
    }

    /** Appends `" = "` after a completed dependency key and reopens the popup for the version. */
    private object KeyInsertHandler : InsertHandler<LookupElement> {
        override fun handleInsert(context: InsertionContext, item: LookupElement) {
            val document = context.document
            val tail = context.tailOffset
            val rest = document.charsSequence.subSequence(tail, document.textLength)
                .takeWhile { it != '\n' }.trimStart()
            // Only the rest of the current line, with leading spaces trimmed, is checked, so an
            // existing separator is not added twice.
            if (rest.startsWith("=") || rest.startsWith(":")) return
            document.insertString(tail, " = ")
            // The caret moves past the three inserted characters.
            context.editor.caretModel.moveToOffset(tail + 3)
            // The document is committed before scheduling, so the new popup sees the inserted
            // separator.
            context.commitDocument()
            AutoPopupController.getInstance(context.project).scheduleAutoPopup(context.editor)
        }
    }
}
