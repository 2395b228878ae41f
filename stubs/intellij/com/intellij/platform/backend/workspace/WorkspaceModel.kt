// Stand-in for the IntelliJ Platform: the workspace model, holding the project roots, with its change log.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.workspaceModel.ide.ProjectRootEntity
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class VersionedStorageChange(private val changed: List<Any>) {
    fun <T> getChanges(type: Class<T>): List<T> = changed.filterIsInstance(type)
}

class EntityStorage(private val entities: List<Any>) {
    fun <T> entities(type: Class<T>): Sequence<T> = entities.asSequence().filterIsInstance(type)
}

class WorkspaceModel {
    private val entities = mutableListOf<Any>()
    private val log = MutableSharedFlow<VersionedStorageChange>(extraBufferCapacity = 64)

    val eventLog: SharedFlow<VersionedStorageChange> get() = log
    val currentSnapshot get() = synchronized(entities) { EntityStorage(entities.toList()) }

    fun add(entity: Any) = change(entity) { entities += it }

    fun remove(entity: Any) = change(entity) { entities -= it }

    private fun change(entity: Any, apply: (Any) -> Unit) {
        synchronized(entities) { apply(entity) }
        // tryEmit loses a change when nobody collects or 64 changes wait unread; the platform's
        // log drops none for slow subscribers.
        log.tryEmit(VersionedStorageChange(listOf(entity)))
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): WorkspaceModel = project.service()
    }
}
