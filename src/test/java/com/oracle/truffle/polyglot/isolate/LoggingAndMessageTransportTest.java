/*
 * Tests foreign log handlers and message transports across a ProcessIsolate connection. A
 * LogRecord published through a ForeignLogHandler is rebuilt on the host, and the test compares it
 * field by field. For transports, openEchoing opens a host MessageTransport through its foreign
 * wrapper and passes an isolate-side Recording endpoint. The host endpoint records each message
 * with the URI as prefix and forwards it to that isolate endpoint, so one send shows up in both
 * hostReceived and isolateReceived. Further tests check exceptions from the host, empty and null
 * texts, and calls after the isolate died.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.MessageEndpoint;
import org.graalvm.polyglot.io.MessageTransport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoggingAndMessageTransportTest {

    /**
     * The URI the transport is opened with. The host endpoint puts it in front of every record,
     * and the vetoing transport quotes it.
     */
    private static final URI ADDRESS = URI.create("ws://127.0.0.1:9229/session");

    private final ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
    private final ProcessIsolate toHost = toIsolate.opposite();
    /**
     * Messages recorded by the host's endpoint, each prefixed with the URI and a space.
     */
    private final List<String> hostReceived = new ArrayList<>();
    /**
     * Messages recorded by the isolate's endpoint. It has an empty prefix and no peer, so the echo
     * ends there.
     */
    private final List<String> isolateReceived = new ArrayList<>();

    @AfterEach
    void close() {
        toIsolate.close();
    }

    private Peer hostPeer(Object hostObject) {
        return Peer.create(toHost, ReferenceHandles.create(hostObject));
    }

    /** Opens the host's transport, whose endpoint echoes every message to the isolate's endpoint. */
    private MessageEndpoint openEchoing() throws Exception {
        // The host endpoint takes the isolate endpoint as its peer, so everything it records is
        // passed back across.
        MessageTransport hostTransport = (uri, peerEndpoint) -> new Recording(hostReceived, uri + " ", peerEndpoint);
        // The returned endpoint stands for the host's Recording, so sending on it starts the round
        // trip.
        return ForeignMessageTransportGen.create(hostPeer(hostTransport)).open(ADDRESS, new Recording(isolateReceived, "", null));
    }

    @Test
    void logRecordsAndFlushReachTheHostHandler() {
        List<Object> seen = new ArrayList<>();
        ForeignLogHandler handler = ForeignLogHandlerGen.create(hostPeer(new AbstractPolyglotImpl.LogHandler() {
            @Override
            public void publish(LogRecord record) {
                seen.add(record);
            }

            @Override
            public void flush() {
                seen.add("flush");
            }
        }));
        // The record carries a pattern, parameters, an instant with nanoseconds and a thrown
        // exception, so the transfer of each field is checked.
        LogRecord record = new LogRecord(Level.WARNING, "{0} took {1} ms");
        record.setLoggerName("engine");
        record.setParameters(new Object[]{"parse", 12});
        record.setInstant(Instant.ofEpochSecond(1000, 7));
        record.setThrown(new IllegalStateException("slow"));
        handler.publish(record);
        handler.flush();
        LogRecord received = (LogRecord) seen.get(0);
        // The integer parameter 12 comes back as the string '12', so parameters cross as strings.
        // The instant, with its 7 nanoseconds, and the exception's type and message arrive intact.
        assertEquals(List.of(Level.WARNING, "engine", "{0} took {1} ms", List.of("parse", "12"), record.getInstant(), IllegalStateException.class, "slow"),
                        List.of(received.getLevel(), received.getLoggerName(), received.getMessage(), Arrays.asList(received.getParameters()), received.getInstant(),
                                        received.getThrown().getClass(), received.getThrown().getMessage()));
        assertEquals("flush", seen.get(1));
    }

    @Test
    void messagesTravelBothWays() throws Exception {
        MessageEndpoint endpoint = openEchoing();
        endpoint.sendText("{\"id\":1}");
        // The buffer wraps only bytes 1 and 2 (offset 1, length 2), so just the remaining bytes
        // cross, and both sides record [1, 2].
        endpoint.sendBinary(ByteBuffer.wrap(new byte[]{0, 1, 2, 3}, 1, 2));
        // 'p' is byte 112, and the empty pong crosses as an empty array.
        endpoint.sendPing(ByteBuffer.wrap("p".getBytes(StandardCharsets.UTF_8)));
        endpoint.sendPong(ByteBuffer.allocate(0));
        List<String> sent = List.of("text '{\"id\":1}'", "binary [1, 2]", "ping [112]", "pong []");
        // The host's records carry the URI prefix and the isolate's do not; content and order are
        // the same.
        assertEquals(sent.stream().map((m) -> ADDRESS + " " + m).toList(), hostReceived);
        assertEquals(sent, isolateReceived);
    }

    @Test
    void vetoAndIOExceptionFromTheHostArriveAsThemselves() throws Exception {
        // A transport that vetoes every open. The VetoException reaches this side with its
        // message.
        MessageTransport vetoing = (uri, peerEndpoint) -> {
            throw new MessageTransport.VetoException("no inspector for " + uri);
        };
        MessageTransport.VetoException veto = assertThrows(MessageTransport.VetoException.class,
                        () -> ForeignMessageTransportGen.create(hostPeer(vetoing)).open(ADDRESS, null));
        assertEquals("no inspector for " + ADDRESS, veto.getMessage());
        MessageEndpoint endpoint = openEchoing();
        // The host endpoint throws IOException for the text 'fail' before recording or forwarding
        // it, and the exception arrives here with its message.
        IOException e = assertThrows(IOException.class, () -> endpoint.sendText("fail"));
        assertEquals("connection reset", e.getMessage());
    }

    @Test
    void sendCloseReachesTheHostAndComesBack() throws Exception {
        // sendClose reaches the host, which records it and forwards the close back to the isolate
        // endpoint.
        openEchoing().sendClose();
        assertEquals(List.of(ADDRESS + " close"), hostReceived);
        assertEquals(List.of("close"), isolateReceived);
    }

    @Test
    void emptyAndNullTextsArrive() throws Exception {
        MessageEndpoint endpoint = openEchoing();
        endpoint.sendText("");
        // Null text crosses as null, not as an empty string, so the records differ: the empty text
        // is quoted and null is not.
        endpoint.sendText(null);
        assertEquals(List.of("text ''", "text null"), isolateReceived);
    }

    @Test
    void endpointCallAfterTheIsolateDiedIsAnIOException() throws Exception {
        MessageEndpoint endpoint = openEchoing();
        // An endpoint call on a dead isolate surfaces as IOException, the type sendText declares,
        // with the IsolateDeathException as its cause.
        toIsolate.close();
        IOException e = assertThrows(IOException.class, () -> endpoint.sendText("late"));
        assertInstanceOf(IsolateDeathException.class, e.getCause());
    }

    /** An endpoint that records what it receives, with a prefix, and echoes it to its peer, if it has one. */
    private record Recording(List<String> received, String prefix, MessageEndpoint peer) implements MessageEndpoint {

        @Override
        public void sendText(String text) throws IOException {
            // The text 'fail' stands for a broken connection and throws before anything is
            // recorded.
            if ("fail".equals(text)) {
                throw new IOException("connection reset");
            }
            // Non-null texts are quoted, so an empty text shows as '' while null shows as null.
            received.add(prefix + "text " + (text != null ? "'" + text + "'" : null));
            // A null peer ends the echo; only the host's endpoint has one.
            if (peer != null) {
                peer.sendText(text);
            }
        }

        @Override
        public void sendBinary(ByteBuffer data) throws IOException {
            received.add(prefix + "binary " + Arrays.toString(bytes(data)));
            if (peer != null) {
                peer.sendBinary(data);
            }
        }

        @Override
        public void sendPing(ByteBuffer data) throws IOException {
            received.add(prefix + "ping " + Arrays.toString(bytes(data)));
            if (peer != null) {
                peer.sendPing(data);
            }
        }

        @Override
        public void sendPong(ByteBuffer data) throws IOException {
            received.add(prefix + "pong " + Arrays.toString(bytes(data)));
            if (peer != null) {
                peer.sendPong(data);
            }
        }

        @Override
        public void sendClose() throws IOException {
            received.add(prefix + "close");
            if (peer != null) {
                peer.sendClose();
            }
        }

        /**
         * Copies the remaining bytes through a duplicate, so the buffer's position stays put and
         * the same buffer is forwarded to the peer intact.
         */
        private static byte[] bytes(ByteBuffer data) {
            byte[] bytes = new byte[data.remaining()];
            data.duplicate().get(bytes);
            return bytes;
        }
    }
}
