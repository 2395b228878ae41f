// Stand-in for the IntelliJ Platform: the process handler a build view stops.
package com.intellij.build.process

import com.intellij.execution.process.ProcessHandler

abstract class BuildProcessHandler : ProcessHandler() {
    abstract fun getExecutionName(): String
}
