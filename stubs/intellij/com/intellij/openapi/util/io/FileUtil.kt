// Stand-in for the IntelliJ Platform: FileUtil.
package com.intellij.openapi.util.io

import java.nio.file.Path

object FileUtil {
    @JvmStatic
    fun pathsEqual(a: String?, b: String?): Boolean =
        a == b || a != null && b != null && Path.of(a).normalize() == Path.of(b).normalize()
}
