// Stand-in for the plinto engine library: the repository API types (VersionGroup, versions, AccessKey).
package build.plinto.repository.api

import java.time.Instant
import java.util.Base64

/** A revision of a version group: each package's versions, newest first, and the version it points each at. */
data class VersionGroup(val name: String, val revision: Long?, val packages: Map<String, List<String>>, val pointers: Map<String, String>)

object ReleaseVersions {
    private val RELEASE = Regex("(.+)-r(\\d+)")

    /** The release line of [version]: `1.4-r12` is release 12 of line `1.4`; other versions have none. */
    fun line(version: String): String? = RELEASE.matchEntire(version)?.groupValues?.get(1)
}

object RepositoryApi {
    private val PARTS = Regex("\\d+|[^\\W\\d_]+")

    /** Compares part by part (runs of digits or of letters); numeric parts as numbers, and they sort after words. */
    val VERSION_ORDER: Comparator<String> = Comparator { a, b ->
        val x = PARTS.findAll(a).map { it.value }.toList()
        val y = PARTS.findAll(b).map { it.value }.toList()
        for (k in 0 until minOf(x.size, y.size)) {
            val p = x[k]
            val q = y[k]
            val c = when {
                p[0].isDigit() && q[0].isDigit() -> p.trimStart('0').let { u -> q.trimStart('0').let { v -> if (u.length != v.length) u.length - v.length else u.compareTo(v) } }
                p[0].isDigit() -> 1
                q[0].isDigit() -> -1
                else -> p.compareTo(q)
            }
            if (c != 0) return@Comparator c
        }
        (x.size - y.size).takeIf { it != 0 } ?: a.compareTo(b)
    }
}

/** An access key: three dot-separated base64url parts, the middle one JSON with `exp` in epoch seconds. */
class AccessKey(val expires: Instant?) {
    companion object {
        private val EXP = Regex("\"exp\"\\s*:\\s*(\\d+)")

        fun parse(key: String): AccessKey? {
            val parts = key.trim().split('.')
            if (parts.size != 3) return null
            val claims = runCatching { String(Base64.getUrlDecoder().decode(parts[1])) }.getOrNull() ?: return null
            if (!claims.trimStart().startsWith("{")) return null
            return AccessKey(EXP.find(claims)?.groupValues?.get(1)?.toLongOrNull()?.let(Instant::ofEpochSecond))
        }
    }
}
