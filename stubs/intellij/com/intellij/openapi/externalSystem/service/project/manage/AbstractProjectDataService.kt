// Stand-in for the IntelliJ Platform: imports the data of one key into the IDE.
package com.intellij.openapi.externalSystem.service.project.manage

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.project.Project

abstract class AbstractProjectDataService<E : Any, I> {
    abstract fun getTargetDataKey(): Key<E>

    open fun importData(toImport: Collection<DataNode<E>>, projectData: ProjectData?, project: Project, modelsProvider: IdeModifiableModelsProvider) {}
}
