// Stand-in for the plinto engine library: the engine's error and build logger (build.plinto.plugin).
package build.plinto.plugin

/** The engine's error: a build, repository or setup problem, told in its message. */
open class BuildFailure(message: String) : RuntimeException(message)

interface BuildLogger {
    fun step(name: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
}
