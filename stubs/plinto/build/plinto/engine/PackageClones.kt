// Stand-in for the plinto engine library: package clones over git, and the build service client (no build service can be had here).
package build.plinto.engine

import build.plinto.config.WorkspaceConfig
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.VersionGroup
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

/** Where a package's source lives. */
data class PackageSource(val git: String, val branch: String?, val path: String?)

/** The build service: none is configured here, so [configured] is always null. */
class BuildServiceClient(val url: String) {
    fun ssh(): String? = null
    fun source(id: String): PackageSource? = null

    companion object {
        fun configured(settings: EngineSettings, organization: String): BuildServiceClient? = null
    }
}

/** The git address as reached through the build service's ssh proxy: unchanged, as there is none. */
fun sshRemote(url: String, ssh: () -> String?, git: String): String = git

class GitSourceControl(val includeMerge: Boolean, val repoBase: String?, val accessKey: () -> String?) {
    /** `git clone [--branch b] <remote> <into>`; each output line goes to [out]; a failure is a BuildFailure with git's message. */
    fun clone(remote: String, branch: String?, into: Path, out: (String) -> Unit) {
        into.parent?.let { Files.createDirectories(it) }
        val auth = accessKey().takeIf { repoBase != null && remote.startsWith(repoBase) }
            ?.let { listOf("-c", "http.extraHeader=Authorization: Bearer $it") }.orEmpty()
        val command = listOf("git") + auth + listOf("clone") + (branch?.let { listOf("--branch", it) } ?: emptyList()) + listOf(remote, into.toString())
        val process = try {
            ProcessBuilder(command).redirectErrorStream(true).apply { environment()["GIT_TERMINAL_PROMPT"] = "0" }.start()
        } catch (e: java.io.IOException) {
            throw BuildFailure("git could not be started: ${e.message}")
        }
        val lines = mutableListOf<String>()
        val reader = thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine { line -> synchronized(lines) { lines += line }; out(line) }
        }
        val exit = try { process.waitFor() } catch (e: InterruptedException) { process.destroy(); throw e }
        reader.join(1000)
        if (exit != 0) {
            val message = synchronized(lines) { lines.filter { it.isNotBlank() }.takeLast(3).joinToString("; ") }
            throw BuildFailure("git clone $remote failed: ${message.ifEmpty { "exit code $exit" }}")
        }
    }
}

class PackageClones(
    private val resolve: (String) -> PackageSource?,
    private val released: (String, String) -> PackageSource?,
    private val git: GitSourceControl,
    private val viaProxy: (String) -> String,
    private val out: (String) -> Unit,
) {
    /** Clones the source of the newest version of [id] in the group into `src/<repo name>`; returns the project folder in it. */
    fun clone(src: Path, id: String, group: () -> VersionGroup): Path {
        val read = group()
        val version = read.packages[id]?.maxWithOrNull(RepositoryApi.VERSION_ORDER)
            ?: throw BuildFailure("version group ${WorkspaceConfig.versionGroupValue(read.name, read.revision)} has no package $id")
        val source = resolve(id) ?: released(id, version) ?: throw BuildFailure("$id has no source to clone")
        val repo = source.git.trimEnd('/').substringAfterLast('/').substringAfterLast(':').removeSuffix(".git")
        val into = src.resolve(repo)
        // Packages of one repository share its clone.
        if (!Files.isDirectory(into.resolve(".git"))) git.clone(viaProxy(source.git), source.branch, into, out)
        val project = source.path?.let { into.resolve(it).normalize() } ?: into
        if (!Files.isRegularFile(project.resolve("plinto.conf"))) throw BuildFailure("$id: $project holds no plinto.conf")
        return project
    }
}
