// Stand-in for the IntelliJ Platform: progress indicators and background tasks, run on threads.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import kotlin.concurrent.thread

class ProcessCanceledException : RuntimeException()

open class ProgressIndicator {
    @Volatile
    var isCanceled = false
        private set
    var text: String? = null
    var fraction = 0.0

    fun cancel() {
        isCanceled = true
    }

    fun checkCanceled() {
        if (isCanceled) throw ProcessCanceledException()
    }
}

object ProgressManager {
    internal val current = ThreadLocal<ProgressIndicator?>()

    @JvmStatic
    fun checkCanceled() {
        current.get()?.checkCanceled()
    }
}

abstract class Task(val project: Project?, val title: String) {
    abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean = true) : Task(project, title) {
        abstract fun run(indicator: ProgressIndicator)
        open fun onThrowable(error: Throwable) {}
        open fun onCancel() {}
        open fun onSuccess() {}
        open fun onFinished() {}

        fun queue() {
            // Runs on a new daemon thread and calls onSuccess, onCancel, onThrowable and
            // onFinished on that thread, where the platform calls them on the event dispatch
            // thread.
            thread(name = title, isDaemon = true) {
                val indicator = ProgressIndicator()
                ProgressManager.current.set(indicator)
                try {
                    run(indicator)
                    if (indicator.isCanceled) onCancel() else onSuccess()
                } catch (e: ProcessCanceledException) {
                    onCancel()
                } catch (e: Throwable) {
                    onThrowable(e)
                } finally {
                    onFinished()
                }
            }
        }
    }
}
