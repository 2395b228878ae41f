// Stand-in for the IntelliJ Platform: a virtual file over a java.nio.file.Path.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class VirtualFile {
    private final Path file;

    public VirtualFile(Path file) {
        this.file = file.toAbsolutePath().normalize();
    }

    public String getName() { return file.getFileName() == null ? file.toString() : file.getFileName().toString(); }
    public String getPath() { return file.toString().replace('\\', '/'); }
    public String getUrl() { return VfsUtilCore.pathToUrl(getPath()); }
    public boolean isDirectory() { return Files.isDirectory(file); }
    public boolean exists() { return Files.exists(file); }
    /**
     * Follows the file on disk, so a deleted and recreated file counts as valid again, whereas a
     * platform VirtualFile stays invalid once its file is deleted.
     */
    public boolean isValid() { return exists(); }
    public Path toNioPath() { return file; }
    public VirtualFileSystem getFileSystem() { return LocalFileSystem.getInstance(); }

    public VirtualFile getParent() {
        return file.getParent() == null ? null : new VirtualFile(file.getParent());
    }

    public VirtualFile[] getChildren() {
        if (!isDirectory()) return new VirtualFile[0];
        try (Stream<Path> children = Files.list(file)) {
            return children.sorted().map(VirtualFile::new).toArray(VirtualFile[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(file); }

    @Override public boolean equals(Object o) { return o instanceof VirtualFile && ((VirtualFile) o).file.equals(file); }
    @Override public int hashCode() { return file.hashCode(); }
    @Override public String toString() { return getPath(); }
}
