// Stand-in for the IntelliJ Platform: VFS utilities; refreshes do nothing.
package com.intellij.openapi.vfs

import java.io.File

object VfsUtil {
    @JvmStatic
    fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: File) {}
}

object VfsUtilCore {
    @JvmStatic
    fun urlToPath(url: String?): String = url.orEmpty().removePrefix("file://")

    @JvmStatic
    fun pathToUrl(path: String): String = "file://$path"
}
