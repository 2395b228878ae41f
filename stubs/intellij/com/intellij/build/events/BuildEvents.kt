// Stand-in for the IntelliJ Platform: build events and their builders.
package com.intellij.build.events

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FilePosition
import com.intellij.openapi.util.Key

interface EventResult

sealed class BuildEvent(val message: String)

class StartBuildEvent(message: String, val descriptor: DefaultBuildDescriptor) : BuildEvent(message)
class FinishBuildEvent(message: String) : BuildEvent(message)
class OutputBuildEvent(text: String) : BuildEvent(text)

class MessageEvent(title: String, val kind: Kind) : BuildEvent(title) {
    /**
     * Only two kinds here; IntelliJ's MessageEvent.Kind also has INFO, STATISTICS and SIMPLE.
     */
    enum class Kind { ERROR, WARNING }
    var description: String? = null
    var filePosition: FilePosition? = null
}

class BuildEvents {
    /** Parent, output type and group only place an event in the tree of a Build window, which prints flat here. */
    class Builder<E : BuildEvent>(private val event: E) {
        fun withParentId(id: Any) = this
        fun withOutputType(type: Key<*>) = this
        fun withGroup(group: String) = this
        fun withDescription(text: String) = apply { (event as MessageEvent).description = text }
        fun withFilePosition(position: FilePosition) = apply { (event as MessageEvent).filePosition = position }
        fun build(): E = event
    }

    fun startBuild(message: String, descriptor: DefaultBuildDescriptor) = Builder(StartBuildEvent(message, descriptor))
    /**
     * startId and result are ignored, whereas IntelliJ uses the result to show the build as
     * succeeded, failed or skipped.
     */
    fun finishBuild(startId: Any, message: String, result: EventResult) = Builder(FinishBuildEvent(message))
    fun output(text: String) = Builder(OutputBuildEvent(text))
    fun message(title: String, kind: MessageEvent.Kind) = Builder(MessageEvent(title, kind))

    companion object {
        private val instance = BuildEvents()
        fun getInstance() = instance
    }
}
