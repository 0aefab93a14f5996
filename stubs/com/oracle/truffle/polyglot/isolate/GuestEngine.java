/*
 * Stand-in for the polyglot engine inside the isolate (the guest engine), a host program: the isolate services that
 * the host calls, and their source cache. It keeps what it is handed (the host's objects arrive as the foreign objects
 * that the end points made) and answers from it.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * Keeps each engine, context and source it is handed in thread-safe lists and maps, and answers
 * later calls from them; engines and contexts get reference handles when built, and sources stay
 * in the cache from translate until release or teardown. Unlike the real guest engine, it runs no
 * language, applies no sandbox policy and starts no instrument.
 */
final class GuestEngine implements PolyglotIsolateServices, IsolateSourceCache {

    record Engine(String[] permittedLanguages, OutputStream out, OutputStream err, InputStream in, Map<String, String> options, MessageTransport messageInterceptor,
                    AbstractPolyglotImpl.LogHandler logHandler, AbstractPolyglotImpl.AbstractPolyglotHostService hostService, ForeignHostLanguageService hostLanguageService) {
    }

    record Context(Engine engine, OutputStream out, OutputStream err, InputStream in, FileSystem fileSystem, ProcessHandler processHandler, Map<String, String[]> arguments,
                    ZoneId zoneId, AbstractPolyglotImpl.LogHandler logHandler, ReflectionLibraryDispatch guestToHostObjectReceiver, List<String> instruments, Map<Long, Object> lent) {
    }

    volatile PolyglotHostServices hostServices;
    volatile String internalResources;
    final List<Engine> engines = new CopyOnWriteArrayList<>();
    final List<Context> contexts = new CopyOnWriteArrayList<>();
    final Map<Long, Object> sources = new ConcurrentHashMap<>();
    volatile int collections;

    @Override
    public void initialize(PolyglotHostServices services, String resources) {
        this.hostServices = services;
        this.internalResources = resources;
    }

    @Override
    public long buildEngine(String[] permittedLanguages, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, Map<String, String> options,
                    Map<String, String> systemPropertiesOptions, boolean useSystemProperties, boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor,
                    AbstractPolyglotImpl.LogHandler logHandler, AbstractPolyglotImpl.AbstractPolyglotHostService polyglotHostService, Object hostLanguageServicePeer) {
        // Only these arguments are kept; the sandbox policy, the system property options and the
        // experimental and bound engine flags are ignored here, while a real engine applies them
        // when it is built.
        Engine engine = new Engine(permittedLanguages, out, err, in, options, messageInterceptor, logHandler, polyglotHostService,
                        ForeignHostLanguageServiceGen.create((Peer) hostLanguageServicePeer));
        engines.add(engine);
        return ReferenceHandles.create(engine);
    }

    /** A context's host language service replaces its engine's: the engine's foreign service moves to the context's peer. */
    @Override
    public long createContext(Object engineReceiver, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, boolean allowHostAccess, Object polyglotAccess,
                    Object ioAccess, FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostClassLoading, boolean allowInnerContextOptions,
                    boolean allowExperimentalOptions, boolean allowCreateProcess, Map<String, String> options, Map<String, String[]> arguments, String[] onlyLanguages,
                    String currentWorkingDirectory, String tmpDir, ProcessHandler processHandler, Object environmentAccess, Map<String, String> environment, ZoneId zoneId,
                    long hostStackHeadRoom, Object hostLanguageServicePeer, boolean allowValueSharing, boolean useSystemExit, AbstractPolyglotImpl.LogHandler logHandler,
                    ReflectionLibraryDispatch guestToHostObjectReceiver) {
        Engine engine = (Engine) engineReceiver;
        engine.hostLanguageService().setPeer((Peer) hostLanguageServicePeer);
        Context context = new Context(engine, out != null ? out : engine.out(), err != null ? err : engine.err(), in != null ? in : engine.in(), fileSystem, processHandler, arguments,
                        zoneId, logHandler != null ? logHandler : engine.logHandler(), guestToHostObjectReceiver, new CopyOnWriteArrayList<>(), new ConcurrentHashMap<>());
        contexts.add(context);
        return ReferenceHandles.create(context);
    }

    @Override
    public void ensureInstrumentCreated(Object contextReceiver, String instrumentId) {
        List<String> instruments = ((Context) contextReceiver).instruments();
        if (!instruments.contains(instrumentId)) {
            instruments.add(instrumentId);
        }
    }

    /** Lends the host the guest's view of the exception; the host releases it through the guest object reflection. */
    @Override
    public long getEmbedderExceptionStackTrace(Object contextReceiver, Throwable exception, boolean inHost) {
        long handle = ReferenceHandles.create(exception);
        ((Context) contextReceiver).lent().put(handle, exception);
        return handle;
    }

    @Override
    public ReflectionLibraryDispatch getGuestObjectReflection(Object contextReceiver) {
        Map<Long, Object> lent = ((Context) contextReceiver).lent();
        return lent::remove;
    }

    @Override
    public IsolateSourceCache getSourceCache() {
        return this;
    }

    @Override
    public long translate(Object source) {
        long handle = ReferenceHandles.create(source);
        sources.put(handle, source);
        return handle;
    }

    @Override
    public void release(long handle) {
        sources.remove(handle);
    }

    /** Writes what the engine holds to the file. */
    @Override
    public String heapDump(String path) throws IOException {
        // A real heap dump writes out the isolate's heap; this stub writes only a single line with
        // the three counts.
        Files.writeString(Path.of(path), "engines " + engines.size() + ", contexts " + contexts.size() + ", sources " + sources.size() + "\n");
        return path;
    }

    /** An isolate in this JVM has no memory of its own to protect. */
    @Override
    public boolean isMemoryProtected() {
        return false;
    }

    @Override
    public void onIsolateTearDown() {
        contexts.clear();
        engines.clear();
        sources.clear();
    }

    /** Evaluating a source echoes it to the context's output; the value is the language and the source. */
    @Override
    public Object parseEval(Object receiverContext, String language, long sourceHandle, boolean eval) {
        Context context = (Context) receiverContext;
        Object source = sources.get(sourceHandle);
        if (source == null) {
            throw new IllegalArgumentException("Unknown source handle " + sourceHandle);
        }
        if (eval) {
            try {
                context.out().write((language + "> " + source + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return new ArrayList<>(List.of(language, source));
    }

    @Override
    public void triggerGC() {
        System.gc();
        collections++;
    }
}
