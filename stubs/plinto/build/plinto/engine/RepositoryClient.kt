// Stand-in for the plinto engine library: the repository client, reading a repository folder instead of a server.
package build.plinto.engine

import build.plinto.config.Conf
import build.plinto.config.ConfException
import build.plinto.config.ConfList
import build.plinto.config.ConfObject
import build.plinto.config.ConfValue
import build.plinto.config.Dependency
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.repository.api.AccessKey
import build.plinto.repository.api.ReleaseVersions
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.VersionGroup
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText

object RepositoryAccess {
    /** A client of the repository at [address] (a folder path or `file:` URL); [proxy] has no use for a folder. */
    fun client(address: String, settings: EngineSettings, logger: BuildLogger, proxy: String?): RepositoryClient =
        RepositoryClient(address, settings, logger)
}

class RepositoryClient internal constructor(
    private val address: String,
    private val settings: EngineSettings,
    private val logger: BuildLogger,
) {
    class Released(val jar: Path, val sources: Path?, val group: String?, val source: Source?)
    class Source(val git: String, val branch: String?, val path: String?)

    private val root: Path = if (address.startsWith("file:")) Path.of(URI(address)) else Path.of(address)

    fun versionGroups(): List<String> = request {
        val groups = root.resolve("groups")
        if (groups.isDirectory()) groups.listDirectoryEntries().filter { it.isDirectory() }.map { it.name }.sorted() else emptyList()
    }

    /** The group's highest revision. */
    fun latestVersionGroup(name: String): VersionGroup {
        val revision = request {
            val dir = root.resolve("groups").resolve(name)
            if (dir.isDirectory()) dir.listDirectoryEntries("*.conf").mapNotNull { it.nameWithoutExtension.toLongOrNull() }.maxOrNull() else null
        } ?: throw BuildFailure("the repository $address has no version group $name")
        return versionGroup(name, revision)
    }

    fun versionGroup(name: String, revision: Long): VersionGroup = request {
        val file = root.resolve("groups").resolve(name).resolve("$revision.conf")
        if (!Files.isRegularFile(file)) throw BuildFailure("the repository $address has no version group $name@$revision")
        val conf = read(file)
        val packages = (conf["packages"] as? ConfObject)?.entries?.mapValues { (_, entry) ->
            when (val versions = entry.value) {
                is ConfList -> versions.items.mapNotNull { (it as? ConfValue)?.text }
                is ConfValue -> listOf(versions.text)
                else -> emptyList()
            }
        }
        val pointers = (conf["pointers"] as? ConfObject)?.entries?.mapNotNull { (id, entry) -> (entry.value as? ConfValue)?.let { id to it.text } }
        VersionGroup(name, revision, packages.orEmpty(), pointers.orEmpty().toMap())
    }

    /** Release [version] of package [id]: its jar, sources jar, maven group and source. */
    fun released(id: String, version: String): Released = request {
        val dir = root.resolve("packages").resolve(id).resolve(version)
        val jar = dir.resolve("$id-$version.jar")
        if (!Files.isRegularFile(jar)) throw BuildFailure("the repository $address has no release $version of $id")
        val sources = dir.resolve("$id-$version-sources.jar").takeIf { Files.isRegularFile(it) }
        val release = dir.resolve("release.conf").takeIf { Files.isRegularFile(it) }?.let(::read)
        val source = release?.get("source") as? ConfObject
        fun ConfObject.value(key: String) = (this[key] as? ConfValue)?.text
        Released(jar, sources, release?.value("group"), source?.value("git")?.let { Source(it, source.value("branch"), source.value("path")) })
    }

    private fun read(file: Path): ConfObject =
        try { Conf.parse(file.readText()) } catch (e: ConfException) { throw BuildFailure("the repository $address has a broken ${root.relativize(file)}: ${e.message}") }

    /** Checks the access key (when the repository folder holds an `access` file) before reading. */
    private fun <T> request(read: () -> T): T {
        if (!root.isDirectory()) throw BuildFailure("the repository $address cannot be reached: no such folder")
        var key = settings.accessKey
        if (key != null) settings.renewal?.renew(false)?.let { key = it }
        if (Files.exists(root.resolve("access"))) {
            val refusal = when {
                key == null -> "no access key"
                AccessKey.parse(key!!)?.expires?.isAfter(Instant.now()) == false -> "the access key has expired"
                else -> null
            }
            if (refusal != null) {
                settings.renewal?.renew(true)
                throw BuildFailure("the repository $address refused the request: $refusal")
            }
        }
        return read()
    }
}

object VersionSelection {
    /** An exact version selects itself; a release line selects its newest listed release; nothing else selects anything. */
    fun matching(dependency: Dependency.Package, versions: List<String>): List<String> {
        if (dependency.version in versions) return listOf(dependency.version)
        return listOfNotNull(versions.filter { ReleaseVersions.line(it) == dependency.version }.maxWithOrNull(RepositoryApi.VERSION_ORDER))
    }
}
