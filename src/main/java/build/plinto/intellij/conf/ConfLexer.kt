package build.plinto.intellij.conf

import com.intellij.lexer.LexerBase
import com.intellij.psi.tree.IElementType

/**
 * Token classes, not a grammar, so a file that doesn't parse yet still gets tokens.
 *
 * The state keeps the mode (key expected, after a key, value expected) in its low two
 * bits and, above them, one bit per open container: set for a list, clear for an object,
 * innermost lowest.
 *
 * Inside a list every token is lexed as a value; inside an object values are lexed only
 * after `:` or `=`.
 */
internal class ConfLexer : LexerBase() {

    private var buffer: CharSequence = ""
    private var end = 0
    private var tokenStart = 0
    private var tokenEnd = 0
    private var tokenType: IElementType? = null
    /**
     * The state for the current token; nextState is what the following token starts from, because
     * getState must describe the token already returned.
     */
    private var state = 0
    private var nextState = 0

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        end = endOffset
        tokenEnd = startOffset
        // The initial state is applied by the first advance, the same as the state stored after
        // any earlier token.
        nextState = initialState
        advance()
    }

    override fun getState(): Int = state

    override fun getTokenType(): IElementType? = tokenType

    override fun getTokenStart(): Int = tokenStart

    override fun getTokenEnd(): Int = tokenEnd

    override fun getBufferSequence(): CharSequence = buffer

    override fun getBufferEnd(): Int = end

    override fun advance() {
        tokenStart = tokenEnd
        state = nextState
        if (tokenStart >= end) {
            tokenType = null
            return
        }
        // For example, state 0b110 means one list open, mode KEY.
        lex(state ushr 2, state and MODE_MASK)
    }

    private fun lex(containers: Int, mode: Int) {
        val c = buffer[tokenStart]
        if (c.isWhitespace()) {
            var i = tokenStart
            var broke = false
            while (i < end && buffer[i].isWhitespace()) {
                if (buffer[i] == '\n' || buffer[i] == '\r') broke = true
                i++
            }
            // A line break ends whatever was pending: the next token starts a key.
            token(ConfTokenTypes.WHITE_SPACE, i, containers, if (broke && mode != KEY) KEY else mode)

        } else if (containers and 1 == LIST) {
            lexValue(c, containers)

        } else if (mode == AFTER_KEY && (c == ':' || c == '=')) {
            token(if (c == ':') ConfTokenTypes.COLON else ConfTokenTypes.EQUALS, tokenStart + 1, containers, VALUE)

        } else if (mode == VALUE) {
            lexValue(c, containers)

        } else {
            lexKey(c, containers)
        }
    }

    /** A bare value, or a token that cannot occur in one. */
    private fun lexValue(c: Char, containers: Int) {
        when {
            c == '{' || c == '[' || c == '}' || c == ']' -> bracket(c, containers)
            c == '"' -> token(ConfTokenTypes.STRING, quotedEnd(), containers, KEY)
            c == ',' -> token(ConfTokenTypes.COMMA, tokenStart + 1, containers, KEY)
            isCommentStart(tokenStart) -> token(ConfTokenTypes.COMMENT, lineEnd(), containers, KEY)
            else -> token(ConfTokenTypes.VALUE, bareValueEnd(), containers, KEY)
        }
    }

    /** A key, or what follows one. */
    private fun lexKey(c: Char, containers: Int) {
        when {
            c == '{' || c == '[' || c == '}' || c == ']' -> bracket(c, containers)
            c == ',' -> token(ConfTokenTypes.COMMA, tokenStart + 1, containers, KEY)
            isCommentStart(tokenStart) -> token(ConfTokenTypes.COMMENT, lineEnd(), containers, KEY)
            c == '"' -> token(ConfTokenTypes.KEY, quotedEnd(), containers, AFTER_KEY)
            c == '=' -> token(ConfTokenTypes.EQUALS, tokenStart + 1, containers, VALUE)
            c == ':' -> token(ConfTokenTypes.COLON, tokenStart + 1, containers, VALUE)
            else -> token(ConfTokenTypes.KEY, bareKeyEnd(), containers, AFTER_KEY)
        }
    }

    private fun bracket(c: Char, containers: Int) = when (c) {
        '{' -> token(ConfTokenTypes.LBRACE, tokenStart + 1, push(containers, OBJECT), KEY)
        '[' -> token(ConfTokenTypes.LBRACKET, tokenStart + 1, push(containers, LIST), KEY)
        '}' -> token(ConfTokenTypes.RBRACE, tokenStart + 1, containers ushr 1, KEY)
        else -> token(ConfTokenTypes.RBRACKET, tokenStart + 1, containers ushr 1, KEY)
    }

    private fun token(type: IElementType, tokenEnd: Int, containers: Int, mode: Int) {
        tokenType = type
        this.tokenEnd = tokenEnd
        // Inside a list the mode is forced to KEY, because lexing there never reads the mode.
        nextState = (containers shl 2) or if (containers and 1 == LIST) KEY else mode
    }

    /**
     * Stops before anything a key cannot contain. A colon stays part of the key unless
     * whitespace, `{`, `[` or the end follows it: `scm:github:Y.X` is one token.
     */
    private fun bareKeyEnd(): Int {
        var i = tokenStart
        while (i < end) {
            val c = buffer[i]
            if (c == ':') {
                // A colon at the end of the buffer ends the key, the same as a colon before
                // whitespace.
                if (i + 1 == end) return i
                val next = buffer[i + 1]
                if (next.isWhitespace() || next == '{' || next == '[') return i
            }
            // Quotes are excluded so that a quoted part begins a new token.
            if (c == '=' || c.isWhitespace() || c in "{}[]," || c == '"') return i
            i++
        }
        return i
    }

    /**
     * The value up to a line break, `,`, `]`, `}` or an end-of-line comment, minus the
     * whitespace trailing it.
     */
    private fun bareValueEnd(): Int {
        var i = tokenStart
        while (i < end) {
            val c = buffer[i]
            if (c == '\n' || c == '\r' || c == ',' || c == ']' || c == '}') break
            if (c.isWhitespace() && isCommentStart(i + 1)) break
            i++
        }
        // Trailing spaces are trimmed, yet at least one character is kept so the token is never
        // empty.
        while (i > tokenStart + 1 && buffer[i - 1].isWhitespace()) i--
        return i
    }

    /** [tokenStart] is the opening quote. Ends after the closing one, or at a line break if there is none. */
    private fun quotedEnd(): Int {
        var i = tokenStart + 1
        while (i < end) {
            when (buffer[i]) {
                '"' -> return i + 1
                '\\' -> if (i + 1 < end && buffer[i + 1] != '\n') i++
                '\n' -> return i
            }
            i++
        }
        return i
    }

    /** A comment runs up to, not including, the line break. */
    private fun lineEnd(): Int {
        var i = tokenStart
        while (i < end && buffer[i] != '\n') i++
        return i
    }

    private fun isCommentStart(i: Int): Boolean =
        i < end && (buffer[i] == '#' || buffer[i] == '/' && i + 1 < end && buffer[i + 1] == '/')

    private companion object {

        const val KEY = 0
        const val AFTER_KEY = 1
        const val VALUE = 2
        const val MODE_MASK = 3

        const val OBJECT = 0
        const val LIST = 1

        // The stack is kept to 29 bits, so 2 mode bits plus the stack fit in a non-negative Int;
        // containers nested deeper than 29 lose the outermost.
        const val CONTAINERS_MASK = (1 shl 29) - 1

        fun push(containers: Int, kind: Int): Int = ((containers shl 1) or kind) and CONTAINERS_MASK
    }
}
