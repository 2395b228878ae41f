// Stand-in for the IntelliJ Platform: the launcher that plays the IDE, reading one command a line from stdin.
package com.intellij.idea

import build.plinto.intellij.versiongroup.VersionGroupWatcher
import com.intellij.notification.Notification
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectAware
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.LibraryPathType
import com.intellij.openapi.externalSystem.model.project.ModuleSdkData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.externalSystem.JavaModuleData
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.wm.IdeFrame
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.workspaceModel.ide.ProjectRootEntity
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        while (true) {
            val line = readLine() ?: break
            val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty() || words[0].startsWith("#")) continue
            Ide.print("> ${line.trim()}")
            if (words[0] == "quit") break
            try {
                runBlocking { command(words[0], words.drop(1)) }
            } catch (e: Exception) {
                Ide.print("error: ${e.message ?: e}")
            }
        }
        exitProcess(0)
    }

    suspend fun command(name: String, args: List<String>) {
        when (name) {
            "open" -> Ide.open(path(args))
            "folder" -> Ide.folder(path(args))
            "link" -> unlinkedAware().linkAndLoadProjectAsync(Ide.project(), canonical(args))
            "unlink" -> unlinkedAware().let { aware ->
                val path = canonical(args)
                if (!aware.isLinkedProject(Ide.project(), path)) Ide.print("$path is not linked")
                else aware.unlinkProject(Ide.project(), path).also { Ide.print("Unlinked $path") }
            }
            "reload" -> ExternalSystemApiUtil.getManagers().forEach { manager ->
                ExternalSystemApiUtil.getSettings(Ide.project(), manager.getSystemId()).linkedProjectsSettings.forEach { ExternalSystemUtil.refreshProject(it.externalProjectPath, ImportSpecBuilder(Ide.project(), manager.getSystemId())) }
            }
            "changed" -> changed(canonical(args))
            "structure" -> structure()
            "check" -> VersionGroupWatcher.getInstance(Ide.project()).check().let { changes ->
                if (changes.isEmpty()) Ide.print("No version group changes")
                changes.forEach { (path, list) -> Ide.print("$path: ${list.joinToString()}") }
            }
            "activate" -> PluginXml.extensions("applicationListeners")
                .filter { it.attributes["topic"] == ApplicationActivationListener::class.java.name }
                .forEach { it.instance<ApplicationActivationListener>().applicationActivated(object : IdeFrame { override val project = Ide.project }) }
            "click" -> {
                // In IntelliJ a notice's actions are clicked in its balloon. Here n picks the nth
                // action ever offered, counting from 1 across all notices. An expired notice's
                // actions stay in the list but are refused.
                val (notification, action) = synchronized(Notification.shown) { Notification.clickable.getOrNull(args.single().toInt() - 1) }
                    ?: error("no action ${args.single()}")
                if (notification.isExpired) Ide.print("That notice has expired") else action.actionPerformed(notification)
            }
            "highlight" -> EditorCommands.highlight(args)
            "annotate" -> EditorCommands.annotate(args)
            "complete" -> EditorCommands.complete(args)
            "tasks" -> BuildCommands.tasks(args)
            "task" -> BuildCommands.task(args)
            "build" -> BuildCommands.build(args)
            "new" -> WizardCommands.create(args)
            "new-dir" -> WizardCommands.createDir(args)
            "wizard" -> WizardCommands.wizard(args)
            else -> Ide.print("unknown command $name: open, folder, link, unlink, reload, changed, structure, tasks, task, build, highlight, annotate, complete, check, activate, click, new, new-dir, wizard, quit")
        }
    }

    private fun path(args: List<String>): Path = Path.of(args.firstOrNull() ?: error("a folder is needed")).toAbsolutePath().normalize()

    private fun canonical(args: List<String>) = ExternalSystemApiUtil.toCanonicalPath(path(args).toString())

    private fun unlinkedAware() =
        PluginXml.instances<ExternalSystemUnlinkedProjectAware>("com.intellij.externalSystemUnlinkedProjectAware").first()

    /** A file changed on disk: the auto-import reloads the linked project it affects. */
    private fun changed(file: String) {
        // IntelliJ's auto-import notices changed files by itself. Here the command names one file,
        // and every manager that reports an affected path refreshes that path straight away.
        for (manager in ExternalSystemApiUtil.getManagers()) {
            val affected = (manager as? ExternalSystemAutoImportAware)?.getAffectedExternalProjectPath(file, Ide.project())
            if (affected == null) {
                Ide.print("$file affects no linked ${manager.getSystemId().readableName} project")
                continue
            }
            Ide.print("$file affects $affected: reloading")
            ExternalSystemUtil.refreshProject(affected, ImportSpecBuilder(Ide.project(), manager.getSystemId()))
        }
    }

    private fun structure() {
        val project = Ide.project()
        for (module in ModuleManager.getInstance(project).modules) {
            Ide.print("module ${module.name} (${module.moduleTypeId}) ${module.externalProjectPath}, workspace ${module.rootProjectPath}")
            Ide.print("  output ${module.compiler.compilerOutputUrl}, tests ${module.compiler.compilerOutputUrlForTests}")
            val root = module.rootProjectPath ?: continue
            val node = ExternalSystemApiUtil.getManagers().firstNotNullOfOrNull {
                ProjectDataManager.getInstance().getExternalProjectData(project, it.getSystemId(), root)?.externalProjectStructure
            } ?: continue
            val data = ExternalSystemApiUtil.findAll(node, ProjectKeys.MODULE).firstOrNull { it.data.externalName == module.name } ?: continue
            ExternalSystemApiUtil.find(data, ModuleSdkData.KEY)?.let { Ide.print("  sdk ${it.data.sdkName}") }
            ExternalSystemApiUtil.find(data, JavaModuleData.KEY)?.let { Ide.print("  language level ${it.data.languageLevel}") }
            ExternalSystemApiUtil.findAll(data, ProjectKeys.CONTENT_ROOT).forEach { content ->
                Ide.print("  content root ${content.data.rootPath}")
                content.data.paths.forEach { (type, paths) -> paths.forEach { Ide.print("    $type $it") } }
            }
            (ExternalSystemApiUtil.findAll(data, ProjectKeys.MODULE_DEPENDENCY) + ExternalSystemApiUtil.findAll(data, ProjectKeys.LIBRARY_DEPENDENCY))
                .map { it.data }.sortedBy { it.order }.forEach { dependency ->
                    val target = dependency.target.let { if (it is com.intellij.openapi.externalSystem.model.project.ModuleData) "module ${it.externalName}" else "library ${(it as com.intellij.openapi.externalSystem.model.project.LibraryData).externalName}" }
                    Ide.print("  depends on $target (${dependency.scope})")
                }
            tasks(data, "  ")
        }
        for (manager in ExternalSystemApiUtil.getManagers()) {
            for (linked in ExternalSystemApiUtil.getSettings(project, manager.getSystemId()).linkedProjectsSettings) {
                val node = ProjectDataManager.getInstance().getExternalProjectData(project, manager.getSystemId(), linked.externalProjectPath)?.externalProjectStructure
                Ide.print("linked ${manager.getSystemId().readableName} workspace ${linked.externalProjectPath}" + if (node == null) " (not imported)" else "")
                node ?: continue
                tasks(node, "  ")
                ExternalSystemApiUtil.findAll(node, ProjectKeys.LIBRARY).forEach { library ->
                    Ide.print("  library ${library.data.externalName} (group ${library.data.groupId})")
                    library.data.paths.forEach { (type, paths) -> if (type != LibraryPathType.DOC) paths.forEach { Ide.print("    $type $it") } }
                }
            }
        }
        Ide.print("project sdk ${ProjectRootManager.getInstance(project).projectSdk}")
        ProjectJdkTable.getInstance(project).allJdks.forEach { Ide.print("jdk table: $it") }
        WorkspaceModel.getInstance(project).currentSnapshot.entities(ProjectRootEntity::class.java).forEach { Ide.print("project root ${it.root.url}") }
    }

    private fun tasks(node: DataNode<*>, indent: String) {
        val tasks = ExternalSystemApiUtil.findAll(node, ProjectKeys.TASK).map { it.data }
        if (tasks.isNotEmpty()) Ide.print("${indent}tasks ${tasks.joinToString { it.name }} in ${tasks.first().linkedExternalProjectPath}")
    }
}
