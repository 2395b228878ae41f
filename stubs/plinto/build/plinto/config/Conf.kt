// Stand-in for the plinto engine library: the conf parser (Conf, its nodes, ConfException) and ConfEdits.
package build.plinto.config

data class Position(val line: Int, val column: Int)

class ConfException(val reason: String, val position: Position) :
    RuntimeException("$reason at ${position.line}:${position.column}")

/** A parsed node: where it starts, and its text range [start, end). */
sealed class ConfNode(val position: Position, val start: Int, val end: Int)

/** A bare or quoted value; [text] is unquoted. */
class ConfValue(val text: String, position: Position, start: Int, end: Int) : ConfNode(position, start, end)

class ConfList(val items: List<ConfNode>, position: Position, start: Int, end: Int) : ConfNode(position, start, end)

class ConfEntry(val key: String, val keyPosition: Position, val value: ConfNode)

class ConfObject(val entries: Map<String, ConfEntry>, position: Position, start: Int, end: Int) :
    ConfNode(position, start, end) {
    operator fun get(key: String): ConfNode? = entries[key]?.value
}

object Conf {
    /** Parses the text as an object body; the grammar is the one ConfLexer tokenises. */
    fun parse(text: String): ConfObject = Parser(text).document()
}

object ConfEdits {
    /** Replaces the value of top-level [key] in place, or appends `key = value`. */
    fun setValue(text: String, key: String, value: String): String {
        val entry = Conf.parse(text).entries[key]
        if (entry != null) return text.replaceRange(entry.value.start, entry.value.end, value)
        val name = if (key.any { it.isWhitespace() || it in "{}[],\"=:#" }) "\"$key\"" else key
        return text + (if (text.isEmpty() || text.endsWith("\n")) "" else "\n") + "$name = $value\n"
    }
}

private class Parser(private val s: String) {
    private var i = 0
    private val n = s.length
    private val lineStarts = listOf(0) + s.indices.filter { s[it] == '\n' }.map { it + 1 }

    fun document(): ConfObject = ConfObject(body(-1), pos(0), 0, n)

    private fun pos(at: Int): Position {
        val line = lineStarts.binarySearch(at).let { if (it >= 0) it else -it - 2 }
        return Position(line + 1, at - lineStarts[line] + 1)
    }

    private fun fail(reason: String, at: Int): Nothing = throw ConfException(reason, pos(at))

    private fun commentAt(k: Int) = k < n && (s[k] == '#' || s[k] == '/' && k + 1 < n && s[k + 1] == '/')

    /** The token at [at], for error messages. */
    private fun token(at: Int): String {
        var e = at + 1
        while (e < n && !s[e].isWhitespace() && s[e] !in ",{}[]=") e++
        return s.substring(at, e)
    }

    /** Skips blanks, comments and separators; returns true when a line break or comma was passed. */
    private fun separators(): Boolean {
        var passed = false
        while (i < n) {
            when {
                s[i] == '\n' || s[i] == ',' -> { passed = true; i++ }
                s[i].isWhitespace() -> i++
                commentAt(i) -> while (i < n && s[i] != '\n') i++
                else -> break
            }
        }
        return passed
    }

    private fun spaces() { while (i < n && s[i] != '\n' && s[i].isWhitespace()) i++ }

    /** Entries up to the `}` closing the `{` at [open], or to the end of the text when [open] is -1. */
    private fun body(open: Int): Map<String, ConfEntry> {
        val entries = LinkedHashMap<String, ConfEntry>()
        var first = true
        while (true) {
            val separated = separators() || first
            first = false
            if (i >= n) return if (open < 0) entries else fail("unclosed '{'", open)
            val c = s[i]
            if (c == '}' && open >= 0) { i++; return entries }
            if (c in "{}[]=:") fail("unexpected '$c'", i)
            if (!separated) fail("unexpected '${token(i)}'", i)
            val keyAt = i
            val key = if (c == '"') quoted() else {
                while (i < n && !keyEnds(i)) i++
                s.substring(keyAt, i)
            }
            if (key in entries) fail("duplicate key '$key'", keyAt)
            spaces()
            if (i < n && (s[i] == '=' || s[i] == ':')) {
                i++
                spaces()
                if (i >= n || s[i] in "\n,}]" || commentAt(i)) fail("key '$key' has no value", keyAt)
            } else if (i >= n || s[i] != '{') fail("key '$key' has no value", keyAt)
            entries[key] = ConfEntry(key, pos(keyAt), value())
        }
    }

    /** Where a bare key stops: a colon ends it only before whitespace, `{`, `[` or the end. */
    private fun keyEnds(k: Int): Boolean {
        val c = s[k]
        if (c == ':') return k + 1 == n || s[k + 1].isWhitespace() || s[k + 1] == '{' || s[k + 1] == '['
        return c == '=' || c.isWhitespace() || c in "{}[],\""
    }

    private fun value(): ConfNode {
        val start = i
        return when (val c = s[i]) {
            '{' -> { i++; val entries = body(start); ConfObject(entries, pos(start), start, i) }
            '[' -> { i++; val items = items(start); ConfList(items, pos(start), start, i) }
            '"' -> { val text = quoted(); ConfValue(text, pos(start), start, i) }
            '}', ']' -> fail("unexpected '$c'", start)
            else -> {
                while (i < n && s[i] !in "\n\r,]}" && !(s[i].isWhitespace() && commentAt(i + 1))) i++
                while (i > start + 1 && s[i - 1].isWhitespace()) i--
                ConfValue(s.substring(start, i), pos(start), start, i)
            }
        }
    }

    /** Items up to the `]` closing the `[` at [open]. */
    private fun items(open: Int): List<ConfNode> {
        val items = mutableListOf<ConfNode>()
        var first = true
        while (true) {
            val separated = separators() || first
            first = false
            if (i >= n) fail("unclosed '['", open)
            if (s[i] == ']') { i++; return items }
            if (!separated && s[i] != '}') fail("unexpected '${token(i)}'", i)
            items += value()
        }
    }

    /** A quoted string starting at [i]; escapes are `\"`, `\\`, `\n`, `\t`. */
    private fun quoted(): String {
        val start = i++
        val out = StringBuilder()
        while (true) {
            if (i >= n || s[i] == '\n') fail("unterminated string", start)
            val c = s[i++]
            when {
                c == '"' -> return out.toString()
                c == '\\' && i < n && s[i] != '\n' -> out.append(when (val e = s[i++]) { 'n' -> '\n'; 't' -> '\t'; else -> e })
                else -> out.append(c)
            }
        }
    }
}
