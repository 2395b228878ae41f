/*
 * Runs plinto tasks through a configuration made by the registered run-configuration producer's
 * factory, on a small Java workspace, collecting text from the listener. The tests check that
 * build and clean call the CLI on the whole workspace, and that a failing or missing CLI ends the
 * task with an ExternalSystemException carrying its message. They also check how task names become
 * CLI commands for a workspace or a single project.
 */
package build.plinto.intellij.tasks

import build.plinto.intellij.build.PlintoCli
import build.plinto.intellij.build.javaWorkspace
import com.intellij.execution.process.ProcessOutputType
import com.intellij.idea.PluginXml
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.service.execution.AbstractExternalSystemRunConfigurationProducer
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PlintoTasksTest {
    /** Runs [task] in [dir] through a configuration of the registered producer's factory; returns its output. */
    private fun run(dir: Path, task: String): String {
        val output = StringBuffer()
        PluginXml.instances<AbstractExternalSystemRunConfigurationProducer>("com.intellij.runConfigurationProducer").single()
            .getConfigurationFactory().createTemplateConfiguration(Project("ws", "$dir")).apply {
                settings.externalProjectPath = "$dir"
                settings.taskNames = listOf(task)
            }.execute(object : ExternalSystemTaskNotificationListener {
                override fun onTaskOutput(id: ExternalSystemTaskId, text: String, processOutputType: ProcessOutputType) {
                    output.append(text)
                }
            })
        return output.toString()
    }

    @Test
    fun `build and clean run the CLI on the workspace`(@TempDir tmp: Path) {
        val ws = javaWorkspace(tmp, "app" to "class App {}\n")
        // At the workspace root, build runs as plinto build -a, echoed after a $ prompt and
        // followed by the CLI's own output.
        assertContains(run(ws, "build"), "$ plinto build -a\nBuilding app\n")
        assertTrue(ws.resolve("src/app/build/classes/java/main/App.class").exists())
        run(ws, "clean")
        // clean removes the project's build folder.
        assertFalse(ws.resolve("src/app/build").exists())
    }

    @Test
    fun `a failing CLI, or none, ends the task with its message`(@TempDir tmp: Path) {
        // App's class is never closed, so compiling fails.
        val ws = javaWorkspace(tmp, "app" to "class App {\n")
        // Run from the project folder, the failed build reports the CLI's exit code.
        assertEquals("plinto build exited with 1", assertFailsWith<ExternalSystemException> { run(ws.resolve("src/app"), "build") }.message)
        // cli is shared, so it is restored in finally for the other tests.
        PlintoTaskManager.cli = { null }
        try {
            assertContains(assertFailsWith<ExternalSystemException> { run(ws, "clean") }.message!!, "No plinto CLI found")
        } finally {
            PlintoTaskManager.cli = { PlintoCli.find() }
        }
    }

    @Test
    fun `commands target the whole workspace or the one project, and refuse a task the folder lacks`() {
        val app = Path.of("/w/app")
        // At workspace level each task gets -a followed by the extra options.
        assertEquals(listOf(listOf("build", "-a", "--x"), listOf("clean", "-a", "--x")),
            PlintoTasks.commands(app, true, listOf("build", "clean"), listOf("--x")))
        // For one project each task gets -p with that project's folder.
        assertEquals(listOf(listOf("run", "-p", "/w/app")), PlintoTasks.commands(app, false, listOf("run"), emptyList()))
        // run is not a workspace-level task, so asking for it there throws.
        val refused = assertFailsWith<IllegalArgumentException> { PlintoTasks.commands(app, true, listOf("run"), emptyList()) }
        assertEquals("plinto has no task run here", refused.message)
    }
}
