// Stand-in for the IntelliJ Platform: StringUtil.
package com.intellij.openapi.util.text

object StringUtil {
    /** The offset of 0-based [line] and [column] in [text], or -1 when the text has fewer lines. */
    @JvmStatic
    fun lineColToOffset(text: CharSequence, line: Int, column: Int): Int {
        var start = 0
        repeat(line) {
            val end = text.indexOf('\n', start)
            if (end < 0) return -1
            start = end + 1
        }
        return start + column
    }

    @JvmStatic
    fun escapeXmlEntities(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
