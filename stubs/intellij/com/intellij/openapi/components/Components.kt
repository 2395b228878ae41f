// Stand-in for the IntelliJ Platform: services, their annotations and persistent state.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}

annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "")

/**
 * Lacks IntelliJ's default noStateLoaded and initializeComponent hooks.
 */
interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
