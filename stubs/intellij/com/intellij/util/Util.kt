// Stand-in for the IntelliJ Platform: Function and EnvironmentUtil.
package com.intellij.util

fun interface Function<Param, Result> {
    fun `fun`(param: Param): Result
}

object EnvironmentUtil {
    @JvmStatic
    fun getEnvironmentMap(): Map<String, String> = System.getenv()
}
