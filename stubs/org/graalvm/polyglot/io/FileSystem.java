// Stand-in for the polyglot SDK's FileSystem: the file system a context's guest code uses; declares the methods this project bridges.
package org.graalvm.polyglot.io;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Set;

public interface FileSystem {

    Path parsePath(URI uri);

    Path parsePath(String path);

    Path toAbsolutePath(Path path);

    Path toRealPath(Path path, LinkOption... linkOptions) throws IOException;

    void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException;

    void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException;

    void delete(Path path) throws IOException;

    SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException;
}
