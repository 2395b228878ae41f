// Stand-in for the plinto engine library: engine settings ($PLINTO_HOME, access key), session logging, ConfigFailure.
package build.plinto.engine

import build.plinto.config.Conf
import build.plinto.config.ConfException
import build.plinto.config.ConfList
import build.plinto.config.ConfValue
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

/** Asked for a fresh access key: [refused] when the repository has just turned a request down. */
fun interface AccessKeyRenewal {
    fun renew(refused: Boolean): String?
}

interface SessionLogger : BuildLogger {
    fun lifecycle(message: String)
}

/** A conf error in [file], a file other than the one being loaded. */
class ConfigFailure(val file: Path, override val cause: ConfException) : RuntimeException("$file: ${cause.message}", cause)

/** Hands out the access key, read afresh on each use. */
class LoginProxy(private val read: () -> String?) {
    val accessKey: String? get() = read()
}

data class EngineSettings(
    val repository: String?,
    val organizations: List<String>?,
    val defaultOrganization: String?,
    val accessKeyFile: Path?,
    val accessKeyOverride: String?,
    val renewal: AccessKeyRenewal?,
    val repositoryOverride: String? = null,
) {
    /** The override, else the key file's content; read afresh on each use. */
    val accessKey: String?
        get() = accessKeyOverride ?: accessKeyFile?.takeIf { Files.isRegularFile(it) }?.readText()?.trim()?.ifEmpty { null }

    val loginProxy: LoginProxy get() = LoginProxy { accessKey }

    /** [name], else the configured organization, else the only one listed. */
    fun organization(name: String?): String = name ?: defaultOrganization ?: organizations?.singleOrNull()
        ?: throw BuildFailure("no organization is configured: set organization in settings.conf")

    /** The repository address of [organization]: `<repository>/<organization>`. */
    fun requireRepository(organization: String): String {
        val base = repositoryOverride ?: repository
            ?: throw BuildFailure("no repository is configured: set repository in settings.conf or PLINTO_REPOSITORY")
        return "${base.trimEnd('/')}/$organization"
    }

    companion object {
        /** From `$PLINTO_HOME/settings.conf` and `$PLINTO_HOME/access-key`; PLINTO_REPOSITORY and PLINTO_ACCESS_KEY override them. */
        fun fromEnvironment(renewal: AccessKeyRenewal? = null, env: Map<String, String> = System.getenv()): EngineSettings {
            val home = plintoHome(env)
            val file = home.resolve("settings.conf")
            val conf = if (Files.isRegularFile(file)) {
                try { Conf.parse(file.readText()) } catch (e: ConfException) { throw ConfigFailure(file, e) }
            } else null
            fun value(key: String) = (conf?.get(key) as? ConfValue)?.text
            return EngineSettings(
                repository = env["PLINTO_REPOSITORY"]?.ifBlank { null } ?: value("repository"),
                organizations = (conf?.get("organizations") as? ConfList)?.items?.mapNotNull { (it as? ConfValue)?.text },
                defaultOrganization = value("organization"),
                accessKeyFile = home.resolve("access-key"),
                accessKeyOverride = env["PLINTO_ACCESS_KEY"]?.ifBlank { null },
                renewal = renewal,
            )
        }
    }
}

internal fun plintoHome(env: Map<String, String>): Path =
    env["PLINTO_HOME"]?.ifBlank { null }?.let { Path.of(it) } ?: Path.of(System.getProperty("user.home"), ".plinto")
