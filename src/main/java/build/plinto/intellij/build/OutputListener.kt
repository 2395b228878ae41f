/*
 * Passes each piece of process output text, with its output type key, to the Lines collector of a
 * running build.
 */
package build.plinto.intellij.build

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key

/** Forwards process output to [lines]. */
class OutputListener internal constructor(private val lines: PlintoBuilds.Run.Lines) : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        lines.add(event.text, outputType)
    }
}
