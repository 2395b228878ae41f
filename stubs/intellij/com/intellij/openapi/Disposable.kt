// Stand-in for the IntelliJ Platform: Disposable.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
