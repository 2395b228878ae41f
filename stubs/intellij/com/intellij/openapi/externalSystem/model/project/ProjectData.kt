// Stand-in for the IntelliJ Platform: the data of imported projects, modules, roots, libraries and dependencies.
package com.intellij.openapi.externalSystem.model.project

import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.roots.DependencyScope
import java.io.Serializable

abstract class AbstractExternalEntityData(val owner: ProjectSystemId) : Serializable

class ProjectData(owner: ProjectSystemId, val externalName: String, val ideProjectFileDirectoryPath: String, val linkedExternalProjectPath: String) :
    AbstractExternalEntityData(owner)

enum class ExternalSystemSourceType { SOURCE, TEST, RESOURCE, TEST_RESOURCE, EXCLUDED }

class ModuleData(
    val id: String, owner: ProjectSystemId, val moduleTypeId: String, val externalName: String,
    val moduleFileDirectoryPath: String, val linkedExternalProjectPath: String,
) : AbstractExternalEntityData(owner) {
    var version: String? = null
    var inheritProjectCompileOutputPath = true
    private val outputs = HashMap<ExternalSystemSourceType, String>()

    fun setCompileOutputPath(type: ExternalSystemSourceType, path: String?) {
        if (path == null) outputs -= type else outputs[type] = path
    }

    fun getCompileOutputPath(type: ExternalSystemSourceType): String? = outputs[type]
}

class ContentRootData(owner: ProjectSystemId, val rootPath: String) : AbstractExternalEntityData(owner) {
    val paths = LinkedHashMap<ExternalSystemSourceType, MutableList<String>>()

    /**
     * Stores the path as given, even one outside rootPath; IntelliJ's ContentRootData makes it
     * canonical and rejects a path outside the root.
     */
    fun storePath(type: ExternalSystemSourceType, path: String) {
        paths.getOrPut(type) { mutableListOf() } += path
    }
}

enum class LibraryPathType { BINARY, SOURCE, DOC }

enum class LibraryLevel { PROJECT, MODULE }

class LibraryData(owner: ProjectSystemId, val externalName: String) : AbstractExternalEntityData(owner) {
    var groupId: String? = null
    var artifact: String? = null
    var version: String? = null
    val paths = LinkedHashMap<LibraryPathType, MutableList<String>>()

    fun setGroup(group: String) {
        groupId = group
    }

    fun setArtifactId(artifactId: String) {
        artifact = artifactId
    }

    /**
     * Keeps the path as given; IntelliJ's LibraryData stores it in canonical form.
     */
    fun addPath(type: LibraryPathType, path: String) {
        paths.getOrPut(type) { mutableListOf() } += path
    }
}

abstract class AbstractDependencyData<T>(val ownerModule: ModuleData, val target: T) : AbstractExternalEntityData(ownerModule.owner) {
    var scope = DependencyScope.COMPILE
    var order = 0
}

class ModuleDependencyData(ownerModule: ModuleData, target: ModuleData) : AbstractDependencyData<ModuleData>(ownerModule, target)

class LibraryDependencyData(ownerModule: ModuleData, target: LibraryData, val level: LibraryLevel) :
    AbstractDependencyData<LibraryData>(ownerModule, target)

class ModuleSdkData(val sdkName: String?) : Serializable {
    companion object {
        @JvmField val KEY = Key.create(ModuleSdkData::class.java, 72)
    }
}

class ProjectSdkData(val sdkName: String?) : Serializable {
    companion object {
        @JvmField val KEY = Key.create(ProjectSdkData::class.java, 52)
    }
}
