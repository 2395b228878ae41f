// Stand-in for the IntelliJ Platform: console filters that turn text into file links.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

interface Filter {
    fun applyFilter(line: String, entireLength: Int): Result?

    class ResultItem(start: Int, end: Int, info: LazyFileHyperlinkInfo)
    /**
     * Keeps no items, unlike IntelliJ's.
     */
    class Result(items: List<ResultItem>)
}

class LazyFileHyperlinkInfo(project: Project, filePath: String, line: Int, column: Int)
