/*
 * One compiler diagnostic: severity, source file, line, column and message text.
 */
package build.plinto.intellij.build

import com.intellij.build.events.MessageEvent

import java.nio.file.Path

data class FileMessage(
    val kind: MessageEvent.Kind, val file: Path, val line: Int, val column: Int, val text: String,
)
