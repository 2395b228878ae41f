// Stand-in for the IntelliJ Platform: the Build tool window (descriptor, file positions, a view that prints events).
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.process.BuildProcessHandler
import com.intellij.execution.filters.Filter
import com.intellij.idea.Ide
import com.intellij.openapi.components.Service
import java.nio.file.Path

class DefaultBuildDescriptor(id: Any, val title: String, val workingDir: String, startTime: Long) {
    /**
     * This stub ignores the filter here and the handler below and returns itself; IntelliJ's
     * descriptor keeps both for its build console.
     */
    fun withExecutionFilter(filter: Filter) = this
    fun withProcessHandler(handler: BuildProcessHandler?, customizer: Any?) = this
}

class FilePosition(val file: Path, val startLine: Int, val startColumn: Int)

/** Prints each build event as the Build tool window would show it. */
@Service(Service.Level.PROJECT)
class BuildViewManager {
    fun onEvent(buildId: Any, event: BuildEvent) = Ide.print(
        when (event) {
            is StartBuildEvent -> "[start] ${event.descriptor.title} in ${event.descriptor.workingDir}: ${event.message}"
            is OutputBuildEvent -> event.message.removeSuffix("\n")
            is MessageEvent -> "[${event.kind}] " + (event.filePosition?.let {
                "${it.file}:${it.startLine + 1}:${it.startColumn + 1} ${event.message}"
            } ?: "${event.message}: ${event.description}")
            is FinishBuildEvent -> "[finish] ${event.message}"
        },
    )
}
