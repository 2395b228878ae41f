// Stand-in for the IntelliJ Platform: a file system of virtual files.
package com.intellij.openapi.vfs;

import java.nio.file.Path;

public abstract class VirtualFileSystem {
    public Path getNioPath(VirtualFile file) { return file.toNioPath(); }
}
