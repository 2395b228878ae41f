/*
 * Runs the plinto CLI for the modules selected in the IDE and reports each run in the Build tool
 * window. The service's build hands an unfinished promise and the modules to BuildTask; a Run then
 * groups the modules by workspace root under a read action and builds the workspaces one by one,
 * each under its workspace lock. Each CLI call writes a JSON report, and that report decides which
 * modules get their JVM outputs copied into IDEA output directories and which module directories
 * get a VFS refresh. Stopping goes through the Stop handler, which sets a shared flag and kills
 * the current CLI process, while the run checks that flag every 100 ms.
 */
package build.plinto.intellij.build

import build.plinto.intellij.Plinto
import build.plinto.intellij.settings.PlintoSettings
import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FilePosition
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.BuildEvents
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.SkippedResultImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.build.process.BuildProcessHandler
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.CompilerModuleExtension
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/** Builds plinto modules with the `plinto` CLI. */
@Service(Service.Level.PROJECT)
class PlintoBuilds(private val project: Project) {

    /**
     * Looks up the CLI binary; null makes the run fail with the "No plinto CLI found" error. It is
     * a var, so other code can swap in a different lookup.
     */
    internal var cli: () -> Path? = { PlintoCli.find() }

    /**
     * A workspace root with every plinto module linked under it and the modules the selection
     * asked to build.
     */
    class Workspace(
        val dir: Path,
        val all: Set<Path>,
        val requested: Set<Path>,
        val repositoryOverride: String?,
    )

    /**
     * Returns at once with a promise that nothing here completes; the promise, this service and
     * the modules are passed to BuildTask, which is queued.
     */
    fun build(modules: List<Module>, context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> =
        AsyncPromise<ProjectTaskRunner.Result>().also { result ->
            BuildTask(result, this, modules, context, project).queue()
        }

    /**
     * One build run. Its state (id, view, process, current, stopped) belongs to a single call of
     * build(), which emits the start event, the build itself and the finish event in that order.
     */
    inner class Run(
        private val modules: List<Module>,
        private val context: ProjectTaskContext,
        private val indicator: ProgressIndicator,
    ) {
        /**
         * A fresh identity object that keys every event of this run in the Build view and serves
         * as the parent id of its output and messages.
         */
        private val id: Any = Any()
        private val view = project.service<BuildViewManager>()
        private val process = Stop()
        /**
         * The CLI process now running; Stop reads it to kill that process.
         */
        private var current: KillableProcessHandler? = null

        /**
         * Stop sets this from whichever thread destroys the process, while the build thread polls
         * it.
         */
        @Volatile
        private var stopped = false

        fun build(): ProjectTaskRunner.Result {
            // The module model is read under a read action; the descriptor's root is the first
            // workspace's directory, falling back to the project base path.
            val workspaces = runReadActionBlocking { workspaces() }
            val roots = workspaces.flatMap { it.all }
            val root = workspaces.firstOrNull()?.dir?.toString() ?: project.basePath.orEmpty()
            val descriptor = DefaultBuildDescriptor(id, "plinto build", root, System.currentTimeMillis())
                .withExecutionFilter(BuildMessages.Links(project, roots))
                .withProcessHandler(process, null)
            // The handler is started before the start event and finished in the finally block, so
            // the view's stop button ends even when building throws.
            process.startNotify()
            event(BuildEvents.getInstance().startBuild("running…", descriptor).build())

            val result = try {
                build(workspaces)
            } finally {
                process.finished()
            }
            // SUCCESS maps to "finished", ABORTED to "stopped" with a skipped result, and every
            // other result to "failed".
            val (status, finished) = when (result) {
                TaskRunnerResults.SUCCESS -> "finished" to SuccessResultImpl()
                TaskRunnerResults.ABORTED -> "stopped" to SkippedResultImpl()
                else -> "failed" to FailureResultImpl()
            }
            event(BuildEvents.getInstance().finishBuild(id, status, finished).build())
            return result
        }

        private fun build(workspaces: List<Workspace>): ProjectTaskRunner.Result {
            val cli = cli() ?: return failure(
                "No plinto CLI found",
                "The IDE builds plinto modules with the plinto CLI: install it " +
                    "(plinto upgrade keeps it in ~/.plinto/cli), put plinto on the shell's " +
                    "PATH, or set PLINTO_CLI to it.",
            )
            // Collects the output directories that were synced. The provider returns a copy taken
            // when it is called, so the task context sees every directory added by then.
            val mirrored = mutableListOf<String>()
            context.addDirtyOutputPathsProvider { mirrored.toList() }
            // Workspaces build in order. A null from withLock, which means cancelled while
            // waiting, aborts the run, and the first result other than SUCCESS ends it.
            for (workspace in workspaces) {
                // Builds of one workspace queue behind its lock.
                val result = WorkspaceLocks.withLock(
                    workspace.dir,
                    cancelled = { indicator.isCanceled || stopped },
                    waiting = { output("Waiting for another plinto run in ${workspace.dir} to finish", ProcessOutputType.SYSTEM) },
                ) { build(cli, workspace, mirrored) } ?: return TaskRunnerResults.ABORTED
                if (result != TaskRunnerResults.SUCCESS) return result
            }
            return TaskRunnerResults.SUCCESS
        }

        private fun build(
            cli: Path,
            workspace: Workspace,
            mirrored: MutableList<String>,
        ): ProjectTaskRunner.Result {
            for (arguments in invocations(workspace.all, workspace.requested)) {
                val report = Files.createTempFile("plinto-build", ".json")
                try {
                    // Each invocation gets its own report file, deleted in the finally block even
                    // on an early return.
                    val exit = run(cli, workspace, arguments, report) ?: return TaskRunnerResults.ABORTED
                    // Modules that succeeded are synced and refreshed even when the command
                    // failed as a whole.
                    val built = built(report)
                    // For a report of a=succeeded, b=failed, c=skipped: only a is mirrored, a and
                    // b are refreshed, and c is left alone.
                    mirrored += mirror(built.filterValues { it == "succeeded" }.keys)
                    refresh(built.filterValues { it != "skipped" }.keys, workspace)
                    // A nonzero exit fails the workspace after its partial results are synced, and
                    // later invocations do not run.
                    if (exit != 0) return TaskRunnerResults.FAILURE
                } finally {
                    Files.deleteIfExists(report)
                }
            }
            return TaskRunnerResults.SUCCESS
        }

        /**
         * The workspaces the selected modules belong to, each with every plinto module linked
         * under its root and the selected ones.
         */
        private fun workspaces(): List<Workspace> {
            // Every module linked to the plinto external system, selected or not, so each
            // workspace knows its full module set.
            val linked = ModuleManager.getInstance(project).modules
                .filter { ExternalSystemApiUtil.isExternalSystemAwareModule(Plinto.SYSTEM_ID, it) }
            // Selected modules without an external root path are dropped. For example, with a root
            // /w that links /w/a and /w/b and only a selected, all is {/w/a, /w/b} and requested
            // is {/w/a}.
            return modules.groupBy { ExternalSystemApiUtil.getExternalRootProjectPath(it) }
                .mapNotNull { (root, members) ->
                    root ?: return@mapNotNull null
                    Workspace(
                        dir = Path.of(root),
                        all = linked.filter { ExternalSystemApiUtil.getExternalRootProjectPath(it) == root }
                            .mapNotNull { it.workspaceDir() }.toSet(),
                        requested = members.mapNotNull { it.workspaceDir() }.toSet(),
                        repositoryOverride = PlintoSettings.getInstance(project)
                            .getLinkedProjectSettings(root)?.repositoryOverride,
                    )
                }
        }

        private fun Module.workspaceDir(): Path? =
            ExternalSystemApiUtil.getExternalProjectPath(this)?.let { Path.of(it) }

        /** Runs the CLI, streaming its output into the Build tool window; null if cancelled. */
        private fun run(cli: Path, workspace: Workspace, arguments: List<String>, report: Path): Int? {
            // Checked before spawning so a stop that came between invocations starts nothing new.
            if (stopped || indicator.isCanceled) return null
            val command = PlintoCli.command(
                cli,
                workspace.dir,
                arguments + listOf("--report", report.toString()),
                workspace.repositoryOverride,
            )
            output("$ plinto ${arguments.joinToString(" ")}", ProcessOutputType.SYSTEM)
            val handler = try {
                KillableProcessHandler(command)
            } catch (e: ExecutionException) {
                // A process that cannot start is reported as an error, and exit 1 is returned so
                // the caller treats it as a failed command.
                failure("plinto didn't start", "$cli: ${e.message}")
                return 1
            }
            val lines = Lines()
            handler.addProcessListener(OutputListener(lines))
            current = handler
            handler.startNotify()
            // Polls every 100 ms for cancel or stop. On either, the CLI is stopped and awaited
            // before null reports the abort.
            while (!handler.waitFor(100)) {
                if (indicator.isCanceled || stopped) {
                    PlintoCli.stop(handler)
                    handler.waitFor()
                    return null
                }
            }
            // Emits any trailing text that had no final newline.
            lines.flush()
            // A missing exit code counts as failure (1).
            val exit = handler.exitCode ?: 1
            // A CLI without --release-dependencies exits 2 with an unknown-option error.
            if (exit == 2 && lines.unknownOption) {
                failure(
                    "The plinto CLI is older than this plugin: run plinto upgrade",
                    "$cli has no build --release-dependencies, which the IDE builds with.",
                )
            }
            return exit
        }

        /**
         * Posts an error message under this run in the plinto group and returns FAILURE, so
         * callers can return its result directly.
         */
        private fun failure(message: String, detail: String): ProjectTaskRunner.Result {
            event(
                BuildEvents.getInstance().message(message, MessageEvent.Kind.ERROR)
                    .withParentId(id).withGroup(GROUP).withDescription(detail).build(),
            )
            return TaskRunnerResults.FAILURE
        }

        /** Every project the CLI rebuilt and its status, from the CLI's JSON report. */
        private fun built(report: Path): Map<String, String> = try {
            Json.parseToJsonElement(report.readText()).jsonObject.getValue("projects").jsonArray
                .associate {
                    val project = it.jsonObject
                    project.getValue("name").jsonPrimitive.content to
                        project.getValue("status").jsonPrimitive.content
                }
        } catch (e: Exception) {
            emptyMap()
        }

        /** Copies each freshly built module's JVM outputs into its IDEA output directories. */
        private fun mirror(modules: Set<String>): List<String> = runReadActionBlocking {
            modules.mapNotNull { name ->
                val module = ModuleManager.getInstance(project).findModuleByName(name) ?: return@mapNotNull null
                val root = ExternalSystemApiUtil.getExternalProjectPath(module) ?: return@mapNotNull null
                val compiler = CompilerModuleExtension.getInstance(module) ?: return@mapNotNull null
                val targets = listOfNotNull(
                    compiler.compilerOutputUrl?.let { "main" to Path.of(VfsUtilCore.urlToPath(it)) },
                    compiler.compilerOutputUrlForTests?.let { "test" to Path.of(VfsUtilCore.urlToPath(it)) },
                ).toMap()
                Path.of(root) to targets
            }
        }.flatMap { (root, targets) ->
            targets.mapNotNull { (sourceSet, directory) ->
                val built = JvmOutputs.built(root.resolve("build"), sourceSet)
                if (built.isNotEmpty() && JvmOutputs.sync(built, directory)) directory.toString() else null
            }
        }

        /**
         * The CLI writes outside the VFS, so the module directories it built in this workspace
         * are refreshed for IDEA to see the new files.
         */
        private fun refresh(modules: Set<String>, workspace: Workspace) {
            // Only module directories under this workspace's root are refreshed. The refresh runs
            // synchronously (async=false) and recursively.
            val directories = runReadActionBlocking {
                modules.mapNotNull { name ->
                    ModuleManager.getInstance(project).findModuleByName(name)
                        ?.let { ExternalSystemApiUtil.getExternalProjectPath(it) }?.let(Path::of)
                }
            }.filter { it.startsWith(workspace.dir) }
            if (directories.isEmpty()) return
            LocalFileSystem.getInstance().refreshNioFiles(directories, false, true, null)
        }

        private fun output(line: String, type: Key<*>) {
            val events = BuildEvents.getInstance()
            // Anything but stderr is shown as stdout.
            val channel = if (type == ProcessOutputType.STDERR) ProcessOutputType.STDERR else ProcessOutputType.STDOUT
            event(events.output("$line\n").withParentId(id).withOutputType(channel).build())
            BuildMessages.parse(line)?.let { message ->
                event(
                    events.message(message.text, message.kind).withParentId(id).withGroup(GROUP)
                        .withDescription(line)
                        .withFilePosition(FilePosition(message.file, message.line - 1, max(message.column - 1, 0)))
                        .build(),
                )
            }
            // The module in progress goes into the indicator text.
            if (line.startsWith("Building ") || line.startsWith("Releasing ")) {
                indicator.text = line
            }
        }

        private fun event(event: BuildEvent) {
            view.onEvent(id, event)
        }

        /**
         * Splits the CLI's output into lines per stream and notes whether the CLI rejected
         * --release-dependencies.
         */
        inner class Lines {
            /**
             * One buffer per output stream, so fragments of stdout and stderr never join into one
             * line.
             */
            private val pending = mutableMapOf<Key<*>, StringBuilder>()
            var unknownOption = false
                private set

            /**
             * Synchronized because process listener callbacks and the build thread's flush both
             * touch the buffers.
             */
            @Synchronized
            fun add(text: String, outputType: Key<*>) {
                // SYSTEM output is dropped here; the command echo is written through output
                // directly.
                if (outputType == ProcessOutputType.SYSTEM) return
                val buffer = pending.getOrPut(outputType) { StringBuilder() }.append(text)
                while (true) {
                    // Emits each complete line and keeps the rest; "a\r\nb" emits "a" and leaves
                    // "b" until more text or flush.
                    val end = buffer.indexOf("\n")
                    if (end < 0) return
                    val line = buffer.substring(0, end).removeSuffix("\r")
                    buffer.delete(0, end + 1)
                    line(line, outputType)
                }
            }

            @Synchronized
            fun flush() {
                // Whatever is left in each buffer is emitted as a final line, and the buffers are
                // cleared.
                for ((outputType, buffer) in pending) {
                    if (buffer.isNotEmpty()) line(buffer.toString(), outputType)
                }
                pending.clear()
            }

            private fun line(line: String, outputType: Key<*>) {
                // The flag is only a hint; run acts on it only together with exit code 2.
                if (line.startsWith("error: unknown option '--release-dependencies'")) {
                    unknownOption = true
                }
                output(line, outputType)
            }
        }

        /**
         * Stands for the whole run, not for one CLI call. It is attached to the descriptor, so the
         * Build view's stop reaches destroyProcessImpl. Detaching is treated as stopping, and
         * finished always reports exit 0 whatever the result was.
         */
        private inner class Stop : BuildProcessHandler() {
            override fun getExecutionName(): String = "plinto build"
            override fun destroyProcessImpl() {
                stopped = true
                current?.let { PlintoCli.stop(it) }
            }

            override fun detachProcessImpl() = destroyProcessImpl()
            override fun detachIsDefault() = false
            override fun getProcessInput(): OutputStream? = null
            fun finished() = notifyProcessTerminated(0)
        }
    }

    companion object {
        internal val LOG = Logger.getInstance(PlintoBuilds::class.java)
        private const val GROUP = "plinto"

        /**
         * Appended to every invocation; an older CLI that rejects --release-dependencies is
         * detected from its output in Lines.
         */
        private val OPTIONS = listOf("--release-dependencies", "--skip-tests")

        /**
         * When the selection covers every linked module, one "build -a" runs; otherwise one "build
         * -p <dir>" runs per requested directory, in sorted order. An empty all set always yields
         * "build -a". For all={/w/a,/w/b} and requested={/w/b}, the result is [build, -p, /w/b,
         * --release-dependencies, --skip-tests].
         */
        internal fun invocations(all: Set<Path>, requested: Set<Path>): List<List<String>> =
            if (requested.containsAll(all)) {
                listOf(listOf("build", "-a") + OPTIONS)
            } else {
                requested.sorted().map { listOf("build", "-p", it.toString()) + OPTIONS }
            }

        fun getInstance(project: Project): PlintoBuilds = project.service()
    }
}
