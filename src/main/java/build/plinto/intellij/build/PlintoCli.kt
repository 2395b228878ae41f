package build.plinto.intellij.build

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.EnvironmentUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

/**
 * Resolution and wiring for the Plinto CLI.
 */
object PlintoCli {

    /**
     * Configured path, then `PATH`, then `$PLINTO_HOME/cli/bin`. `PLINTO_CLI`
     * is a hard pin: it is returned without checking that the file exists.
     */
    fun find(
        environment: Map<String, String> = EnvironmentUtil.getEnvironmentMap(),
        own: Map<String, String> = System.getenv(),
    ): Path? {
        // The process's own variables take precedence over the environment map.
        val pinned = own["PLINTO_CLI"] ?: environment["PLINTO_CLI"]
        // A blank pin falls through to the search below rather than producing an empty path.
        if (pinned != null && pinned.isNotBlank()) return Path.of(pinned)

        // Empty PATH entries are skipped, so "/usr/bin::/opt/bin" yields two candidates, and the
        // first that is a regular file wins.
        val fromPath = environment["PATH"].orEmpty()
            .split(File.pathSeparator)
            .filter { it.isNotBlank() }
            .map { Path.of(it, executable) }
            .firstOrNull { Files.isRegularFile(it) }
        if (fromPath != null) return fromPath

        // A blank PLINTO_HOME counts as unset and falls back to ~/.plinto.
        val home = environment["PLINTO_HOME"]
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) }
            ?: Path.of(System.getProperty("user.home"), ".plinto")
        val candidate = home.resolve("cli/bin/$executable")
        // Returns null when nothing is found, so callers must handle a missing CLI.
        return if (Files.isRegularFile(candidate)) candidate else null
    }

    /**
     * The CLI's launcher file name; a `.bat` on Windows.
     */
    private val executable: String =
        if (SystemInfo.isWindows) "plinto.bat" else "plinto"

    /**
     * Builds the command line for the CLI with args, run in dir.
     */
    fun command(
        cli: Path,
        dir: Path,
        args: List<String>,
        repositoryOverride: String?,
        environment: Map<String, String> = emptyMap(),
        parentEnvironment: Boolean = true,
    ): GeneralCommandLine =
        // The parent environment is inherited unless disabled; output is
        // decoded as UTF-8 regardless of the platform default.
        GeneralCommandLine(listOf(cli.toString()) + args)
            .withWorkingDirectory(dir)
            .withParentEnvironmentType(
                if (parentEnvironment) GeneralCommandLine.ParentEnvironmentType.CONSOLE
                else GeneralCommandLine.ParentEnvironmentType.NONE,
            )
            .withCharset(Charsets.UTF_8)
            .withEnvironment(environment).also { command ->
                if (!repositoryOverride.isNullOrBlank()) {
                    // Set after the caller's map so a non-blank override wins over any
                    // PLINTO_REPOSITORY the caller passed; surrounding whitespace is dropped.
                    command.withEnvironment("PLINTO_REPOSITORY", repositoryOverride.trim())
                }
            }

    /**
     * Stops the handler by descending the process tree so that the CLI's
     * children are reached, then the process itself.
     */
    fun stop(handler: KillableProcessHandler) {
        // Descendants are collected before the parent is destroyed, since once it exits its
        // children may be reparented and no longer reachable from its handle.
        handler.process.toHandle().descendants().forEach { it.destroy() }
        handler.destroyProcess()
    }
}
