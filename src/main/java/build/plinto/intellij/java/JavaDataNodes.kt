/*
 * Turns the workspace model into IDE import data for Java. project() records every workspace JDK
 * as a PlintoJdkData child and flags the highest-versioned one, which also becomes the
 * ProjectSdkData. It then adds JavaProjectData carrying the highest language level found among the
 * projects. module() adds each project's own SDK name, and its language level with its compiler
 * arguments. Version order comes from VERSIONS and level parsing from languageLevel.
 */
package build.plinto.intellij.java

import build.plinto.engine.model.ProjectModel
import build.plinto.engine.model.WorkspaceModel
import build.plinto.intellij.Plinto
import build.plinto.intellij.project.DataNodeMapper
import build.plinto.intellij.project.LanguageDataNodes
import build.plinto.intellij.project.PlintoJdkData

import com.intellij.externalSystem.JavaModuleData
import com.intellij.externalSystem.JavaProjectData
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ModuleSdkData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.project.ProjectSdkData
import com.intellij.pom.java.LanguageLevel

/** Contributes the JDKs and Java language levels of the workspace to the project and module data nodes. */
class JavaDataNodes : LanguageDataNodes {
    override val moduleTypeId = "JAVA_MODULE"

    override fun project(model: WorkspaceModel, node: DataNode<ProjectData>) {
        // With no JDKs this is null, so no JDK is flagged and no project SDK is added; among equal
        // versions the first listed JDK wins.
        val projectJdk = model.jdks.maxWithOrNull(compareBy(VERSIONS) { it.version })
        for (jdk in model.jdks) {
            node.createChild(PlintoJdkData.KEY, PlintoJdkData(jdk.name, DataNodeMapper.path(jdk.home), jdk.version, jdk == projectJdk))
        }
        projectJdk?.let { node.createChild(ProjectSdkData.KEY, ProjectSdkData(it.name)) }
        // Projects without a parseable level are skipped; when none have one, no JavaProjectData
        // node is created at all.
        val level = model.projects.mapNotNull { languageLevel(it) }.maxOrNull()
        if (level != null) {
            val root = DataNodeMapper.path(model.dir)
            node.createChild(
                JavaProjectData.KEY,
                JavaProjectData(Plinto.SYSTEM_ID, "$root/build/idea", level, level.feature().toString(), emptyList()),
            )
        }
    }

    override fun module(project: ProjectModel, node: DataNode<ModuleData>) {
        project.jdk?.let { node.createChild(ModuleSdkData.KEY, ModuleSdkData(it.name)) }
        languageLevel(project)?.let {
            node.createChild(JavaModuleData.KEY, JavaModuleData(Plinto.SYSTEM_ID, it, it.feature().toString(), project.compilerArgs))
        }
    }

    /** The project's configured language level, parsed, or `null` when none is set. */
    private fun languageLevel(project: ProjectModel): LanguageLevel? = project.languageLevel?.let { LanguageLevel.parse(it) }

    private companion object {
        /** Compares version strings part by part numerically; the highest JDK becomes the project's. */
        val VERSIONS = Comparator<String> { a, b ->
            fun List<String>.parts() = map { p -> p.toIntOrNull() ?: 0 }
            // Splitting on '.', '-' and '+' turns "17.0.2+8" into [17, 0, 2, 8] and "21" into
            // [21], so 17 < 21 decides; non-numeric parts count as 0 and missing ones as 0, so
            // "17" equals "17.0".
            val (x, y) = a.split('.', '-', '+').parts() to b.split('.', '-', '+').parts()
            (0 until maxOf(x.size, y.size)).asSequence().map { i ->
                (x.getOrNull(i) ?: 0).compareTo(y.getOrNull(i) ?: 0)
            }.firstOrNull { it != 0 } ?: 0
        }
    }
}
