package build.plinto.intellij.project

import build.plinto.engine.SessionLogger
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener

/**
 * [SessionLogger] that streams engine logging to the IDE’s sync console via the external
 * system task-notification listener.
 *
 * `warn(…)` is emitted through both the IDE logger and the sync console, so warnings also
 * land in idea.log.
 */
internal class ImportLogger(
  private val id: ExternalSystemTaskId,
  private val listener: ExternalSystemTaskNotificationListener,
) : SessionLogger {
  override fun lifecycle(message: String) = out(message)
  /**
   * The "> " prefix marks a step, and info lines are indented two spaces to sit beneath it.
   */
  override fun step(name: String) = out("> $name")
  override fun info(message: String) = out("  $message")
  override fun warn(message: String) {
    LOG.warn(message)
    // Warnings go to stderr with a "warning: " prefix as well as to the IDE log.
    listener.onTaskOutput(id, "warning: $message\n", ProcessOutputType.STDERR)
  }

  /**
   * Errors reach only the sync console, not the IDE log.
   */
  override fun error(message: String) = listener.onTaskOutput(id, "$message\n", ProcessOutputType.STDERR)

  /**
   * Each message is sent as its own newline-terminated chunk.
   */
  private fun out(message: String) = listener.onTaskOutput(id, "$message\n", ProcessOutputType.STDOUT)

  private companion object {
    val LOG = Logger.getInstance(ImportLogger::class.java)
  }
}
