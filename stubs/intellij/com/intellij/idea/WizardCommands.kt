// Stand-in for the IntelliJ Platform: the launcher's new-project commands (new, new-dir, wizard), filling the wizards in as a user would.
package com.intellij.idea

import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.ide.wizard.GeneratorNewProjectWizard
import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.ide.wizard.NewProjectWizardChainStep
import com.intellij.ide.wizard.NewProjectWizardStep
import com.intellij.openapi.Disposable
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.DirectoryProjectGeneratorBase
import com.intellij.ui.CheckBoxList
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.DialogPanel
import com.intellij.ui.dsl.builder.panel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.concurrent.thread
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

object WizardCommands {
    private const val TIMEOUT_MS = 60_000L

    /** `new <dir> <group> [pkg..]`: the registered new-project wizard generator, filled in and applied. */
    fun create(args: List<String>) {
        val (dir, group, packages) = arguments(args, "new") ?: return
        val (step, disposable) = newProjectStep(dir)
        try {
            val panel = onEdt { panel { step.setupUI(this) } }
            // This wizard has no background-job flag: wait, as a user would, while the panel says it is reading.
            if (!fill(panel, group, packages) { onEdt { labels(panel).any { it.startsWith("Reading") } } }) return
            onEdt { panel.validateAll() }.firstOrNull()?.let { return Ide.print("error: ${it.message}") }
            make(dir) { project -> step.setupProject(project) }
        } finally {
            Disposer.dispose(disposable)
        }
    }

    /** `new-dir <dir> <group> [pkg..]`: the registered directory project generator, through its peer. */
    fun createDir(args: List<String>) {
        val (dir, group, packages) = arguments(args, "new-dir") ?: return
        val generator = PluginXml.instances<DirectoryProjectGeneratorBase<Any?>>("com.intellij.directoryProjectGenerator").first()
        val peer = generator.createPeer()
        val panel = onEdt { peer.getComponent(TextFieldWithBrowseButton()) {} }
        if (!fill(panel, group, packages) { onEdt { peer.isBackgroundJobRunning() } }) return
        generator.validate(dir.toString()).errorMessage?.let { return Ide.print("error: $it") }
        onEdt { peer.validate() }?.let { return Ide.print("error: ${it.message}") }
        make(dir) { project ->
            val module = ModuleManager.getInstance(project).newModule(dir.fileName.toString())
            generator.generateProject(project, LocalFileSystem.getInstance().findFileByNioFile(dir)!!, onEdt { peer.getSettings() }, module)
        }
    }

    /** `wizard <dir>`: the New Project panel in a window with a Create button; returns once the window is closed. */
    fun wizard(args: List<String>) {
        if (args.size != 1) return Ide.print("error: usage: wizard <dir>")
        if (GraphicsEnvironment.isHeadless()) return Ide.print("error: the wizard needs a display (set DISPLAY)")
        val (step, disposable) = newProjectStep(Path.of(args[0]).toAbsolutePath().normalize())
        val closed = CountDownLatch(1)
        SwingUtilities.invokeLater {
            // Only the first registered generator is used, whereas IntelliJ's New Project dialog
            // lets the user pick among all of them.
            val generator = generator()
            val frame = JFrame("New Project: ${generator.name}")
            val panel = panel { step.setupUI(this) }
            val problem = JLabel(" ").apply { foreground = java.awt.Color.RED }
            val create = JButton("Create")
            create.addActionListener {
                val error = panel.validateAll().firstOrNull()?.message
                problem.text = error ?: " "
                if (error != null) return@addActionListener Ide.print("error: $error")
                create.isEnabled = false
                val base = (step as? NewProjectWizardChainStep<*>)?.steps?.filterIsInstance<NewProjectWizardBaseStep>()?.firstOrNull()
                val dir = base?.let { Path.of(it.path, it.name).toAbsolutePath().normalize() } ?: step.context.projectDirectory
                thread { make(dir) { step.setupProject(it) }; SwingUtilities.invokeLater { frame.dispose() } }
            }
            frame.contentPane = JPanel(BorderLayout()).apply {
                border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
                add(JLabel("<html><b>${generator.name}</b><br>${generator.description}</html>"), BorderLayout.NORTH)
                add(panel)
                add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(problem); add(create) }, BorderLayout.SOUTH)
            }
            frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            frame.addWindowListener(object : java.awt.event.WindowAdapter() {
                override fun windowClosed(e: java.awt.event.WindowEvent) = closed.countDown()
            })
            frame.pack()
            frame.setLocationRelativeTo(null)
            frame.isVisible = true
        }
        closed.await()
        Disposer.dispose(disposable)
    }

    private data class Arguments(val dir: Path, val group: String, val packages: List<String>)

    private fun arguments(args: List<String>, command: String): Arguments? {
        if (args.size < 2) return null.also { Ide.print("error: usage: $command <dir> <group> [package..]") }
        return Arguments(Path.of(args[0]).toAbsolutePath().normalize(), args[1], args.drop(2))
    }

    private fun generator() = PluginXml.instances<GeneratorNewProjectWizard>("com.intellij.newProjectWizard.generator").first()

    private fun newProjectStep(dir: Path): Pair<NewProjectWizardStep, Disposable> {
        val disposable = Disposable {}
        return generator().createStep(WizardContext(null, disposable, dir)) to disposable
    }

    /** Types [group] into the group field, waits while [reading], ticks [packages]; false when a package isn't listed. */
    private fun fill(panel: JComponent, group: String, packages: List<String>, reading: () -> Boolean): Boolean {
        val field = onEdt { find<TextFieldWithAutoCompletion<*>>(panel).first() }
        for (c in group) onEdt { field.document.insertString(field.document.length, c.toString(), null) }
        val until = System.currentTimeMillis() + TIMEOUT_MS
        while (reading() && System.currentTimeMillis() < until) Thread.sleep(50)
        if (reading()) return false.also { Ide.print("error: still reading after ${TIMEOUT_MS / 1000} s") }
        val list = onEdt { find<CheckBoxList<*>>(panel).first() }
        for (name in packages) {
            val index = onEdt { (0 until list.model.size).firstOrNull { list.getItemAt(it) == name } }
            if (index == null) {
                onEdt { labels(panel) }.forEach { Ide.print(it) }
                return false.also { Ide.print("error: no package $name in the list") }
            }
            onEdt { if (!list.model.getElementAt(index).isSelected) list.toggle(index) }
        }
        onEdt { labels(panel) }.forEach { Ide.print(it) }
        return true
    }

    /** Makes the project at [dir], opens it as the IDE does, calls [setup] and waits until the work it started is done. */
    private fun make(dir: Path, setup: (Project) -> Unit) {
        Files.createDirectories(dir)
        val project = runBlocking { Ide.folder(dir) }
        // What [setup] launches in the project's scope, not the watchers that opening it started.
        val scope = project.services.scope.coroutineContext.job
        val running = scope.children.toSet()
        setup(project)
        // IntelliJ does not block on this work. Here the launcher waits until every coroutine that
        // setup added to the project scope has finished, for at most five minutes (TIMEOUT_MS
        // times 5), so the next command sees the finished project.
        runBlocking { withTimeout(TIMEOUT_MS * 5) { (scope.children.toSet() - running).joinAll() } }
    }

    private fun labels(panel: JComponent) = find<JBLabel>(panel).mapNotNull { it.text?.takeIf(String::isNotBlank) }

    private inline fun <reified T> find(root: Container): List<T> = components(root).filterIsInstance<T>()

    private fun components(root: Container): List<Component> = root.components.flatMap { listOf(it) + ((it as? Container)?.let(::components) ?: emptyList()) }

    private fun <T> onEdt(action: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return action()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }
}
