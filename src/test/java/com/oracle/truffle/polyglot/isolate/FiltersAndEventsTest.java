/*
 * Tests foreign predicates, event consumers and message dispatch between the two ends of a
 * ProcessIsolate connection. Each host lambda is registered with ReferenceHandles and wrapped in a
 * foreign object bound to the opposite end. Calls then cross the boundary, and the tests check
 * arguments, results and exceptions on arrival. Other tests check what is refused: a peer not made
 * by Peer.create, a type with no service id, and raw messages whose ids the dispatcher rejects.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FiltersAndEventsTest {

    private final ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
    /**
     * Host objects are registered on this opposite end, so calls through their foreign wrappers
     * reach them.
     */
    private final ProcessIsolate toHost = toIsolate.opposite();

    @AfterEach
    void close() {
        toIsolate.close();
    }

    /**
     * Registers a host object and binds its handle to toHost.
     */
    private Peer hostPeer(Object hostObject) {
        return Peer.create(toHost, ReferenceHandles.create(hostObject));
    }

    @Test
    void stringPredicate() {
        List<String> seen = new ArrayList<>();
        // The filter records every name before testing it, because add returns true. A null name
        // is recorded and then refused by the null check.
        Predicate<String> hostFilter = (name) -> seen.add(name) && name != null && name.startsWith("js");
        ForeignStringPredicate filter = ForeignStringPredicateGen.create(hostPeer(hostFilter));
        assertTrue(filter.test("js"));
        assertFalse(filter.test("python"));
        assertFalse(filter.test(null));
        // subList and get are used instead of comparing whole lists because List.of rejects null
        // elements.
        assertEquals(List.of("js", "python"), seen.subList(0, 2));
        assertEquals(null, seen.get(2));
    }

    @Test
    void sourcePredicateReceivesTheIsolateSourceByReference() {
        List<Object> seen = new ArrayList<>();
        // seen::add returns true, so this filter accepts everything and keeps what it received.
        ForeignSourcePredicate filter = ForeignSourcePredicateGen.create(hostPeer((Predicate<Object>) seen::add));
        Object source = new Object();
        assertTrue(filter.test(source));
        // The host receives a ForeignObject rather than the source itself, and its handle resolves
        // back to the very object passed in.
        ForeignObject reference = assertInstanceOf(ForeignObject.class, seen.get(0));
        assertSame(source, ReferenceHandles.resolve(reference.getPeer().getHandle(), Object.class));
    }

    @Test
    void executionEventConsumerReceivesAnEventDispatch() {
        List<Object> seen = new ArrayList<>();
        ForeignExecutionEventConsumer consumer = ForeignExecutionEventConsumerGen.create(hostPeer((Consumer<Object>) seen::add));
        Object event = new Object();
        consumer.accept(event);
        consumer.accept(null);
        // A non-null event arrives as a ForeignExecutionEventDispatch that refers to the original
        // by handle, while null stays null.
        ForeignExecutionEventDispatch dispatch = assertInstanceOf(ForeignExecutionEventDispatch.class, seen.get(0));
        assertSame(event, ReferenceHandles.resolve(dispatch.getPeer().getHandle(), Object.class));
        assertEquals(null, seen.get(1));
    }

    @Test
    void hostExceptionArrivesAsItself() {
        ForeignStringPredicate filter = ForeignStringPredicateGen.create(hostPeer((Predicate<String>) (name) -> {
            throw new IllegalStateException("no filter for " + name);
        }));
        // The host's IllegalStateException is rethrown on this side with its type and message
        // intact.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> filter.test("js"));
        assertEquals("no filter for js", e.getMessage());
    }

    @Test
    void unsupportedPeerAndUnknownServiceAreRefused() {
        // A Peer implemented inline rather than made by Peer.create, which the create method
        // refuses with IllegalArgumentException.
        Peer unsupported = new Peer() {
            @Override
            public long getHandle() {
                return 1;
            }
        };
        assertThrows(IllegalArgumentException.class, () -> ForeignStringPredicateGen.create(unsupported));
        assertThrows(IllegalArgumentException.class, () -> PolyglotIsolateForeignFactoryGen.lookupServiceId(String.class));
    }

    @Test
    void unknownServiceOrMessageIdIsRefusedByTheOtherSide() {
        int stringPredicate = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignStringPredicate.class);
        // A message id holds the service id in its upper 16 bits and the method in its lower bits.
        // The first pairs a real service with method 99, the second uses service 0x7fff with
        // method 0, and both must be refused.
        for (int messageId : new int[]{stringPredicate << 16 | 99, 0x7fff << 16}) {
            // A four-byte message that holds only the id and no arguments.
            BinaryOutput.ByteArrayBinaryOutput message = BinaryOutput.ByteArrayBinaryOutput.create(4);
            message.writeInt(messageId);
            // The refusal comes back as a ForeignException. throwOriginalException rebuilds the
            // original through the Throwable marshaller, and it must be an
            // IllegalArgumentException.
            ForeignException e = assertThrows(ForeignException.class, () -> toHost.enter().sendAndReceive(message));
            assertThrows(IllegalArgumentException.class, () -> {
                throw e.throwOriginalException(toHost, PolyglotMarshallerConfig.getInstance().lookupMarshaller(Throwable.class));
            });
        }
    }

    @Test
    void callAfterTheIsolateDiedIsCancelled() {
        ForeignStringPredicate filter = ForeignStringPredicateGen.create(hostPeer((Predicate<String>) (name) -> true));
        toIsolate.close();
        // After the connection closes, the call fails with CancellationException caused by
        // IsolateDeathException.
        CancellationException e = assertThrows(CancellationException.class, () -> filter.test("js"));
        assertInstanceOf(IsolateDeathException.class, e.getCause());
    }
}
