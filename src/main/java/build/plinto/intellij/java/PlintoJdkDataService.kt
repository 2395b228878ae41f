/*
 * Applies the imported PlintoJdkData nodes to the IDE's JDK table. It first resolves each JDK to a
 * table entry with the same name and home path, or creates a new Java SDK for it. Only then,
 * inside one project change action, does it register any SDK not already in the table and set the
 * project SDK.
 */
package build.plinto.intellij.java

import build.plinto.intellij.project.PlintoJdkData

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdk
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.io.FileUtil

/** Registers the JDKs the import contributed and sets the project SDK. */
class PlintoJdkDataService : AbstractProjectDataService<PlintoJdkData, Void>() {
    override fun getTargetDataKey(): Key<PlintoJdkData> = PlintoJdkData.KEY

    override fun importData(
        toImport: Collection<DataNode<PlintoJdkData>>,
        projectData: ProjectData?,
        project: Project,
        modelsProvider: IdeModifiableModelsProvider,
    ) {
        // Nothing to import means no table lookup and no project change action.
        if (toImport.isEmpty()) return
        val table = ProjectJdkTable.getInstance(project)
        // An existing entry is reused only if its home path also matches; a same-named entry at
        // another home gets a freshly created SDK instead.
        val sdks = toImport.map { it.data }.associateWith { jdk ->
            table.findJdk(jdk.name)?.takeIf { FileUtil.pathsEqual(it.homePath, jdk.home) }
                ?: JavaSdk.getInstance().createJdk(jdk.name, jdk.home, false)
        }
        ExternalSystemApiUtil.executeProjectChangeAction(project) {
            for ((jdk, sdk) in sdks) {
                val registered = table.findJdk(jdk.name)
                // A reused entry is identical to the registered one and is left alone; otherwise
                // the old same-named entry is removed before the new one is added, so the name
                // stays unique.
                if (registered != sdk) {
                    registered?.let { table.removeJdk(it) }
                    table.addJdk(sdk)
                }
                // If several JDKs are flagged, the last one iterated ends up as the project SDK.
                if (jdk.projectSdk) ProjectRootManager.getInstance(project).projectSdk = sdk
            }
        }
    }
}
