/*
 * Tests a ForeignFileSystem whose peer is a DefaultFileSystem, held by handle on the opposite end
 * of a ProcessIsolate connection. Every call therefore crosses the boundary and acts on real files
 * in a JUnit temporary folder. Each test builds paths through parsePath and uses them in file
 * system calls and byte channels. It then checks the outcome through the foreign objects and also
 * directly with java.nio.file.Files on the host folder. Each test instance opens its own
 * connection in field initializers and closes it after the test.
 */
package com.oracle.truffle.polyglot.isolate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.io.DefaultFileSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemTest {

    /**
     * Both dispatch arguments are the same factory method, so the two ends of this connection
     * serve foreign calls the same way.
     */
    private final ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
    /**
     * ReferenceHandles.create registers the DefaultFileSystem and yields its handle. The peer
     * pairs that handle with the opposite end, so calls on fileSystem are sent across and run on
     * the registered object.
     */
    private final ForeignFileSystem fileSystem = ForeignFileSystemGen.create(Peer.create(toIsolate.opposite(), ReferenceHandles.create(new DefaultFileSystem())));

    /**
     * JUnit gives each test a fresh temporary folder, so CREATE_NEW and createDirectory start from
     * an empty folder.
     */
    @TempDir Path hostFolder;

    @AfterEach
    void close() {
        // callAfterTheIsolateDiedIsCancelled closes the connection itself before this runs.
        toIsolate.close();
    }

    /**
     * Sends the string form of a name under the temporary folder across and gets a foreign path
     * back. An empty name gives the folder itself.
     */
    private Path parse(String name) {
        return fileSystem.parsePath(hostFolder.resolve(name).toString());
    }

    @Test
    void parseWriteAndReadBack() throws IOException {
        // This path is parsed from a URI rather than a string. The directory gets owner-only
        // permissions, which the last assertion reads back from the host.
        Path dir = fileSystem.parsePath(hostFolder.resolve("data").toUri());
        fileSystem.createDirectory(dir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        Path file = dir.resolve("a.txt");
        // CREATE_NEW fails if the file already exists, so the channel starts on an empty file.
        // READ and WRITE let the same channel read back what it wrote.
        try (SeekableByteChannel channel = fileSystem.newByteChannel(file, Set.of(CREATE_NEW, READ, WRITE))) {
            ByteBuffer src = ByteBuffer.wrap("hello".getBytes(UTF_8));
            assertEquals(5, channel.write(src));
            assertFalse(src.hasRemaining());
            // The destination already holds one byte, so the read appends from position 1. Five
            // bytes land at positions 1 to 5, and positions 0 to 6 spell '>hello'.
            ByteBuffer dst = ByteBuffer.allocate(8).put((byte) '>');
            // position(0) returns the channel, so seeking and reading chain. A count of 5 shows
            // that the rewind took effect across the boundary.
            assertEquals(5, channel.position(0).read(dst));
            assertEquals(">hello", new String(dst.array(), 0, dst.position(), UTF_8));
        }
        fileSystem.checkAccess(file, Set.of(AccessMode.READ, AccessMode.WRITE));
        // The file is read on the host directly to show that the write reached disk.
        assertEquals("hello", Files.readString(hostFolder.resolve("data/a.txt")));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(hostFolder.resolve("data"))));
    }

    @Test
    void pathOperationsGiveForeignPathsThatWorkInTurn() throws IOException {
        // Resolving 'd' keeps the '..', so the parent is the unnormalized path. normalize drops
        // 'b/..' and gives 'a/c/d'.
        Path resolved = parse("a/b/../c").resolve("d");
        Path parent = resolved.getParent();
        Path normal = resolved.normalize();
        // Relativizing against the folder itself (the empty name) leaves 'a/c/d'. subpath(1, 2)
        // then takes its second element, 'c'.
        Path relative = parse("").relativize(normal);
        Path sub = relative.subpath(1, 2);
        // A relative name made absolute on the other side must match what this side gives for the
        // same name against its working directory, compared as URIs.
        Path absolute = fileSystem.toAbsolutePath(fileSystem.parsePath("x"));
        Path real = fileSystem.toRealPath(parse("."));
        // Every path derived from a foreign path, and every path the file system returns, must
        // itself be a ForeignPath.
        for (Path path : List.of(resolved, parent, normal, relative, sub, absolute, real)) {
            assertInstanceOf(ForeignPath.class, path);
        }
        assertEquals(hostFolder.resolve("a/b/../c").toString(), parent.toString());
        assertEquals(hostFolder.resolve("a/c/d").toString(), normal.toString());
        assertEquals("a/c/d", relative.toString());
        assertEquals("c", sub.toString());
        assertEquals(Path.of("x").toAbsolutePath().toUri(), absolute.toUri());
        // toRealPath resolves links, so the result is compared with the real path of the host
        // folder, not with its plain string.
        assertEquals(hostFolder.toRealPath().toString(), real.toString());
    }

    @Test
    void foreignPathsCompare() {
        // Paths parsed from the same name are separate foreign objects, yet they must be equal,
        // hash alike and compare as 0. 'a' sorts before 'b'.
        Path a = parse("a");
        Path sameA = parse("a");
        Path b = parse("b");
        assertEquals(a, sameA);
        assertEquals(a.hashCode(), sameA.hashCode());
        assertEquals(0, a.compareTo(sameA));
        assertNotEquals(a, b);
        assertTrue(a.compareTo(b) < 0);
    }

    @Test
    void channelPositionSizeTruncateAndReadPastTheEnd() throws IOException {
        try (SeekableByteChannel channel = fileSystem.newByteChannel(parse("c.bin"), Set.of(CREATE_NEW, READ, WRITE))) {
            // Ten zero bytes move both the position and the size to 10. Truncating to 6 shrinks
            // the file and pulls the position back to the new end.
            channel.write(ByteBuffer.wrap(new byte[10]));
            assertEquals(10, channel.position());
            assertEquals(10, channel.size());
            assertEquals(6, channel.truncate(6).size());
            assertEquals(6, channel.position());
            ByteBuffer dst = ByteBuffer.allocate(4);
            // At the end of the file a read returns -1 and leaves the destination untouched at
            // position 0.
            assertEquals(-1, channel.read(dst));
            assertEquals(0, dst.position());
        }
    }

    @Test
    void hostExceptionsArriveAsThemselves() {
        Path missing = parse("missing");
        // The NoSuchFileException thrown on the host arrives with the same type and with the path
        // as its message. An empty set of modes tests only that the file exists.
        NoSuchFileException noSuchFile = assertThrows(NoSuchFileException.class, () -> fileSystem.checkAccess(missing, Set.of()));
        assertEquals(hostFolder.resolve("missing").toString(), noSuchFile.getMessage());
        // Creating the temporary folder, which already exists, gives FileAlreadyExistsException
        // carrying the folder's path.
        FileAlreadyExistsException exists = assertThrows(FileAlreadyExistsException.class, () -> fileSystem.createDirectory(parse("")));
        assertEquals(hostFolder.toString(), exists.getMessage());
    }

    @Test
    void callAfterTheIsolateDiedIsCancelled() {
        Path path = parse("a");
        // The connection closes while fileSystem and path still hold peers on it.
        toIsolate.close();
        // A call on a dead isolate fails with CancellationException caused by
        // IsolateDeathException. Operations on paths made earlier fail the same way.
        CancellationException e = assertThrows(CancellationException.class, () -> fileSystem.parsePath("b"));
        assertInstanceOf(IsolateDeathException.class, e.getCause());
        assertThrows(CancellationException.class, path::getParent);
    }
}
