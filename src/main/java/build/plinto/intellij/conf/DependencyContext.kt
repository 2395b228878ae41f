package build.plinto.intellij.conf

import com.intellij.psi.PsiElement

/** Where in a `plinto.conf` dependency block a completion position sits. */
class DependencyContext(
    /** `dependencies`, `build-dependencies`, `test-dependencies`, `dependency-resolution`. */
    val block: String,
    /** The dependency id being valued, or null if completing a key. */
    val key: String?,
    /** Dependency ids the enclosing block already declares. */
    val declared: Set<String>,
) {
    companion object {
        private val BLOCKS = setOf(
            "dependencies",
            "build-dependencies",
            "test-dependencies",
            "dependency-resolution",
        )
        private val SEPARATORS = setOf(ConfTokenTypes.EQUALS, ConfTokenTypes.COLON)

        /** The context at [token] (a key or value token), or null when the position is elsewhere. */
        fun at(token: PsiElement): DependencyContext? {
            val key = if (token.node.elementType == ConfTokenTypes.VALUE) {
                // A value token counts only when it directly follows `=` or `:` after a key,
                // skipping whitespace and comments; otherwise there is no context.
                val separator = previous(token)?.takeIf { it.node.elementType in SEPARATORS } ?: return null
                val id = previous(separator)?.takeIf { it.node.elementType == ConfTokenTypes.KEY } ?: return null
                keyText(id)
            } else {
                null
            }
            val open = opening(token) ?: return null
            val block = blockName(open) ?: return null
            if (block !in BLOCKS) return null
            // reject blocks nested inside a `{` that is preceded by other tokens
            val outer = opening(open)
            // Only top-level blocks count: if the enclosing `{` is itself preceded by a token, the
            // block is nested and gets no context.
            if (outer != null && previous(outer) != null) return null
            return DependencyContext(block, key, declared(open, token))
        }

        /** The `{` opening the innermost object/block containing [token]. */
        private fun opening(token: PsiElement): PsiElement? {
            var depth = 0
            // The walk goes over earlier siblings only; it never climbs to parent elements.
            var cursor = token.prevSibling
            while (cursor != null) {
                when (cursor.node.elementType) {
                    // Walking backwards, every closer raises the depth and its matching opener
                    // lowers it; only an unmatched opener counts.
                    ConfTokenTypes.RBRACE, ConfTokenTypes.RBRACKET -> depth++
                    ConfTokenTypes.LBRACE -> {
                        if (depth == 0) return cursor
                        depth--
                    }
                    ConfTokenTypes.LBRACKET -> {
                        // An unmatched `[` means the token sits in a list, which is not a
                        // dependency position.
                        if (depth == 0) return null // inside a list
                        depth--
                    }
                }
                cursor = cursor.prevSibling
            }
            return null
        }

        /** The block name for the `{` at [open]: the key before its separator, if any. */
        private fun blockName(open: PsiElement): String? {
            val separator = previous(open)?.takeIf { it.node.elementType in SEPARATORS } ?: return null
            val id = previous(separator)?.takeIf { it.node.elementType == ConfTokenTypes.KEY } ?: return null
            return keyText(id)
        }

        /** Keys already declared directly in the block opened at [open]. */
        private fun declared(open: PsiElement, except: PsiElement): Set<String> {
            val keys = mutableSetOf<String>()
            var depth = 0
            var cursor = open.nextSibling
            while (cursor != null) {
                when (cursor.node.elementType) {
                    ConfTokenTypes.LBRACE, ConfTokenTypes.LBRACKET -> depth++
                    ConfTokenTypes.RBRACE, ConfTokenTypes.RBRACKET -> {
                        // An unmatched closer ends the block being scanned.
                        if (depth == 0) break
                        depth--
                    }
                    // Only keys at depth zero count, so keys inside nested values are ignored; the
                    // token being completed is excluded, so a partly typed key does not hide
                    // itself.
                    ConfTokenTypes.KEY -> if (depth == 0 && cursor != except) keys += keyText(cursor)
                }
                cursor = cursor.nextSibling
            }
            return keys
        }

        private fun previous(token: PsiElement): PsiElement? {
            var cursor = token.prevSibling
            // Whitespace and comments are skipped, so a separator may sit on another line or after
            // a comment.
            while (cursor != null && cursor.node.elementType in setOf(ConfTokenTypes.WHITE_SPACE, ConfTokenTypes.COMMENT)) {
                cursor = cursor.prevSibling
            }
            return cursor
        }

        /**
         * Quoted keys and bare keys compare the same after this.
         */
        private fun keyText(key: PsiElement): String = key.text.removeSurrounding("\"")
    }
}
