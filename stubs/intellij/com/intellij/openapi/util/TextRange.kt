// Stand-in for the IntelliJ Platform: text ranges.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int)
