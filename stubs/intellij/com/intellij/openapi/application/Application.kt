// Stand-in for the IntelliJ Platform: the application, its threads, read/write actions and activation.
package com.intellij.openapi.application

import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.wm.IdeFrame
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class Application {
    val services = ServiceContainer(null)
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    val isUnitTestMode get() = System.getProperty("idea.is.unit.test") == "true"
    val isDispatchThread get() = SwingUtilities.isEventDispatchThread()

    fun <T> getService(type: Class<T>): T = services.get(type)

    fun executeOnPooledThread(task: Runnable): Future<*> = pool.submit(task)

    fun invokeLater(task: Runnable) = SwingUtilities.invokeLater(task)

    /**
     * The modality state is ignored, unlike IntelliJ, which holds the task until that state allows
     * it.
     */
    fun invokeLater(task: Runnable, state: ModalityState) = SwingUtilities.invokeLater(task)

    fun invokeAndWait(task: Runnable) = if (isDispatchThread) task.run() else SwingUtilities.invokeAndWait(task)

    /**
     * Runs the action directly, taking no read lock as IntelliJ does; writeAction below likewise
     * takes no write lock.
     */
    fun <T> runReadAction(action: () -> T): T = action()
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication() = application
}

class ModalityState private constructor() {
    companion object {
        private val ANY = ModalityState()

        @JvmStatic
        fun any() = ANY

        @JvmStatic
        fun defaultModalityState() = ANY
    }
}

fun <T> runReadActionBlocking(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = action()

interface ApplicationActivationListener {
    fun applicationActivated(ideFrame: IdeFrame) {}
}
