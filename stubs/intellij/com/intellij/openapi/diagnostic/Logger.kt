// Stand-in for the IntelliJ Platform: Logger, printing warnings and errors to stderr.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val name: String) {
    /**
     * Dropped in this stub; the platform writes these to its log.
     */
    fun debug(message: String) {}
    fun info(message: String) {}
    fun warn(message: String) = System.err.println("WARN $name: $message")
    fun error(message: String) = System.err.println("ERROR $name: $message")
    fun error(error: Throwable) = System.err.println("ERROR $name: $error")

    companion object {
        @JvmStatic
        fun getInstance(owner: Class<*>) = Logger(owner.simpleName)
    }
}
