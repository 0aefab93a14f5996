/*
 * Checks the generated foreign wrappers for InputStream, OutputStream and Reader. It covers reads
 * into offsets, writes from offsets, end of stream, null arrays, mark, reset and skip, exception
 * messages, and calls after the connection is closed. Input and output streams are peers of
 * toHost, the opposite side of toIsolate, while the reader is a peer of toIsolate, so both sides
 * of one connection are covered. The backing streams are ordinary in-memory Java streams, so a
 * test can inspect a host stream directly to see that a call reached it. close after each test
 * shuts the connection down, and the last test closes it early.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StreamsTest {

    private final ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
    private final ProcessIsolate toHost = toIsolate.opposite();

    @AfterEach
    void close() {
        toIsolate.close();
    }

    private ForeignInputStream hostInput(InputStream hostStream) {
        // Registers the host stream through a reference handle and wraps it as a peer of toHost in
        // the generated ForeignInputStream.
        return ForeignInputStreamGen.create(Peer.create(toHost, ReferenceHandles.create(hostStream)));
    }

    private static ByteArrayInputStream bytes(String text) {
        // The texts used here are ASCII, so each character encodes to one UTF-8 byte and byte
        // counts equal string lengths.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void inputStreamReadsTheHostStream() throws IOException {
        ForeignInputStream in = hostInput(bytes("hello world"));
        assertEquals('h', in.read());
        byte[] b = new byte[6];
        // Reading 4 bytes into offset 2 of a 6-byte array fills slots 2 to 5 with "ello" and
        // leaves slots 0 and 1 zero. This shows the offset is honored across the call.
        // readAllBytes then returns the remaining " world".
        assertEquals(4, in.read(b, 2, 4));
        assertArrayEquals("\0\0ello".getBytes(StandardCharsets.UTF_8), b);
        assertArrayEquals(" world".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
    }

    @Test
    void outputStreamWritesFromAnOffsetToTheHostStream() throws IOException {
        ByteArrayOutputStream hostStream = new ByteArrayOutputStream();
        ForeignOutputStream out = ForeignOutputStreamGen.create(Peer.create(toHost, ReferenceHandles.create(hostStream)));
        out.write('>');
        // Writes 4 bytes from offset 2 of "xxline", which is "line", so the host stream must hold
        // ">line" without the leading xx.
        out.write("xxline".getBytes(StandardCharsets.UTF_8), 2, 4);
        out.flush();
        out.close();
        assertEquals(">line", hostStream.toString(StandardCharsets.UTF_8));
    }

    @Test
    void readerReadsTheIsolateReader() throws IOException {
        ForeignReader reader = ForeignReaderGen.create(Peer.create(toIsolate, ReferenceHandles.create(new StringReader("guest"))));
        assertEquals('g', reader.read());
        char[] c = new char[6];
        // Asks for up to 5 chars at offset 1, but "guest" has only 4 left after 'g'. So 4 chars
        // land in slots 1 to 4, slots 0 and 5 stay zero, and the next read gives -1 for end of
        // stream.
        assertEquals(4, reader.read(c, 1, 5));
        assertEquals("\0uest\0", new String(c));
        assertEquals(-1, reader.read());
    }

    @Test
    void readNBytesFillsTheCallersArray() throws IOException {
        byte[] b = new byte[5];
        // Only 3 bytes exist, so readNBytes stops at end of stream with 3 of the 4 requested.
        // b[0], before the offset, and b[4], past the data, stay zero.
        assertEquals(3, hostInput(bytes("abc")).readNBytes(b, 1, 4));
        assertArrayEquals(new byte[]{0, 'a', 'b', 'c', 0}, b);
    }

    @Test
    void endOfStreamAndNullArrays() throws IOException {
        ForeignInputStream in = hostInput(bytes(""));
        assertEquals(-1, in.read());
        // A one-byte read at end of stream is expected to give -1, not 0.
        assertEquals(-1, in.read(new byte[2], 1, 1));
        // A null array is expected to fail with NullPointerException on this side, for input and
        // output alike.
        assertThrows(NullPointerException.class, () -> in.read(null, 0, 1));
        ForeignOutputStream out = ForeignOutputStreamGen.create(Peer.create(toHost, ReferenceHandles.create(new ByteArrayOutputStream())));
        assertThrows(NullPointerException.class, () -> out.write(null, 0, 1));
    }

    @Test
    void markResetAndSkipReachTheHostStream() throws IOException {
        // The host stream is kept so the test can see that mark, skip and skipNBytes moved the
        // host stream's own position.
        ByteArrayInputStream hostStream = bytes("abcdef");
        ForeignInputStream in = hostInput(hostStream);
        assertTrue(in.markSupported());
        in.mark(10);
        assertEquals(2, in.skip(2));
        in.skipNBytes(1);
        // After skipping 2 and then 1 of 6 bytes, 3 remain on the host stream. reset returns to
        // the mark at 0, so all 6 are available again and the next byte is 'a'.
        assertEquals(3, hostStream.available());
        in.reset();
        assertEquals(6, in.available());
        assertEquals('a', in.read());
    }

    @Test
    void hostIOExceptionArrivesWithItsMessage() {
        // read() is the only override, so any read that reaches the host stream throws "disk
        // gone". The test expects the same message on this side.
        ForeignInputStream in = hostInput(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("disk gone");
            }
        });
        IOException e = assertThrows(IOException.class, in::read);
        assertEquals("disk gone", e.getMessage());
    }

    @Test
    void callsAfterTheIsolateDiedFail() {
        // All three wrappers are created before the close, so every call afterwards goes over a
        // dead connection.
        ForeignInputStream in = hostInput(bytes("x"));
        ForeignOutputStream out = ForeignOutputStreamGen.create(Peer.create(toHost, ReferenceHandles.create(new ByteArrayOutputStream())));
        ForeignReader reader = ForeignReaderGen.create(Peer.create(toIsolate, ReferenceHandles.create(new StringReader("x"))));
        toIsolate.close();
        // The input stream and the reader fail with PolyglotIsolateException, while the output
        // stream fails with a CancellationException caused by IsolateDeathException. The test pins
        // these different types per wrapper.
        IsolateDeathHandlerSupport.PolyglotIsolateException inDied = assertThrows(IsolateDeathHandlerSupport.PolyglotIsolateException.class, in::read);
        assertTrue(inDied.isCancelled());
        CancellationException outDied = assertThrows(CancellationException.class, () -> out.write(1));
        assertInstanceOf(IsolateDeathException.class, outDied.getCause());
        IsolateDeathHandlerSupport.PolyglotIsolateException readerDied = assertThrows(IsolateDeathHandlerSupport.PolyglotIsolateException.class, reader::read);
        assertInstanceOf(IsolateDeathException.class, readerDied.getCause());
    }
}
