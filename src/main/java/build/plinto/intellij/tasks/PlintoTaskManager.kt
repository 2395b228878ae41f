package build.plinto.intellij.tasks

import build.plinto.config.ConfException
import build.plinto.config.WorkspaceConfig
import build.plinto.intellij.build.PlintoCli
import build.plinto.intellij.build.WorkspaceLocks
import build.plinto.intellij.settings.PlintoExecutionSettings
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isRegularFile

/**
 * Performs plinto tasks: runs the `plinto` CLI in the project or workspace directory, one task at a
 * time in its own process, and returns once they are all done. [cancelTask] stops the running one.
 */
class PlintoTaskManager : ExternalSystemTaskManager<PlintoExecutionSettings> {
    private val running = ConcurrentHashMap<ExternalSystemTaskId, KillableProcessHandler>()
    private val cancelled = ConcurrentHashMap.newKeySet<ExternalSystemTaskId>()

    override fun executeTasks(
        projectPath: String,
        id: ExternalSystemTaskId,
        settings: PlintoExecutionSettings,
        listener: ExternalSystemTaskNotificationListener
    ) {
        val dir = Path.of(projectPath)
        val cli = cli() ?: throw ExternalSystemException(
            "No plinto CLI found: install it (plinto upgrade keeps it in ~/.plinto/cli), put plinto on the " +
                "shell's PATH, or set PLINTO_CLI to it"
        )
        // the workspace whose lock guards the phases; the folder itself when it isn't part of one
        val workspace = try {
            WorkspaceConfig.locate(dir)?.workspace?.dir
        } catch (e: ConfException) {
            null
        } ?: dir
        val commands = try {
            // A folder counts as a workspace when it has no plinto.conf file of its own, so a
            // missing file gets the `-a` phases.
            PlintoTasks.commands(dir, workspace = !dir.resolve("plinto.conf").isRegularFile(),
                settings.tasks, settings.arguments)
        } catch (e: IllegalArgumentException) {
            // A task this folder doesn't get becomes a user-facing external-system error carrying
            // the "plinto has no task" message.
            throw ExternalSystemException(e.message)
        }
        try {
            for (args in commands) {
                // Checked before each phase, so a cancel between phases stops the list without
                // starting the next process.
                if (id in cancelled) throw ProcessCanceledException()
                // `run` goes on until stopped, so holding the workspace lock would block every
                // other plinto run for as long as it lives.
                if (args.first() == "run") {
                    run(id, cli, dir, args, settings, listener)   // run takes no workspace lock
                    continue
                }
                // wait for any other plinto run in the workspace
                val done = WorkspaceLocks.withLock(workspace, { id in cancelled }, {
                    listener.onTaskOutput(
                        id, "Waiting for another plinto run in $workspace to finish\n", ProcessOutputType.STDOUT
                    )
                }) { run(id, cli, dir, args, settings, listener) }
                // A null result means the wait ended through the cancel check, so the phase never
                // ran.
                if (done == null) throw ProcessCanceledException()
            }
        } finally {
            // Clearing the mark here keeps a cancelled id from cancelling a later run that reuses
            // the id.
            cancelled.remove(id)
            // pick up the files the CLI wrote
            LocalFileSystem.getInstance().refreshNioFiles(listOf(dir), false, true, null)
        }
    }

    /** One phase in its own process, streaming its output to [listener]. */
    private fun run(
        id: ExternalSystemTaskId,
        cli: Path,
        dir: Path,
        args: List<String>,
        settings: PlintoExecutionSettings,
        listener: ExternalSystemTaskNotificationListener
    ) {
        // echo the command
        listener.onTaskOutput(id, "$ plinto ${args.joinToString(" ")}\n", ProcessOutputType.STDOUT)
        val command = PlintoCli.command(
            cli,
            dir,
            args,
            settings.repositoryOverride,
            settings.env,
            settings.isPassParentEnvs
        )
        val handler = try {
            KillableProcessHandler(command)
        } catch (e: ExecutionException) {
            throw ExternalSystemException("$cli didn't start: ${e.message}")
        }
        handler.addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                // skip the handler's system messages
                if (outputType != ProcessOutputType.SYSTEM) {
                    // Only the system type is filtered out, so every other key reaching this
                    // listener is treated as a ProcessOutputType.
                    listener.onTaskOutput(id, event.text, outputType as ProcessOutputType)
                }
            }
        })
        // The handler is registered before it starts so that a cancel arriving during startup can
        // still stop it.
        running[id] = handler
        try {
            handler.startNotify()
            // a cancel that came before the handler was registered found nothing to stop
            if (id in cancelled) PlintoCli.stop(handler)
            handler.waitFor()
        } finally {
            running.remove(id)
        }
        // A stopped process usually exits nonzero, so cancellation is checked first and reported
        // as a cancel rather than a failure.
        if (id in cancelled) throw ProcessCanceledException()
        // A missing exit code counts as failure.
        val exit = handler.exitCode ?: 1
        if (exit != 0) throw ExternalSystemException("plinto ${args.first()} exited with $exit")
    }

    override fun cancelTask(id: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean {
        cancelled.add(id)
        // Marking the id first means a task whose process hasn't been registered yet still sees
        // the cancel at its next check.
        running[id]?.let(PlintoCli::stop)   // waitFor unblocks and the task manager unwinds
        return true
    }

    companion object {
        /** Locates the CLI for every task; null when none is found. */
        internal var cli: () -> Path? = { PlintoCli.find() }
    }
}
