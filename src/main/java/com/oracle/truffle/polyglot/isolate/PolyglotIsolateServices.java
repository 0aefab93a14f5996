/*
 * Gathers the calls the host makes into the isolate's engine: setting up the isolate, its engines
 * and contexts; parsing or evaluating sources and reflecting on guest objects; and upkeep such as
 * heap dumps, garbage collection and teardown. buildEngine and createContext return longs, and
 * later calls name an engine or context by an Object receiver. initialize passes in the
 * PolyglotHostServices that the isolate uses to call back into the host.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.Map;

import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * The services of the polyglot engine in the isolate that the host calls: the host's way into the
 * isolate.
 */
interface PolyglotIsolateServices {

    /**
     * Takes everything an engine needs in one call, including the host's streams, log handler,
     * host service and message interceptor. The two option maps have the Map<String, String> type
     * that PolyglotMarshallerConfig copies by value.
     */
    long buildEngine(String[] permittedLanguages, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, Map<String, String> options,
                    Map<String, String> systemPropertiesOptions, boolean useSystemProperties, boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor,
                    AbstractPolyglotImpl.LogHandler logHandler, AbstractPolyglotImpl.AbstractPolyglotHostService polyglotHostService, Object hostLanguageServicePeer);

    /**
     * arguments is a Map<String, String[]>, a type that is also registered for copying by value;
     * hostStackHeadRoom crosses as a plain long.
     */
    long createContext(Object engineReceiver, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, boolean allowHostAccess, Object polyglotAccess,
                    Object ioAccess, FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostClassLoading, boolean allowInnerContextOptions,
                    boolean allowExperimentalOptions, boolean allowCreateProcess, Map<String, String> options, Map<String, String[]> arguments, String[] onlyLanguages,
                    String currentWorkingDirectory, String tmpDir, ProcessHandler processHandler, Object environmentAccess, Map<String, String> environment, ZoneId zoneId,
                    long hostStackHeadRoom, Object hostLanguageServicePeer, boolean allowValueSharing, boolean useSystemExit, AbstractPolyglotImpl.LogHandler logHandler,
                    ReflectionLibraryDispatch guestToHostObjectReceiver);

    void ensureInstrumentCreated(Object contextReceiver, String instrumentId);

    long getEmbedderExceptionStackTrace(Object contextReceiver, Throwable exception, boolean inHost);

    ReflectionLibraryDispatch getGuestObjectReflection(Object contextReceiver);

    IsolateSourceCache getSourceCache();

    /**
     * The only call here that declares a checked IOException.
     */
    String heapDump(String path) throws IOException;

    void initialize(PolyglotHostServices hostServices, String internalResources);

    boolean isMemoryProtected();

    void onIsolateTearDown();

    Object parseEval(Object receiverContext, String language, long sourceHandle, boolean eval);

    void triggerGC();
}
