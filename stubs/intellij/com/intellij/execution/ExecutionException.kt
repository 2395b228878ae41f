// Stand-in for the IntelliJ Platform: a process that could not be started.
package com.intellij.execution

class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
