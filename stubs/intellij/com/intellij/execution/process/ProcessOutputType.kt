// Stand-in for the IntelliJ Platform: the output channels of a process.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class ProcessOutputType private constructor(name: String) : Key<Any>(name) {
    companion object {
        @JvmField val STDOUT = ProcessOutputType("stdout")
        @JvmField val STDERR = ProcessOutputType("stderr")
        @JvmField val SYSTEM = ProcessOutputType("system")
    }
}
