// Stand-in for the IntelliJ Platform: process handlers that run real processes and deliver their output as it comes.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProcessEvent(source: ProcessHandler, val text: String)

interface ProcessListener {
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

abstract class ProcessHandler {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val terminated = CountDownLatch(1)

    @Volatile
    var exitCode: Int? = null
        private set

    fun addProcessListener(listener: ProcessListener) {
        listeners += listener
    }

    open fun startNotify() {}
    fun destroyProcess() = destroyProcessImpl()
    fun waitFor(): Boolean = terminated.await().let { true }
    fun waitFor(timeoutMillis: Long): Boolean = terminated.await(timeoutMillis, TimeUnit.MILLISECONDS)

    protected abstract fun destroyProcessImpl()
    protected open fun detachProcessImpl() {}
    open fun detachIsDefault() = false
    open fun getProcessInput(): OutputStream? = null

    protected fun notifyTextAvailable(text: String, type: Key<*>) =
        listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), type) }

    /**
     * Here termination only records exitCode and releases waitFor, and listeners only ever get
     * text, whereas the platform's handlers also tell their listeners that the process started and
     * terminated.
     */
    protected fun notifyProcessTerminated(code: Int) {
        exitCode = code
        terminated.countDown()
    }
}

/** Runs the command line's process; stdout and stderr reach the listeners line by line. */
class KillableProcessHandler(private val commandLine: GeneralCommandLine) : ProcessHandler() {
    val process: Process = commandLine.createProcess()

    override fun startNotify() {
        val readers = listOf(
            process.inputStream to ProcessOutputType.STDOUT,
            process.errorStream to ProcessOutputType.STDERR,
        ).map { (stream, type) -> thread { read(stream, type) } }
        thread {
            val code = process.waitFor()
            readers.forEach { it.join() }
            notifyProcessTerminated(code)
        }
    }

    private fun read(stream: InputStream, type: Key<*>) = stream.reader(commandLine.charset).buffered().use { reader ->
        val line = StringBuilder()
        while (true) {
            val c = reader.read()
            if (c >= 0) line.append(c.toChar())
            if ((c < 0 || c == '\n'.code) && line.isNotEmpty()) {
                notifyTextAvailable(line.toString(), type)
                line.setLength(0)
            }
            if (c < 0) return@use
        }
    }

    /**
     * The process and all its descendants are destroyed at once, whereas the platform's
     * KillableProcessHandler first tries to stop the process softly before it kills it.
     */
    override fun destroyProcessImpl() {
        process.toHandle().descendants().forEach { it.destroy() }
        process.destroy()
    }
}
