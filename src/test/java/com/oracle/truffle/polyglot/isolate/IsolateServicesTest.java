/*
 * Tests the isolate's polyglot services driven from the host, through a
 * ForeignPolyglotIsolateServices wrapper bound to a GuestEngine registered by handle. The helpers
 * build an engine and then a context from it, passing host services, streams, maps and the host's
 * file system and process handler. The isolate returns raw handles, which the helpers wrap in new
 * peers. Tests then check what the GuestEngine recorded (its engines, contexts and lent objects),
 * that host objects arrived as foreign wrappers, and that null arguments stay null.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.io.DefaultFileSystem;
import org.graalvm.polyglot.io.DefaultProcessHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IsolateServicesTest {

    private final ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
    private final HostEngine host = new HostEngine(new DefaultFileSystem(), new DefaultProcessHandler(), 4096);
    private final GuestEngine guest = new GuestEngine();
    /**
     * The guest engine is registered and bound to toIsolate itself rather than to its opposite
     * end, so calls on isolate are sent toward it.
     */
    private final ForeignPolyglotIsolateServices isolate = ForeignPolyglotIsolateServicesGen.create(Peer.create(toIsolate, ReferenceHandles.create(guest)));

    @AfterEach
    void close() {
        toIsolate.close();
    }

    private ForeignEngine buildEngine(ByteArrayOutputStream out) {
        // buildEngine returns a long handle rather than an object, so the caller wraps it in a
        // ForeignEngine with a new peer on the same end.
        long engine = isolate.buildEngine(new String[]{"js"}, SandboxPolicy.ISOLATED, out, null, null, Map.of("engine.Mode", "latency"), Map.of(), false, false, true, null, null,
                        host.new HostService(), host.new HostLanguageService(true));
        return new ForeignEngine(Peer.create(toIsolate, engine));
    }

    private Object createContext(ForeignEngine engine, ByteArrayOutputStream out) {
        // The context receives the host's internal file system and default process handler, the js
        // argument map and a HostLanguageService that refuses public access.
        // hostRunsASourceInTheIsolate checks each of these from the guest's side.
        long context = isolate.createContext(engine, SandboxPolicy.ISOLATED, out, null, new ByteArrayInputStream(new byte[0]), true, "ALL", Map.of("fileSystem", "host"),
                        host.internalFileSystem, false, true, false, false, false, true, null, Map.of("js", new String[]{"main.js"}), new String[]{"js"}, "/work", "/tmp",
                        host.defaultProcessHandler, "INHERIT", null, ZoneId.of("UTC"), 0, host.new HostLanguageService(false), true, false, null, host.new ReflectionDispatch());
        // The context handle is wrapped as an unbound foreign object, the form in which the
        // context is passed to later calls.
        return ForeignObject.createUnbound(Peer.create(toIsolate, context));
    }

    @Test
    void hostRunsASourceInTheIsolate() {
        // initialize hands the host services to the guest, where they must arrive as
        // ForeignPolyglotHostServices.
        isolate.initialize(host.new HostServices(), "resources");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Object context = createContext(buildEngine(new ByteArrayOutputStream()), out);
        // The source string is stored in the isolate's source cache, and parseEval refers to it
        // only by the returned handle.
        long source = isolate.getSourceCache().translate("print('hello')");
        Object value = isolate.parseEval(context, "js", source, true);
        // The guest echoes the source to the context's output stream with a 'js> ' prefix, and the
        // result refers to a list of the language and the source.
        assertEquals("js> print('hello')\n", out.toString(StandardCharsets.UTF_8));
        assertEquals(List.of("js", "print('hello')"), ReferenceHandles.resolve(((ForeignObject) value).getPeer().getHandle(), Object.class));
        GuestEngine.Context guestContext = guest.contexts.get(0);
        assertInstanceOf(ForeignPolyglotHostServices.class, guest.hostServices);
        assertInstanceOf(ForeignFileSystem.class, guestContext.fileSystem());
        assertInstanceOf(ForeignProcessHandler.class, guestContext.processHandler());
        assertEquals(List.of("main.js"), List.of(guestContext.arguments().get("js")));
        assertFalse(guestContext.engine().hostLanguageService().allowsPublicAccess());
        isolate.getSourceCache().release(source);
        // Once released, the handle no longer names a source, and parseEval with it is refused
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> isolate.parseEval(context, "js", source, true));
    }

    @Test
    void nullStreamsAndMapsStayNull() {
        // Every nullable argument is null. The guest must see null rather than empty arrays,
        // streams or maps, and the returned handle must resolve to the engine it recorded.
        long engine = isolate.buildEngine(null, null, null, null, null, null, null, false, false, false, null, null, null, null);
        GuestEngine.Engine guestEngine = guest.engines.get(0);
        assertNull(guestEngine.permittedLanguages());
        assertNull(guestEngine.out());
        assertNull(guestEngine.options());
        assertSame(guestEngine, ReferenceHandles.resolve(engine, Object.class));
    }

    @Test
    void engineAndContextReceiversArePassedBackByHandle() {
        Object context = createContext(buildEngine(new ByteArrayOutputStream()), null);
        // The engine handle passed to createContext resolves back to the same guest engine.
        assertSame(guest.engines.get(0), guest.contexts.get(0).engine());
        isolate.ensureInstrumentCreated(context, "inspect");
        assertEquals(List.of("inspect"), guest.contexts.get(0).instruments());
        // The host exception is lent to the context under the returned handle. Releasing that
        // handle through the context's reflection dispatch empties the lent map.
        long stackTrace = isolate.getEmbedderExceptionStackTrace(context, new IllegalStateException("host failure"), true);
        assertEquals("host failure", ((Throwable) guest.contexts.get(0).lent().get(stackTrace)).getMessage());
        isolate.getGuestObjectReflection(context).releaseReference(stackTrace);
        assertEquals(Map.of(), guest.contexts.get(0).lent());
    }

    @Test
    void heapDumpFailureArrivesAsItself() {
        // The NoSuchFileException for a dump into a missing folder arrives with its own type.
        assertThrows(NoSuchFileException.class, () -> isolate.heapDump("/no/such/folder/dump.hprof"));
    }

    @Test
    void sourceCacheIsCachedByTheStartPoint() {
        // Two calls return the same source cache object.
        assertSame(isolate.getSourceCache(), isolate.getSourceCache());
    }

    @Test
    void isolateThatDiedWhileBeingSetUp() {
        // The connection closes before anything is built. buildEngine then fails with a
        // PolyglotIsolateException that is not cancelled and wraps the IsolateDeathException,
        // while triggerGC throws the IsolateDeathException itself.
        toIsolate.close();
        IsolateDeathHandlerSupport.PolyglotIsolateException e = assertThrows(IsolateDeathHandlerSupport.PolyglotIsolateException.class,
                        () -> buildEngine(new ByteArrayOutputStream()));
        assertFalse(e.isCancelled());
        assertInstanceOf(IsolateDeathException.class, e.getCause());
        assertThrows(IsolateDeathException.class, () -> isolate.triggerGC());
    }
}
