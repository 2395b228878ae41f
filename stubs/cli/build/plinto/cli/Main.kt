// Stand-in for the plinto CLI: builds, releases, cleans and runs projects with javac.
package build.plinto.cli

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.EngineSettings
import build.plinto.engine.SessionLogger
import build.plinto.engine.model.DependencyScope
import build.plinto.engine.model.DependencyScope.COMPILE
import build.plinto.engine.model.DependencyScope.PROVIDED
import build.plinto.engine.model.DependencyScope.RUNTIME
import build.plinto.engine.model.ProjectModel
import build.plinto.engine.model.WorkspaceModel
import build.plinto.engine.model.WorkspaceModelBuilder
import build.plinto.plugin.BuildFailure
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories
import kotlin.io.path.copyTo
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import kotlin.system.exitProcess

object Main {
    private const val USAGE = "usage: plinto build|release|clean (-a | -p <dir>) [--release-dependencies] " +
        "[--skip-tests] [--report <file>]\n       plinto run -p <dir>"

    private class Usage(message: String) : Exception(message)

    /** Engine messages: warnings and errors go to stderr, the rest is dropped. */
    private object Log : SessionLogger {
        override fun step(name: String) {}
        override fun info(message: String) {}
        override fun lifecycle(message: String) {}
        override fun warn(message: String) = System.err.println("warning: $message")
        override fun error(message: String) = System.err.println("error: $message")
    }

    @JvmStatic
    fun main(args: Array<String>) {
        exitProcess(
            try {
                run(args.toList())
            } catch (e: Usage) {
                System.err.println("error: ${e.message}\n$USAGE")
                2
            } catch (e: Exception) {
                System.err.println("error: ${e.message ?: e}")
                1
            },
        )
    }

    private fun run(args: List<String>): Int {
        val command = args.firstOrNull() ?: throw Usage("no command given")
        if (command !in listOf("build", "release", "clean", "run")) throw Usage("unknown command '$command'")
        var all = false
        var dir: String? = null
        var deps = false
        var skipTests = false
        var report: String? = null
        val rest = args.drop(1).iterator()
        fun value(option: String) = if (rest.hasNext()) rest.next() else throw Usage("$option needs a value")
        for (arg in rest) when (arg) {
            "-a" -> all = true
            "-p" -> dir = value(arg)
            "--release-dependencies" -> deps = true
            "--skip-tests" -> skipTests = true
            "--report" -> report = value(arg)
            else -> throw Usage("unknown option '$arg'")
        }
        if (all == (dir != null) || command == "run" && all) throw Usage("give either -a or -p <dir>")

        val cwd = Path.of("").toAbsolutePath()
        val config = WorkspaceConfig.locate(cwd)?.workspace
            ?: throw BuildFailure("no plinto-workspace.conf in $cwd or above it")
        val model = WorkspaceModelBuilder(config, EngineSettings.fromEnvironment(), Log, false) {}.build()
        val named = model.projects.associateBy { it.name }
        fun needs(p: ProjectModel) = p.modules.mapNotNull { named[it.project] }
        val roots = if (all) model.projects else listOf(
            model.projects.find { real(it.dir) == real(cwd.resolve(dir!!)) }
                ?: throw BuildFailure("no project of the workspace in $dir"),
        )
        val main = if (command == "run") roots[0].main ?: throw BuildFailure("${roots[0].name} has no main class") else null

        // the projects this run covers, each after the ones it needs
        val order = LinkedHashSet<ProjectModel>()
        fun visit(p: ProjectModel, path: Set<ProjectModel>) {
            if (p in order || p in path) return
            if (all || deps || main != null) needs(p).forEach { visit(it, path + p) }
            order += p
        }
        roots.forEach { visit(it, emptySet()) }

        val status = LinkedHashMap<String, String>()
        for (p in order) status[p.name] = when {
            command == "clean" -> {
                println("Cleaning ${p.name}")
                if (p.dir.resolve("build").toFile().deleteRecursively()) "succeeded"
                else "failed".also { System.err.println("error: could not delete ${p.dir.resolve("build")}") }
            }
            needs(p).any { status[it.name].let { s -> s != null && s != "succeeded" } } -> "skipped"
            else -> {
                println(if (command == "release") "Releasing ${p.name}" else "Building ${p.name}")
                try {
                    val built = compile(p, "main", model.classpath(p, setOf(COMPILE, PROVIDED))) &&
                        (skipTests || main != null || compile(p, "test", outputs(p) + model.classpath(p, DependencyScope.values().toSet())))
                    if (built && command == "release") pack(p)
                    if (built) "succeeded" else "failed"
                } catch (e: Exception) {
                    System.err.println("error: ${e.message ?: e}")
                    "failed"
                }
            }
        }
        report?.let { file ->
            Path.of(file).writeText(status.entries.joinToString(",", "{\"projects\":[", "]}\n") { (name, s) ->
                "{\"name\":${quote(name)},\"status\":\"$s\"}"
            })
        }
        if (status.values.any { it != "succeeded" }) return 1
        if (main == null) return 0

        val p = roots[0]
        val classpath = (outputs(p) + model.classpath(p, setOf(COMPILE, RUNTIME))).joinToString(File.pathSeparator)
        val process = ProcessBuilder(tool("java"), "-cp", classpath, main).inheritIO().start()
        // a stopped CLI takes the program and whatever it started along
        Runtime.getRuntime().addShutdownHook(Thread {
            process.descendants().forEach { it.destroy() }
            process.destroy()
        })
        return if (process.waitFor() == 0) 0 else 1
    }

    private fun real(path: Path): Path = runCatching { path.toRealPath() }.getOrElse { path.toAbsolutePath().normalize() }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun tool(name: String) = Path.of(System.getProperty("java.home"), "bin", name).toString()

    private fun outputs(p: ProjectModel, set: String = "main") =
        listOf(p.dir.resolve("build/classes/java/$set"), p.dir.resolve("build/resources/$set"))

    /** The jars and project outputs that p's dependencies of [scopes] bring, with what those need in turn. */
    private fun WorkspaceModel.classpath(
        p: ProjectModel,
        scopes: Set<DependencyScope>,
        into: MutableSet<Path> = LinkedHashSet(),
        seen: MutableSet<String> = HashSet(),
    ): Set<Path> {
        if (!seen.add(p.name)) return into
        p.libraries.filter { it.scope in scopes }
            .forEach { dependency -> into += libraries.find { it.id == dependency.library }?.classes.orEmpty() }
        for (module in p.modules.filter { it.scope in scopes }) {
            val needed = projects.find { it.name == module.project } ?: continue
            into += outputs(needed)
            classpath(needed, setOf(COMPILE, RUNTIME), into, seen)
        }
        return into
    }

    /** Copies the resources of source set [set] and compiles its Java sources; false when javac fails. */
    private fun compile(p: ProjectModel, set: String, classpath: Collection<Path>): Boolean {
        val (classes, resources) = outputs(p, set)
        for (out in listOf(classes, resources)) {
            out.toFile().deleteRecursively()
            out.createDirectories()
        }
        val res = p.dir.resolve("src/$set/resources")
        if (res.isDirectory()) Files.walk(res).use { files ->
            files.forEach { f ->
                val target = resources.resolve(res.relativize(f).toString())
                if (f.isDirectory()) target.createDirectories() else f.copyTo(target, true)
            }
        }
        val src = p.dir.resolve("src/$set/java")
        val sources = if (!src.isDirectory()) emptyList() else Files.walk(src).use { files ->
            files.filter { it.isRegularFile() && it.toString().endsWith(".java") }
                .map { it.toAbsolutePath().normalize().toString() }.toList()
        }
        if (sources.isEmpty()) return true
        val args = listOf("-d", classes.toString(), "-encoding", "UTF-8", "-cp", classpath.joinToString(File.pathSeparator)) +
            p.compilerArgs + sources
        val javac = ToolProvider.getSystemJavaCompiler()
        val exit = javac?.run(null, null, null, *args.toTypedArray())
            ?: ProcessBuilder(listOf(tool("javac")) + args).inheritIO().start().waitFor()
        return exit == 0
    }

    /** Packs the main classes and resources into build/libs/<name>-<version>.jar. */
    private fun pack(p: ProjectModel) {
        val jar = p.dir.resolve("build/libs/${p.name}-${p.version ?: "0"}.jar")
        jar.parent.createDirectories()
        val manifest = Manifest().apply { mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0" }
        val names = HashSet<String>()
        JarOutputStream(jar.outputStream(), manifest).use { out ->
            for (dir in outputs(p)) if (dir.isDirectory()) Files.walk(dir).use { files ->
                files.filter { it.isRegularFile() }.forEach { f ->
                    val name = dir.relativize(f).joinToString("/")
                    if (names.add(name)) {
                        out.putNextEntry(JarEntry(name))
                        f.inputStream().use { it.copyTo(out) }
                        out.closeEntry()
                    }
                }
            }
        }
    }
}
