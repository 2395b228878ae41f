package build.plinto.intellij.tasks

import java.nio.file.Path

/**
 * The plinto tasks of a tool-window tree node. A workspace folder gets the workspace phases; a project
 * folder gets its project phases, plus `run` when its build is runnable (a `*-service` build, or
 * `node-web`). Each task becomes one CLI argument list: `<task> -a` for the workspace, `<task> -p
 * <folder>` for a project.
 */
object PlintoTasks {
    data class Task(val name: String, val description: String)

    /** The workspace phases: each covers every project of the workspace. */
    private val WORKSPACE = listOf(
        Task("build", "plinto build -a: builds every project, each against the workspace's releases of the projects it needs"),
        Task("release", "plinto release -a: releases every project into the workspace, the ones others need first"),
        Task("clean", "plinto clean -a: deletes every project's build folder")
    )

    /** The phases a project folder gets; a runnable project also gets [RUN] below. */
    private val PROJECT = listOf(
        Task("build", "plinto build: builds it with its tests, against the workspace's releases of the projects it needs"),
        Task("release", "plinto release: builds it as a release, into the workspace for the projects that need it"),
        Task("clean", "plinto clean: deletes its build folder")
    )

    /** The per-project run phase, added for a runnable build (see [runs]). */
    private val RUN = Task("run", "plinto run: builds it without tests, then runs it until stopped (its console takes no input)")

    /** The tasks a workspace folder gets. */
    fun workspace(): List<Task> = WORKSPACE

    /** The tasks a project folder gets: its project phases, plus [RUN] when it is runnable. */
    fun project(build: String): List<Task> = if (runs(build)) PROJECT + RUN else PROJECT

    /** Whether a project's build is runnable, so its tree node gets the [RUN] task. */
    fun runs(build: String): Boolean = build.endsWith("-service") || build == "node-web"

    /**
     * The CLI argument lists that run [tasks] for the folder they are for: a workspace folder runs them
     * against `-a` (every project), a project folder against `-p <folder>`; [arguments] are appended to
     * every task. Throws when a task isn't one this folder gets ("plinto has no task ... here").
     */
    fun commands(dir: Path, workspace: Boolean, tasks: List<String>, arguments: List<String>): List<List<String>> =
        tasks.map { task ->
            val known = if (workspace) WORKSPACE else PROJECT + RUN
            // A project folder accepts `run` even when its build isn't runnable, since the check
            // uses PROJECT plus RUN without calling [runs].
            require(known.any { it.name == task }) { "plinto has no task $task here" }
            val target = if (workspace) listOf("-a") else listOf("-p", dir.toString())
            // For example, `release` on project folder /w/app with arguments [--x] gives [release,
            // -p, /w/app, --x]. The arguments always come after the target.
            listOf(task) + target + arguments
        }

    /**
     * The group name under which the tasks are listed.
     */
    const val GROUP = "plinto"
}
