// Stand-in for the IntelliJ Platform: promises, completing once.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Lacks the platform Promise's then, onError and onProcessed.
 */
interface Promise<T> {
    val isDone: Boolean
    fun blockingGet(timeout: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): T?
    fun onSuccess(handler: (T?) -> Unit): Promise<T>
}

class AsyncPromise<T> : Promise<T> {
    private val future = CompletableFuture<T?>()

    override val isDone get() = future.isDone

    fun setResult(result: T?) {
        future.complete(result)
    }

    override fun blockingGet(timeout: Int, unit: TimeUnit): T? = future.get(timeout.toLong(), unit)

    override fun onSuccess(handler: (T?) -> Unit) = apply { future.thenAccept(handler) }
}
