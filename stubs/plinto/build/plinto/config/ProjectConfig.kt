// Stand-in for the plinto engine library: plinto.conf (ProjectConfig) and declared dependencies.
package build.plinto.config

import java.nio.file.Path
import kotlin.io.path.readText

sealed class Dependency {
    data class Package(val id: String, val version: String, val position: Position) : Dependency()
}

class ProjectConfig(
    val name: String,
    val version: String?,
    val build: String,
    val jdk: Int?,
    val languageLevel: String?,
    val compilerArgs: List<String>,
    val main: String?,
    val dependencies: Map<String, String>,
    val buildDependencies: Map<String, String>,
    val testDependencies: Map<String, String>,
    val dependencyResolution: Map<String, String>,
) {
    companion object {
        internal const val FILE = "plinto.conf"
        private val BLOCKS = listOf("dependencies", "build-dependencies", "test-dependencies", "dependency-resolution")

        fun from(root: ConfObject, dir: Path? = null): ProjectConfig {
            val values = HashMap<String, String>()
            var compilerArgs = emptyList<String>()
            val blocks = BLOCKS.associateWith { LinkedHashMap<String, String>() }
            for (entry in root.entries.values) {
                when (entry.key) {
                    "name", "version", "build", "language-level", "main" -> values[entry.key] = entry.string()
                    "jdk" -> values["jdk"] = entry.string().also {
                        if (it.toIntOrNull() == null) throw ConfException("'jdk' must be a number", entry.value.position)
                    }
                    "compiler-args" -> compilerArgs = entry.list()
                    in BLOCKS -> for (dependency in entry.obj().entries.values) {
                        blocks.getValue(entry.key)[dependency.key] = dependency.string()
                    }
                    else -> throw ConfException("unknown key '${entry.key}'", entry.keyPosition)
                }
            }
            return ProjectConfig(
                values["name"] ?: dir?.fileName?.toString() ?: "", values["version"], values["build"] ?: "java-library",
                values["jdk"]?.toInt(), values["language-level"], compilerArgs, values["main"],
                blocks.getValue(BLOCKS[0]), blocks.getValue(BLOCKS[1]), blocks.getValue(BLOCKS[2]), blocks.getValue(BLOCKS[3]),
            )
        }

        fun load(dir: Path): ProjectConfig = from(Conf.parse(dir.resolve(FILE).readText()), dir)
    }
}

internal fun ConfEntry.string(): String =
    (value as? ConfValue)?.text ?: throw ConfException("'$key' must be a value", value.position)

internal fun ConfEntry.list(): List<String> = (value as? ConfList)?.items?.map {
    (it as? ConfValue)?.text ?: throw ConfException("'$key' must be a list of values", it.position)
} ?: throw ConfException("'$key' must be a list", value.position)

internal fun ConfEntry.obj(): ConfObject = value as? ConfObject ?: throw ConfException("'$key' must be an object", value.position)
