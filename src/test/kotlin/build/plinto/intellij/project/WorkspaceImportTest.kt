/*
 * Imports a copy of the sample workspace through the plug-in's external-system wiring and checks
 * the result: modules, content roots, dependency scopes, SDK, language level, tasks, auto-import
 * paths and unlinking. It also calls the project resolver directly and checks that a broken conf
 * or a folder without a workspace fails with the expected exception. A last test shows that
 * linking a workspace opened as a plain folder removes its project roots. Each test works on its
 * own copy under tmp.
 */
package build.plinto.intellij.project

import build.plinto.intellij.Plinto
import build.plinto.intellij.settings.PlintoExecutionSettings
import build.plinto.intellij.settings.PlintoSettings
import com.intellij.externalSystem.JavaModuleData
import com.intellij.idea.Ide
import com.intellij.idea.Main
import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.LocationAwareExternalSystemException
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ExternalSystemSourceType
import com.intellij.openapi.externalSystem.model.project.LibraryData
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil.findAll
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil.getManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.DependencyScope
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.workspaceModel.ide.ProjectRootEntity
import java.nio.file.Path
import kotlin.io.path.appendText
import kotlin.io.path.copyToRecursively
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The workspace jobs through the plug-in as plugin.xml joins it, on a copy of the sample workspace. */
class WorkspaceImportTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Copies the sample workspace into tmp/ws without following symbolic links.
     */
    private fun sample(): Path = tmp.resolve("ws").also {
        @OptIn(kotlin.io.path.ExperimentalPathApi::class)
        Path.of("stubs/sample/workspace").copyToRecursively(it, followLinks = false)
    }

    private fun resolve(dir: Path): DataNode<*>? {
        @Suppress("UNCHECKED_CAST")
        val resolver = getManager(Plinto.SYSTEM_ID)!!.projectResolverClass.getDeclaredConstructor().newInstance()
            as ExternalSystemProjectResolver<PlintoExecutionSettings>
        val id = ExternalSystemTaskId.create(Plinto.SYSTEM_ID, ExternalSystemTaskType.RESOLVE_PROJECT, null)
        // Resolves in non-preview mode, with no settings and a listener that ignores every event.
        return resolver.resolveProjectInfo(id, dir.toString(), false, null, object : ExternalSystemTaskNotificationListener {})
    }

    @Test
    fun `opening a workspace imports its projects as modules`() = runBlocking {
        val dir = sample()
        // The added language level has to show up in both the SDK name and the module's Java data.
        dir.resolve("src/app/plinto.conf").appendText("language-level = 17\n")
        val project = Ide.open(dir)
        assertEquals(setOf("app", "util"), ModuleManager.getInstance(project).modules.map { it.name }.toSet())
        // The imported data tree is read back from ProjectDataManager at the project's base path.
        val root = ProjectDataManager.getInstance().getExternalProjectData(project, Plinto.SYSTEM_ID, project.basePath!!)!!.externalProjectStructure!!
        val app = findAll(root, ProjectKeys.MODULE).single { it.data.externalName == "app" }
        val content = findAll(app, ProjectKeys.CONTENT_ROOT).single().data
        // The module's src/main/java is its source folder and its build folder is excluded.
        assertEquals(listOf("$dir/src/app/src/main/java"), content.paths[ExternalSystemSourceType.SOURCE]?.toList())
        assertEquals(listOf("$dir/src/app/build"), content.paths[ExternalSystemSourceType.EXCLUDED]?.toList())
        // Module and library dependencies merge into one map from target name to scope; a library
        // is named package:release.
        val dependencies = (findAll(app, ProjectKeys.MODULE_DEPENDENCY) + findAll(app, ProjectKeys.LIBRARY_DEPENDENCY)).associate {
            val target = it.data.target
            (if (target is ModuleData) target.externalName else (target as LibraryData).externalName) to it.data.scope
        }
        // test-kit is test-scoped while util and json-lite compile.
        assertEquals(mapOf("util" to DependencyScope.COMPILE, "json-lite:2.0-r1" to DependencyScope.COMPILE, "test-kit:1.0-r1" to DependencyScope.TEST), dependencies)
        assertEquals("plinto 17", ProjectRootManager.getInstance(project).projectSdk?.name)
        assertEquals(17, findAll(app, JavaModuleData.KEY).single().data.languageLevel?.feature())
        // The root and util get build, release and clean; only app also gets run.
        assertEquals(listOf("build", "release", "clean"), findAll(root, ProjectKeys.TASK).map { it.data.name })
        assertEquals(listOf("build", "release", "clean", "run"), findAll(app, ProjectKeys.TASK).map { it.data.name })
        val util = findAll(root, ProjectKeys.MODULE).single { it.data.externalName == "util" }
        assertEquals(listOf("build", "release", "clean"), findAll(util, ProjectKeys.TASK).map { it.data.name })

        val manager = getManager(Plinto.SYSTEM_ID) as ExternalSystemAutoImportAware
        // A plinto.conf inside the workspace maps to the project's base path; a source file or a
        // conf outside the workspace maps to nothing.
        assertEquals(project.basePath, manager.getAffectedExternalProjectPath("$dir/src/libs/util/plinto.conf", project))
        assertNull(manager.getAffectedExternalProjectPath("$dir/src/app/src/main/java/vicio/app/Main.java", project))
        assertNull(manager.getAffectedExternalProjectPath("$tmp/other/plinto.conf", project))

        // Unlinking removes every module and the linked settings.
        Main.command("unlink", listOf(dir.toString()))
        assertEquals(emptyList(), ModuleManager.getInstance(project).modules.toList())
        assertTrue(PlintoSettings.getInstance(project).linkedProjectsSettings.isEmpty())
    }

    @Test
    fun `a broken conf or a folder without a workspace fails the import`() {
        val dir = sample()
        dir.resolve("src/libs/util/plinto.conf").writeText("name = util\ndependencies {\n  text-util = 1.2\n")
        val broken = assertFailsWith<LocationAwareExternalSystemException> { resolve(dir) }
        assertEquals("$dir/src/libs/util/plinto.conf", broken.filePath)
        assertEquals(2 to 14, broken.line to broken.column)
        // Resolving tmp itself fails with a message that names the folder.
        assertEquals("no plinto-workspace.conf in $tmp", assertFailsWith<ExternalSystemException> { resolve(tmp) }.message)
    }

    @Test
    fun `a linked workspace leaves the project roots`() = runBlocking {
        val dir = sample()
        // Opened as a plain folder, the project has exactly one project root.
        val project = Ide.folder(dir)
        val roots = { WorkspaceModel.getInstance(project).currentSnapshot.entities(ProjectRootEntity::class.java).toList() }
        assertEquals(1, roots().size)
        Main.command("link", listOf(dir.toString()))
        // Polls up to 50 times, 100 ms apart, until the roots are gone.
        repeat(50) { if (roots().isNotEmpty()) Thread.sleep(100) }
        assertEquals(emptyList(), roots())
    }
}
