// Stand-in for the IntelliJ Platform: the local file system; refreshes do nothing, files are read as they are.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public class LocalFileSystem extends VirtualFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() { return INSTANCE; }

    public VirtualFile findFileByNioFile(Path file) { return Files.exists(file) ? new VirtualFile(file) : null; }
    public VirtualFile refreshAndFindFileByNioFile(Path file) { return findFileByNioFile(file); }
    public VirtualFile findFileByPath(String path) { return findFileByNioFile(Path.of(path)); }
    public void refreshNioFiles(Iterable<? extends Path> files, boolean async, boolean recursive, Runnable onFinish) {
        if (onFinish != null) onFinish.run();
    }
}
