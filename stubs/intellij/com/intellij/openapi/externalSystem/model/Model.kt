// Stand-in for the IntelliJ Platform: the external-system data graph.
package com.intellij.openapi.externalSystem.model

import com.intellij.openapi.externalSystem.model.project.ContentRootData
import com.intellij.openapi.externalSystem.model.project.LibraryData
import com.intellij.openapi.externalSystem.model.project.LibraryDependencyData
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ModuleDependencyData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.TaskData

class ProjectSystemId(val id: String, val readableName: String) {
    override fun equals(other: Any?) = other is ProjectSystemId && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = id
}

/**
 * This Key isn't Comparable, so nothing here orders data by processingWeight; in the IntelliJ
 * Platform keys compare by that weight.
 */
class Key<T> private constructor(val dataType: String, val processingWeight: Int) {
    override fun equals(other: Any?) = other is Key<*> && other.dataType == dataType
    override fun hashCode() = dataType.hashCode()
    override fun toString() = dataType.substringAfterLast('.')

    companion object {
        @JvmStatic
        fun <T> create(type: Class<T>, processingWeight: Int) = Key<T>(type.name, processingWeight)
    }
}

class DataNode<T : Any>(val key: Key<T>, val data: T, val parent: DataNode<*>?) {
    val children = mutableListOf<DataNode<*>>()

    fun <C : Any> createChild(key: Key<C>, data: C): DataNode<C> = DataNode(key, data, this).also { children += it }
}

object ProjectKeys {
    @JvmField val PROJECT = Key.create(ProjectData::class.java, 50)
    @JvmField val MODULE = Key.create(ModuleData::class.java, 70)
    @JvmField val LIBRARY = Key.create(LibraryData::class.java, 90)
    @JvmField val CONTENT_ROOT = Key.create(ContentRootData::class.java, 110)
    @JvmField val MODULE_DEPENDENCY = Key.create(ModuleDependencyData::class.java, 150)
    @JvmField val LIBRARY_DEPENDENCY = Key.create(LibraryDependencyData::class.java, 160)
    @JvmField val TASK = Key.create(TaskData::class.java, 250)
}

open class ExternalSystemException(message: String?) : RuntimeException(message)

class LocationAwareExternalSystemException(message: String?, val filePath: String, val line: Int, val column: Int) :
    ExternalSystemException(message)
