// Stand-in for the IntelliJ Platform: the launcher's IDE state — the open project, opening folders, the output.
package com.intellij.idea

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.externalSystem.autolink.ExternalSystemProjectLinkListener
import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectAware
import com.intellij.openapi.externalSystem.ui.ExternalSystemTextProvider
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.projectImport.ProjectOpenProcessor
import com.intellij.workspaceModel.ide.VirtualFileUrl
import com.intellij.workspaceModel.ide.registerProjectRoot
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

object Ide {
    @Volatile
    var project: Project? = null

    fun print(line: String) = write("$line\n")

    fun write(text: String) = synchronized(this) {
        kotlin.io.print(text)
        System.out.flush()
    }

    fun project(): Project = project ?: error("no project is open: open <dir> or folder <dir> first")

    fun newProject(dir: Path): Project {
        val path = ExternalSystemApiUtil.toCanonicalPath(dir.toString())
        return Project(Path.of(path).fileName.toString(), path).also {
            synchronized(ProjectManager.getInstance()) { ProjectManager.getInstance().openProjects += it }
            project = it
        }
    }

    fun close(closed: Project) {
        synchronized(ProjectManager.getInstance()) { ProjectManager.getInstance().openProjects -= closed }
        Disposer.dispose(closed)
        if (project == closed) project = null
    }

    /** Opens [dir] through the registered project open processor that accepts it. */
    suspend fun open(dir: Path): Project {
        val file = LocalFileSystem.getInstance().findFileByNioFile(dir) ?: error("$dir doesn't exist")
        val processor = PluginXml.instances<ProjectOpenProcessor>("com.intellij.projectOpenProcessor").firstOrNull { it.canOpenProject(file) }
            ?: error("no plug-in opens $dir")
        val opened = processor.openProjectAsync(file, ProjectOpenProcessor.ProjectOpenOptions(projectToClose = project))
            ?: error("$dir was not opened")
        opened(opened)
        return opened
    }

    /** Opens [dir] as a plain folder project, registered as a project root; an unlinked workspace there gets the notice. */
    suspend fun folder(dir: Path): Project {
        require(dir.toFile().isDirectory) { "$dir is no folder" }
        project?.let(::close)
        val opened = newProject(dir)
        opened.registerProjectRoot(VirtualFileUrl(VfsUtilCore.pathToUrl(opened.basePath!!)))
        opened(opened)
        val folder = LocalFileSystem.getInstance().findFileByNioFile(dir) ?: return opened
        for (aware in PluginXml.instances<ExternalSystemUnlinkedProjectAware>("com.intellij.externalSystemUnlinkedProjectAware")) {
            val path = opened.basePath!!
            if (folder.children.none { aware.isBuildFile(opened, it) } || aware.isLinkedProject(opened, path)) continue
            val texts = PluginXml.instances<ExternalSystemTextProvider>("com.intellij.externalTextProvider").first { it.systemId == aware.systemId }
            val notice = NotificationGroupManager.getInstance().getNotificationGroup("Build Script Found")
                .createNotification("${texts.getUPNText(folder.name)}: ${texts.getUPNHelpText()}", NotificationType.INFORMATION)
                .addAction(NotificationAction.createSimpleExpiring(texts.getUPNLinkActionText()) {
                    runBlocking { aware.linkAndLoadProjectAsync(opened, path) }
                })
            aware.subscribe(opened, object : ExternalSystemProjectLinkListener {
                override fun onProjectLinked(externalProjectPath: String) {
                    if (externalProjectPath == path) notice.expire()
                }
            }, opened)
            notice.notify(opened)
        }
        return opened
    }

    /** Runs the registered post-startup activities, then what waited for the project to open. */
    suspend fun opened(project: Project) {
        PluginXml.instances<ProjectActivity>("com.intellij.postStartupActivity").forEach { it.execute(project) }
        StartupManager.getInstance(project).opened()
        print("Opened ${project.basePath}")
    }
}
