/*
 * Tests the host services that the isolate calls back into: polyglot host services, host service
 * notifications, the host language service and reflection release. Each test wraps an inner object
 * of one HostEngine in a foreign object bound to the opposite end and calls it from this side. It
 * then checks the returned values or the strings the HostEngine adds to its seen list. Values that
 * stay on the host, such as classes and adapters, come back as ForeignObjects and are resolved by
 * handle to check them.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.io.DefaultFileSystem;
import org.graalvm.polyglot.io.DefaultProcessHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HostCallbacksTest {

    private final ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
    private final ProcessIsolate toHost = toIsolate.opposite();
    /**
     * Each test gets one host engine, built with a DefaultFileSystem, a DefaultProcessHandler and
     * the number 4096. polyglotHostServices expects that number back as the host stack overflow
     * limit.
     */
    private final HostEngine host = new HostEngine(new DefaultFileSystem(), new DefaultProcessHandler(), 4096);

    @AfterEach
    void close() {
        toIsolate.close();
    }

    /**
     * Registers a host object and binds its handle to toHost, so a foreign wrapper built on the
     * peer calls that object.
     */
    private Peer hostPeer(Object hostObject) {
        return Peer.create(toHost, ReferenceHandles.create(hostObject));
    }

    /**
     * Resolves the handle of a ForeignObject to the object registered under it.
     */
    private static Object hostObject(Object reference) {
        return ReferenceHandles.resolve(((ForeignObject) reference).getPeer().getHandle(), Object.class);
    }

    @Test
    void polyglotHostServices() {
        ForeignPolyglotHostServices services = ForeignPolyglotHostServicesGen.create(hostPeer(host.new HostServices()));
        // The engine is passed as an unbound foreign object that carries only the handle of host.
        Object engine = ForeignObject.createUnbound(hostPeer(host));
        services.notifyPolyglotThreadStart(null, 7);
        // Before the attach for thread 7 the host callback check for the engine answers false, and
        // after it true. host.seen keeps the three calls in order.
        assertFalse(services.isInCurrentEngineHostCallback(engine));
        services.attachPolyglotThread(null, 1, true, 7);
        assertTrue(services.isInCurrentEngineHostCallback(engine));
        services.detachPolyglotThread(null, true);
        assertEquals(List.of("thread 7 started", "attach thread 7", "detach thread 7"), host.seen);
        // The stack trace comes from the host, and its message names the thread making this call.
        assertEquals("host stack of " + Thread.currentThread().getName(), services.getStackTrace().getMessage());
        assertEquals(4096, services.retrieveHostStackOverflowLimit());
    }

    @Test
    void hostOwnFileSystemAndProcessHandlerAreRecognized() {
        ForeignPolyglotHostServices services = ForeignPolyglotHostServicesGen.create(hostPeer(host.new HostServices()));
        // Only objects the host itself holds are recognized. A wrapper of host.internalFileSystem
        // passes and one of a new DefaultFileSystem does not; the process handler check behaves
        // the same way.
        assertTrue(services.isInternalFileSystem(ForeignFileSystemGen.create(hostPeer(host.internalFileSystem))));
        assertFalse(services.isInternalFileSystem(ForeignFileSystemGen.create(hostPeer(new DefaultFileSystem()))));
        assertTrue(services.isDefaultProcessHandler(ForeignProcessHandlerGen.create(hostPeer(host.defaultProcessHandler))));
        assertFalse(services.isDefaultProcessHandler(ForeignProcessHandlerGen.create(hostPeer(new DefaultProcessHandler()))));
    }

    @Test
    void polyglotHostService() {
        ForeignPolyglotHostService service = ForeignPolyglotHostServiceGen.create(hostPeer(host.new HostService()));
        // Each notification adds one line to host.seen in call order, carrying the exit code 3 and
        // the reasons.
        service.notifyContextCancellingOrExiting(null, true, 3, false, "exit");
        service.notifyContextClosed(null, false, false, "done");
        service.notifyClearExplicitContextStack(null);
        service.notifyEngineClosed(null, false);
        assertEquals(List.of("context exiting with 3: exit", "context closed: done", "clear explicit context stack", "engine closed"), host.seen);
    }

    @Test
    void hostLanguageService() {
        ForeignHostLanguageService service = ForeignHostLanguageServiceGen.create(hostPeer(host.new HostLanguageService(true)));
        // The class found on the host comes back as a foreign reference. Passing that reference
        // into createHostAdapter gives the host the class itself, as the adapter's list shows. An
        // unknown class name yields null.
        Object stringClass = service.findStaticClass(null, "java.lang.String");
        assertSame(String.class, hostObject(stringClass));
        assertEquals(List.of(String.class), hostObject(service.createHostAdapter(null, new Object[]{stringClass}, null)));
        assertEquals(null, service.findStaticClass(null, "no.such.Class"));
        assertFalse(service.isHostProxy(stringClass));
        assertTrue(service.allowsPublicAccess());
        // The class path entry is an unbound reference to a host string, which the host sees as
        // the string itself.
        service.addToHostClassPath(null, ForeignObject.createUnbound(hostPeer("lib.jar")));
        service.hostExit(2);
        assertEquals(List.of("class path entry lib.jar", "host exit 2"), host.seen);
    }

    @Test
    void reflectionLibraryDispatch() {
        // The dispatch keeps lent objects keyed by handle. Releasing handle 5 from this side
        // records the released value.
        HostEngine.ReflectionDispatch dispatch = host.new ReflectionDispatch();
        dispatch.lent.put(5L, "guest view");
        ForeignReflectionLibraryDispatchGen.create(hostPeer(dispatch)).releaseReference(5);
        assertEquals(List.of("released guest view"), host.seen);
    }

    @Test
    void hostExceptionsCrossAsThemselves() {
        ForeignHostLanguageService service = ForeignHostLanguageServiceGen.create(hostPeer(host.new HostLanguageService(true)));
        // An exception made on this side becomes a foreign reference whose host object is a
        // RuntimeException with the same message, and the wrapper reports that message too.
        RuntimeException hostException = service.toHostException(null, new IllegalStateException("guest failure"));
        RuntimeException original = assertInstanceOf(RuntimeException.class, hostObject(hostException));
        assertEquals("guest failure", original.getMessage());
        assertEquals("guest failure", hostException.getMessage());
        // throwHostLanguageException throws on the host, and the exception arrives here with its
        // message.
        assertEquals("no exit", assertThrows(RuntimeException.class, () -> service.throwHostLanguageException("no exit")).getMessage());
    }

    @Test
    void hostLanguageServiceMovesToAnotherPeer() {
        ForeignHostLanguageService service = ForeignHostLanguageServiceGen.create(hostPeer(host.new HostLanguageService(true)));
        // setPeer swaps the host object behind the same wrapper, so the answer flips from true to
        // false. A peer not made by Peer.create is refused.
        service.setPeer(hostPeer(host.new HostLanguageService(false)));
        assertFalse(service.allowsPublicAccess());
        Peer otherPeer = new Peer() {
            @Override
            public long getHandle() {
                return 1;
            }
        };
        assertThrows(IllegalArgumentException.class, () -> service.setPeer(otherPeer));
    }

    @Test
    void releaseAfterTheIsolateDiedKeepsTheIsolateDeathException() {
        ForeignReflectionLibraryDispatch dispatch = ForeignReflectionLibraryDispatchGen.create(hostPeer(host.new ReflectionDispatch()));
        // releaseReference after the connection closes throws the IsolateDeathException itself,
        // not a CancellationException wrapping it as in the predicate and file system calls.
        toIsolate.close();
        assertThrows(IsolateDeathException.class, () -> dispatch.releaseReference(1));
    }
}
