/*
 * Carries calls on the polyglot isolate services interface across an isolate boundary, using two
 * transports: a JNI path into a native isolate and a message path into a separate process isolate.
 * On each transport a start point implements the abstract service on the calling side and an end
 * point runs on the receiving side. The start point enters an isolate thread, packs the arguments,
 * crosses over, then unpacks the result or rethrows the original exception. The end point resolves
 * the receiving PolyglotIsolateServices from a handle, rebuilds the arguments in the same order,
 * calls it and sends back the result. Writer and reader must agree field for field, and each
 * nested class looks up its own static marshallers.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.Map;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.ByteArrayBinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.CCharPointerBinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.HSIsolate;
import org.graalvm.nativebridge.Isolate;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativePeer;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateThread;
import org.graalvm.nativebridge.ProcessPeer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativebridge.TypeLiteral;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.AbstractPolyglotHostService;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.LogHandler;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler;
import org.graalvm.word.WordFactory;

/**
 * Groups both transports behind the three create factories and the process-side dispatch entry; it
 * keeps no instance state of its own, and all per-connection state lives in the start-point
 * instances.
 */
final class ForeignPolyglotIsolateServicesGen {

    /**
     * Method ids shared by the process start point, which ORs them into the low 16 bits of each
     * request header, and dispatch, which switches on those bits. Ids run from 0 to 11, so they
     * never reach the service bits above bit 15.
     */
    private static final int BUILD_ENGINE_ID = 0;
    private static final int CREATE_CONTEXT_ID = 1;
    private static final int ENSURE_INSTRUMENT_CREATED_ID = 2;
    private static final int GET_EMBEDDER_EXCEPTION_STACK_TRACE_ID = 3;
    private static final int GET_GUEST_OBJECT_REFLECTION_ID = 4;
    private static final int GET_SOURCE_CACHE_ID = 5;
    private static final int HEAP_DUMP_ID = 6;
    private static final int INITIALIZE_ID = 7;
    private static final int IS_MEMORY_PROTECTED_ID = 8;
    private static final int ON_ISOLATE_TEAR_DOWN_ID = 9;
    private static final int PARSE_EVAL_ID = 10;
    private static final int TRIGGER_G_C_ID = 11;

    /**
     * Native peers get the JNI-backed start point; the peer is stored as given and never replaced,
     * because setPeer always throws.
     */
    static ForeignPolyglotIsolateServices create(NativePeer peer) {
        return new HSToNativeStartPoint(peer);
    }

    /**
     * Process peers get the message-backed start point, which encodes every call as one request
     * and reads one reply through the peer's ProcessIsolate.
     */
    static ForeignPolyglotIsolateServices create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * Chooses the transport from the runtime class of the peer. A NativePeer goes to the JNI start
     * point and a ProcessPeer goes to the process start point. Any other subclass falls through to
     * the exception below.
     */
    static ForeignPolyglotIsolateServices create(Peer peer) {
        if (peer instanceof NativePeer) {
            return create((NativePeer) peer);
        } else if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        // A null peer also ends up here, since instanceof is false for null; the message then
        // reads "Unsupported peer type `null`.".
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    private static final class HSToNativeStartPoint extends ForeignPolyglotIsolateServices {

        /**
         * Marshallers for the parameter and result types that cannot cross as plain JNI arguments.
         * They are static, so every instance of this class shares them once the static initializer
         * has run.
         */
        private static final BinaryMarshaller<Map<String, String[]>> mapOfStringStringArrayMarshaller;
        private static final BinaryMarshaller<Map<String, String>> mapOfStringStringMarshaller;
        private static final BinaryMarshaller<Object> objectWithEnvironmentAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithIOAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithPolyglotAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithValueReceiverMarshaller;
        private static final BinaryMarshaller<SandboxPolicy> sandboxPolicyMarshaller;
        private static final BinaryMarshaller<String> stringMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<ZoneId> zoneIdMarshaller;

        static {
            // All marshallers come from the one PolyglotMarshallerConfig instance, so both sides
            // of a crossing encode the same type the same way, provided the end point looks up the
            // same entries.
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            // The anonymous TypeLiteral subclass keeps the full generic type Map<String, String[]>
            // at runtime, which a plain Class cannot express. The empty Class array means no
            // annotation qualifies the lookup.
            mapOfStringStringArrayMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, String[]>>() {}, new Class[0]);
            mapOfStringStringMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, String>>() {}, new Class[0]);
            // These four lookups all target Object but differ by annotation class. The annotation
            // alone decides which marshaller encodes polyglot access, IO access, environment
            // access and the parseEval result.
            objectWithEnvironmentAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.EnvironmentAccessByValue.class);
            objectWithIOAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.IOAccessByValue.class);
            objectWithPolyglotAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.PolyglotAccessByValue.class);
            objectWithValueReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.ValueReceiver.class);
            sandboxPolicyMarshaller = marshallerConfig.lookupMarshaller(SandboxPolicy.class);
            stringMarshaller = marshallerConfig.lookupMarshaller(String.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            zoneIdMarshaller = marshallerConfig.lookupMarshaller(ZoneId.class);
        }

        /**
         * The native peer whose handle names the remote PolyglotIsolateServices; it is final,
         * which is why setPeer cannot be honoured.
         */
        private final NativePeer peer;
        /**
         * Lazily filled proxy for the remote source cache. It is volatile so that a proxy written
         * by one thread is seen whole by others.
         */
        private volatile IsolateSourceCache getSourceCacheCache;

        HSToNativeStartPoint(NativePeer peer) {
            this.peer = peer;
        }

        @Override
        public NativePeer getPeer() {
            return this.peer;
        }

        /**
         * Always throws, because the peer field is final; switching to another isolate needs a new
         * start point from create.
         */
        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignPolyglotIsolateServices` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Builds an engine on the far side. The permitted languages, sandbox policy and both
         * option maps go in the byte array, and the streams, handlers and flags go as JNI
         * arguments. The long returned by the end point is handed back unchanged.
         */
        @Override
        public long buildEngine(String[] permittedLanguages, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, Map<String, String> options,
                        Map<String, String> systemPropertiesOptions, boolean useSystemProperties, boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor,
                        LogHandler logHandler, AbstractPolyglotHostService polyglotHostService, Object hostLanguageServicePeer) {
            // The isolate is fetched before entering so that the catch below can use it when it
            // rethrows a foreign exception.
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            try {
                // Entering happens inside the outer try, so an IsolateDeathException raised while
                // entering is also routed to handleIsolateDeath.
                NativeIsolateThread thread = nativeIsolate.enter();
                try {
                    // Size hint only: 4 bytes for the array length plus count times the inferred
                    // size of the first element, then the policy and both maps. For example, three
                    // languages whose first infers to 10 bytes add 4 + 30 = 34 bytes before the
                    // rest.
                    int marshalledParametersSizeEstimate = 4 + (permittedLanguages == null || permittedLanguages.length <= 0 ? 0 : permittedLanguages.length * stringMarshaller.inferSize(permittedLanguages[0]))
                                    + sandboxPolicyMarshaller.inferSize(sandboxPolicy) + mapOfStringStringMarshaller.inferSize(options) + mapOfStringStringMarshaller.inferSize(systemPropertiesOptions);
                    ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // Arrays are encoded as an int count followed by each element. An empty array
                    // writes 0 and no elements, so the end point can tell it from null.
                    if (permittedLanguages != null) {
                        marshalledParametersOutput.writeInt(permittedLanguages.length);
                        for (String permittedLanguagesElement : permittedLanguages) {
                            stringMarshaller.write(marshalledParametersOutput, permittedLanguagesElement);
                        }
                    } else {
                        // -1 is the null marker for the array; the end point checks for exactly -1
                        // and sets the parameter to null.
                        marshalledParametersOutput.writeInt(-1);
                    }
                    // Write order is policy, then options, then system-property options;
                    // HSToNativeEndPoint.buildEngine reads them in this same order, and swapping
                    // two writes would hand the wrong values to the engine builder.
                    sandboxPolicyMarshaller.write(marshalledParametersOutput, sandboxPolicy);
                    mapOfStringStringMarshaller.write(marshalledParametersOutput, options);
                    mapOfStringStringMarshaller.write(marshalledParametersOutput, systemPropertiesOptions);
                    // The isolate thread id selects the thread to run on inside the isolate and
                    // the peer handle selects the receiver; getArray supplies the packed
                    // parameters.
                    return buildEngine0(thread.getIsolateThreadId(), peer.getHandle(), out, err, in, useSystemProperties, allowExperimentalOptions, boundEngine, messageInterceptor, logHandler,
                                    polyglotHostService, hostLanguageServicePeer, marshalledParametersOutput.getArray());
                } catch (ForeignException e) {
                    // A ForeignException carries an exception raised on the far side.
                    // throwOriginalException decodes it with the Throwable marshaller, and the
                    // throw keyword ends this branch for Java's return rules.
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    // Leaving in finally pairs with the enter above on every path, including when
                    // the call throws.
                    thread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // handleIsolateDeath is given this start point and the death exception and is
                // expected to throw; the AssertionError only marks the following path as
                // unreachable.
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Creates a context on the far side. Structured settings are packed into the byte array,
         * while the engine receiver is passed as a handle and the streams, file system, handlers,
         * strings and flags go as JNI arguments.
         */
        @Override
        public long createContext(Object engineReceiver, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, boolean allowHostAccess, Object polyglotAccess,
                        Object ioAccess, FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostClassLoading, boolean allowInnerContextOptions,
                        boolean allowExperimentalOptions, boolean allowCreateProcess, Map<String, String> options, Map<String, String[]> arguments, String[] onlyLanguages,
                        String currentWorkingDirectory, String tmpDir, ProcessHandler processHandler, Object environmentAccess, Map<String, String> environment, ZoneId zoneId,
                        long hostStackHeadRoom, Object hostLanguageServicePeer, boolean allowValueSharing, boolean useSystemExit, LogHandler logHandler,
                        ReflectionLibraryDispatch guestToHostObjectReceiver) {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            try {
                NativeIsolateThread thread = nativeIsolate.enter();
                try {
                    // Sums the inferred sizes of every packed value, plus 4 bytes for the
                    // onlyLanguages count and count times the first language's size. A null or
                    // empty array adds only the 4-byte count.
                    int marshalledParametersSizeEstimate = sandboxPolicyMarshaller.inferSize(sandboxPolicy) + objectWithPolyglotAccessByValueMarshaller.inferSize(polyglotAccess) +
                                    objectWithIOAccessByValueMarshaller.inferSize(ioAccess) + mapOfStringStringMarshaller.inferSize(options) + mapOfStringStringArrayMarshaller.inferSize(arguments) +
                                    4 + (onlyLanguages == null || onlyLanguages.length <= 0 ? 0 : onlyLanguages.length * stringMarshaller.inferSize(onlyLanguages[0])) +
                                    objectWithEnvironmentAccessByValueMarshaller.inferSize(environmentAccess) + mapOfStringStringMarshaller.inferSize(environment) + zoneIdMarshaller.inferSize(zoneId);
                    ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // Packed order is policy, polyglot access, IO access, options, arguments,
                    // onlyLanguages, environment access, environment, zone.
                    // HSToNativeEndPoint.createContext reads in exactly this order.
                    sandboxPolicyMarshaller.write(marshalledParametersOutput, sandboxPolicy);
                    objectWithPolyglotAccessByValueMarshaller.write(marshalledParametersOutput, polyglotAccess);
                    objectWithIOAccessByValueMarshaller.write(marshalledParametersOutput, ioAccess);
                    mapOfStringStringMarshaller.write(marshalledParametersOutput, options);
                    mapOfStringStringArrayMarshaller.write(marshalledParametersOutput, arguments);
                    if (onlyLanguages != null) {
                        marshalledParametersOutput.writeInt(onlyLanguages.length);
                        for (String onlyLanguagesElement : onlyLanguages) {
                            stringMarshaller.write(marshalledParametersOutput, onlyLanguagesElement);
                        }
                    } else {
                        marshalledParametersOutput.writeInt(-1);
                    }
                    objectWithEnvironmentAccessByValueMarshaller.write(marshalledParametersOutput, environmentAccess);
                    mapOfStringStringMarshaller.write(marshalledParametersOutput, environment);
                    zoneIdMarshaller.write(marshalledParametersOutput, zoneId);
                    // A null engine receiver is sent as handle 0; otherwise the ForeignObject's
                    // own peer handle identifies the engine inside the isolate. The marshalled
                    // array is the last native argument.
                    return createContext0(thread.getIsolateThreadId(), peer.getHandle(), engineReceiver != null ? ((ForeignObject) engineReceiver).getPeer().getHandle() : 0L, out, err, in, allowHostAccess,
                                    fileSystem, allowNativeAccess, allowCreateThread, allowHostClassLoading, allowInnerContextOptions, allowExperimentalOptions, allowCreateProcess, currentWorkingDirectory,
                                    tmpDir, processHandler, hostStackHeadRoom, hostLanguageServicePeer, allowValueSharing, useSystemExit, logHandler, guestToHostObjectReceiver,
                                    marshalledParametersOutput.getArray());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    thread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Passes the context receiver as a handle and the instrument id as a JNI string; there is
         * nothing to marshal and no result.
         */
        @Override
        public void ensureInstrumentCreated(Object contextReceiver, String instrumentId) {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            try {
                NativeIsolateThread thread = nativeIsolate.enter();
                try {
                    ensureInstrumentCreated0(thread.getIsolateThreadId(), peer.getHandle(), contextReceiver != null ? ((ForeignObject) contextReceiver).getPeer().getHandle() : 0L, instrumentId);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    thread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Sends an exception to the far side in marshalled form and returns the long it computes.
         * Unlike buildEngine, this method has no IsolateDeathException handler, so such an
         * exception reaches the caller unchanged.
         */
        @Override
        public long getEmbedderExceptionStackTrace(Object contextReceiver, Throwable exception, boolean inHost) {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            NativeIsolateThread thread = nativeIsolate.enter();
            try {
                // Only the throwable is packed; the context receiver and the inHost flag cross as
                // direct arguments.
                int marshalledParametersSizeEstimate = throwableMarshaller.inferSize(exception);
                ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                throwableMarshaller.write(marshalledParametersOutput, exception);
                return getEmbedderExceptionStackTrace0(thread.getIsolateThreadId(), peer.getHandle(), contextReceiver != null ? ((ForeignObject) contextReceiver).getPeer().getHandle() : 0L, inHost,
                                marshalledParametersOutput.getArray());
            } catch (ForeignException e) {
                throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        /**
         * Asks for the guest reflection dispatch of a context. The end point replies with a
         * handle, which is turned into a local proxy here.
         */
        @Override
        public ReflectionLibraryDispatch getGuestObjectReflection(Object contextReceiver) {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            try {
                NativeIsolateThread thread = nativeIsolate.enter();
                try {
                    long endPointResult = getGuestObjectReflection0(thread.getIsolateThreadId(), peer.getHandle(), contextReceiver != null ? ((ForeignObject) contextReceiver).getPeer().getHandle() : 0L);
                    // Handle 0 becomes null. Any other handle is wrapped in a
                    // ForeignReflectionLibraryDispatchGen proxy bound to this native isolate, so
                    // later calls on it cross back the same way.
                    return endPointResult != 0L ? ForeignReflectionLibraryDispatchGen.create(Peer.create(nativeIsolate, endPointResult)) : null;
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    thread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Returns the remote source cache as a proxy and crosses into the isolate only while no
         * proxy is cached.
         */
        @Override
        public IsolateSourceCache getSourceCache() {
            // The volatile field is read once into a local, so the check and the return use the
            // same value even if another thread writes in between.
            IsolateSourceCache getSourceCacheCacheResult = getSourceCacheCache;
            if (getSourceCacheCacheResult == null) {
                NativeIsolate nativeIsolate = this.peer.getIsolate();
                try {
                    NativeIsolateThread thread = nativeIsolate.enter();
                    try {
                        long endPointResult = getSourceCache0(thread.getIsolateThreadId(), peer.getHandle());
                        // When the end point replies with 0 the result is null, and storing null
                        // leaves the cache empty, so the next call crosses again.
                        getSourceCacheCacheResult = endPointResult != 0L ? ForeignIsolateSourceCacheGen.create(Peer.create(nativeIsolate, endPointResult)) : null;
                        // Two threads that both see null may each cross and create a proxy; the
                        // later write wins, and each caller returns the proxy it built.
                        getSourceCacheCache = getSourceCacheCacheResult;
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                    } finally {
                        thread.leave();
                    }
                } catch (IsolateDeathException isolateDeathException) {
                    AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                    throw new AssertionError("Should not reach here.");
                }
            }
            return getSourceCacheCacheResult;
        }

        /**
         * Converts neither argument nor result itself: the path and the returned string cross as
         * JNI strings. IOException can arrive through throwOriginalException, and
         * IsolateDeathException is not caught here.
         */
        @Override
        public String heapDump(String path) throws java.io.IOException {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            NativeIsolateThread thread = nativeIsolate.enter();
            try {
                // The end point converts the path with createString and sends its result back with
                // createHSString, so a returned string needs no unpacking here.
                return heapDump0(thread.getIsolateThreadId(), peer.getHandle(), path);
            } catch (ForeignException e) {
                throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        /**
         * Passes the host services object and the resource string straight to the native method;
         * the end point wraps the object as a foreign proxy bound to the JNI environment.
         */
        @Override
        public void initialize(PolyglotHostServices hostServices, String internalResources) {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            try {
                NativeIsolateThread thread = nativeIsolate.enter();
                try {
                    // No marshalled array is built because neither parameter needs a marshaller on
                    // this transport.
                    initialize0(thread.getIsolateThreadId(), peer.getHandle(), hostServices, internalResources);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    thread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Queries a flag on the far side; the boolean crosses as a plain JNI return value.
         */
        @Override
        public boolean isMemoryProtected() {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            try {
                NativeIsolateThread thread = nativeIsolate.enter();
                try {
                    return isMemoryProtected0(thread.getIsolateThreadId(), peer.getHandle());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    thread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Notifies the far side of tear-down with no arguments beyond the handles; any
         * IsolateDeathException from enter or the call reaches the caller.
         */
        @Override
        public void onIsolateTearDown() {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            NativeIsolateThread thread = nativeIsolate.enter();
            try {
                onIsolateTearDown0(thread.getIsolateThreadId(), peer.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        /**
         * Parses or evaluates a source on the far side; the receiver, language, source handle and
         * eval flag cross directly, and the result comes back as a marshalled byte array.
         */
        @Override
        public Object parseEval(Object receiverContext, String language, long sourceHandle, boolean eval) {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            NativeIsolateThread thread = nativeIsolate.enter();
            try {
                // A null receiver context is sent as handle 0; the source handle is a plain long
                // and is passed on unchanged.
                byte[] endPointResult = parseEval0(thread.getIsolateThreadId(), peer.getHandle(), receiverContext != null ? ((ForeignObject) receiverContext).getPeer().getHandle() : 0L, language,
                                sourceHandle, eval);
                // The bytes were written on the far side with the ValueReceiver marshaller, and
                // the same marshaller reads them here. It is given the native isolate so the
                // decoded value can refer back into it.
                BinaryInput marshalledResultInput = BinaryInput.create(endPointResult);
                return objectWithValueReceiverMarshaller.read(nativeIsolate, marshalledResultInput);
            } catch (ForeignException e) {
                throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        /**
         * Asks the far side to collect garbage; nothing is sent but the thread id and peer handle.
         */
        @Override
        public void triggerGC() {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            NativeIsolateThread thread = nativeIsolate.enter();
            try {
                triggerGC0(thread.getIsolateThreadId(), peer.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native long buildEngine0(long isolateThreadId, long peerHandle, java.io.OutputStream out, java.io.OutputStream err, java.io.InputStream in,
                        boolean useSystemProperties, boolean allowExperimentalOptions, boolean boundEngine, org.graalvm.polyglot.io.MessageTransport messageInterceptor,
                        org.graalvm.polyglot.impl.AbstractPolyglotImpl.LogHandler logHandler, org.graalvm.polyglot.impl.AbstractPolyglotImpl.AbstractPolyglotHostService polyglotHostService,
                        Object hostLanguageServicePeer, byte[] marshalledParameters);

        /**
         * The argument order must match the end point's parameter list after its two JNI header
         * parameters and the isolate thread context.
         */
        private static native long createContext0(long isolateThreadId, long peerHandle, long engineReceiverHandle, java.io.OutputStream out, java.io.OutputStream err, java.io.InputStream in,
                        boolean allowHostAccess, org.graalvm.polyglot.io.FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostClassLoading,
                        boolean allowInnerContextOptions, boolean allowExperimentalOptions, boolean allowCreateProcess, String currentWorkingDirectory, String tmpDir,
                        org.graalvm.polyglot.io.ProcessHandler processHandler, long hostStackHeadRoom, Object hostLanguageServicePeer, boolean allowValueSharing,
                        boolean useSystemExit, LogHandler logHandler, ReflectionLibraryDispatch guestToHostObjectReceiver, byte[] marshalledParameters);

        private static native void ensureInstrumentCreated0(long isolateThreadId, long peerHandle, long contextReceiverHandle, String instrumentId);

        private static native long getEmbedderExceptionStackTrace0(long isolateThreadId, long peerHandle, long contextReceiverHandle, boolean inHost, byte[] marshalledParameters);

        private static native long getGuestObjectReflection0(long isolateThreadId, long peerHandle, long contextReceiverHandle);

        private static native long getSourceCache0(long isolateThreadId, long peerHandle);

        private static native String heapDump0(long isolateThreadId, long peerHandle, String path) throws java.io.IOException;

        private static native void initialize0(long isolateThreadId, long peerHandle, PolyglotHostServices hostServices, String internalResources);

        private static native boolean isMemoryProtected0(long isolateThreadId, long peerHandle);

        private static native void onIsolateTearDown0(long isolateThreadId, long peerHandle);

        /**
         * Returns raw bytes rather than an object, because the result is encoded with the
         * ValueReceiver marshaller and decoded by the caller.
         */
        private static native byte[] parseEval0(long isolateThreadId, long peerHandle, long receiverContextHandle, String language, long sourceHandle, boolean eval);

        private static native void triggerGC0(long isolateThreadId, long peerHandle);
    }

    /**
     * Receiving side of the JNI path, running inside the isolate. Each entry resolves the receiver
     * from objectId, rebuilds arguments from JNI values and the packed array, and calls the real
     * service. Any Throwable is turned into a pending JNI exception.
     */
    private static final class HSToNativeEndPoint {

        /**
         * The same marshaller lookups as the start point, repeated so this class does not depend
         * on the start point being loaded inside the isolate.
         */
        private static final BinaryMarshaller<Map<String, String[]>> mapOfStringStringArrayMarshaller;
        private static final BinaryMarshaller<Map<String, String>> mapOfStringStringMarshaller;
        private static final BinaryMarshaller<Object> objectWithEnvironmentAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithIOAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithPolyglotAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithValueReceiverMarshaller;
        private static final BinaryMarshaller<SandboxPolicy> sandboxPolicyMarshaller;
        private static final BinaryMarshaller<String> stringMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<ZoneId> zoneIdMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            mapOfStringStringArrayMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, String[]>>() {}, new Class[0]);
            mapOfStringStringMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, String>>() {}, new Class[0]);
            objectWithEnvironmentAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.EnvironmentAccessByValue.class);
            objectWithIOAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.IOAccessByValue.class);
            objectWithPolyglotAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.PolyglotAccessByValue.class);
            objectWithValueReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.ValueReceiver.class);
            sandboxPolicyMarshaller = marshallerConfig.lookupMarshaller(SandboxPolicy.class);
            stringMarshaller = marshallerConfig.lookupMarshaller(String.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            zoneIdMarshaller = marshallerConfig.lookupMarshaller(ZoneId.class);
        }

        /**
         * Entry point reached by HSToNativeStartPoint.buildEngine0; the include predicate decides
         * whether it is built in at all, and the isolate thread parameter picks the thread context
         * the body runs in.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_buildEngine0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long buildEngine(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, JObject out, JObject err, JObject in, boolean useSystemProperties,
                        boolean allowExperimentalOptions, boolean boundEngine, JObject messageInterceptor, JObject logHandler, JObject polyglotHostService, JObject hostLanguageServicePeer,
                        JByteArray marshalledData) {
            // The method scope is opened under a descriptive name and closed by try-with-resources
            // on every path.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::buildEngine", jniEnv)) {
                // objectId is the handle the start point read from its NativePeer; it resolves to
                // the service instance that was registered under it.
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                // A 1024-byte stack buffer avoids heap allocation for typical parameter blocks;
                // larger ones fall back to unmanaged memory below.
                CCharPointer staticMarshallBuffer = StackValue.get(1024);
                int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, marshalledData);
                // For example, a 700-byte array uses the stack buffer, while a 1500-byte array
                // gets a 1500-byte malloc that the finally block frees.
                CCharPointer marshallBuffer = marshalledDataLength <= 1024 ? staticMarshallBuffer : UnmanagedMemory.malloc(marshalledDataLength);
                try {
                    // Copies the Java byte array into native memory so BinaryInput can read it
                    // without holding the JNI array.
                    JNIUtil.GetByteArrayRegion(jniEnv, marshalledData, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledParametersInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    // Marshallers read with this isolate as context, so decoded values are tied to
                    // the calling side of the JNI boundary.
                    HSIsolate hsIsolate = HSIsolate.get();
                    // The array count is read first, mirroring the start point's first write; -1
                    // means null, and any other value gives an array of that length.
                    int permittedLanguagesLength = marshalledParametersInput.readInt();
                    String[] permittedLanguages;
                    // An empty array (count 0) skips the loop and produces a zero-length array,
                    // not null.
                    if (permittedLanguagesLength != -1) {
                        permittedLanguages = new String[permittedLanguagesLength];
                        for (int permittedLanguagesIndex = 0; permittedLanguagesIndex < permittedLanguagesLength; permittedLanguagesIndex++) {
                            String permittedLanguagesElement = stringMarshaller.read(hsIsolate, marshalledParametersInput);
                            permittedLanguages[permittedLanguagesIndex] = permittedLanguagesElement;
                        }
                    } else {
                        permittedLanguages = null;
                    }
                    // Policy, options and system-property options are read in the order the start
                    // point wrote them; reading one out of order would decode bytes meant for
                    // another field.
                    SandboxPolicy sandboxPolicy = sandboxPolicyMarshaller.read(hsIsolate, marshalledParametersInput);
                    Map<String, String> options = mapOfStringStringMarshaller.read(hsIsolate, marshalledParametersInput);
                    java.util.Map<String, String> systemPropertiesOptions = mapOfStringStringMarshaller.read(hsIsolate, marshalledParametersInput);
                    // Each non-null JNI object is wrapped in a foreign proxy bound to this JNI
                    // environment, so calls on the proxy go back to the caller's object; null JNI
                    // references become Java null. hostLanguageServicePeer is passed as a Peer
                    // built from its JNI reference.
                    long endPointResult = receiverObject.buildEngine(permittedLanguages, sandboxPolicy, out.isNonNull() ? ForeignOutputStreamGen.create(Peer.create(jniEnv, out), jniEnv) : null,
                                    err.isNonNull() ? ForeignOutputStreamGen.create(Peer.create(jniEnv, err), jniEnv) : null, in.isNonNull() ? ForeignInputStreamGen.create(Peer.create(jniEnv, in), jniEnv) : null,
                                    options, systemPropertiesOptions, useSystemProperties, allowExperimentalOptions, boundEngine,
                                    messageInterceptor.isNonNull() ? ForeignMessageTransportGen.create(Peer.create(jniEnv, messageInterceptor), jniEnv) : null,
                                    logHandler.isNonNull() ? ForeignLogHandlerGen.create(Peer.create(jniEnv, logHandler), jniEnv) : null,
                                    polyglotHostService.isNonNull() ? ForeignPolyglotHostServiceGen.create(Peer.create(jniEnv, polyglotHostService), jniEnv) : null,
                                    Peer.create(jniEnv, hostLanguageServicePeer));
                    return endPointResult;
                } finally {
                    // Only a malloc'd buffer is freed. The stack buffer is recognised by pointer
                    // comparison and released when the method returns.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                }
            } catch (Throwable t) {
                // Any Throwable, including one raised while decoding, is marshalled and raised as
                // a pending JNI exception; the start point's ForeignException catch then sees it.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // The return value is unused while a JNI exception is pending; it only satisfies
                // the long return type.
                return 0L;
            }
        }

        /**
         * Entry point reached by HSToNativeStartPoint.createContext0; besides the packed array it
         * receives the engine handle, streams, file system, process handler, log handler and
         * reflection receiver as JNI values.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_createContext0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long createContext(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, long engineReceiver, JObject out, JObject err, JObject in,
                        boolean allowHostAccess, JObject fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostClassLoading, boolean allowInnerContextOptions,
                        boolean allowExperimentalOptions, boolean allowCreateProcess, JString currentWorkingDirectory, JString tmpDir, JObject processHandler, long hostStackHeadRoom,
                        JObject hostLanguageServicePeer, boolean allowValueSharing, boolean useSystemExit, JObject logHandler, JObject guestToHostObjectReceiver, JByteArray marshalledData) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::createContext", jniEnv)) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                // The stack buffer is 2304 bytes here because the context parameter block is
                // larger; for example, a 3000-byte array exceeds it and is malloc'd, then freed in
                // finally.
                CCharPointer staticMarshallBuffer = StackValue.get(2304);
                int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, marshalledData);
                CCharPointer marshallBuffer = marshalledDataLength <= 2304 ? staticMarshallBuffer : UnmanagedMemory.malloc(marshalledDataLength);
                try {
                    JNIUtil.GetByteArrayRegion(jniEnv, marshalledData, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledParametersInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    HSIsolate hsIsolate = HSIsolate.get();
                    // Reads policy, polyglot access, IO access, options, arguments, onlyLanguages,
                    // environment access, environment and zone, which is the order
                    // HSToNativeStartPoint.createContext writes them.
                    SandboxPolicy sandboxPolicy = sandboxPolicyMarshaller.read(hsIsolate, marshalledParametersInput);
                    Object polyglotAccess = objectWithPolyglotAccessByValueMarshaller.read(hsIsolate, marshalledParametersInput);
                    Object ioAccess = objectWithIOAccessByValueMarshaller.read(hsIsolate, marshalledParametersInput);
                    Map<String, String> options = mapOfStringStringMarshaller.read(hsIsolate, marshalledParametersInput);
                    java.util.Map<String, String[]> arguments = mapOfStringStringArrayMarshaller.read(hsIsolate, marshalledParametersInput);
                    int onlyLanguagesLength = marshalledParametersInput.readInt();
                    String[] onlyLanguages;
                    if (onlyLanguagesLength != -1) {
                        onlyLanguages = new String[onlyLanguagesLength];
                        for (int onlyLanguagesIndex = 0; onlyLanguagesIndex < onlyLanguagesLength; onlyLanguagesIndex++) {
                            String onlyLanguagesElement = stringMarshaller.read(hsIsolate, marshalledParametersInput);
                            onlyLanguages[onlyLanguagesIndex] = onlyLanguagesElement;
                        }
                    } else {
                        onlyLanguages = null;
                    }
                    Object environmentAccess = objectWithEnvironmentAccessByValueMarshaller.read(hsIsolate, marshalledParametersInput);
                    java.util.Map<String, String> environment = mapOfStringStringMarshaller.read(hsIsolate, marshalledParametersInput);
                    ZoneId zoneId = zoneIdMarshaller.read(hsIsolate, marshalledParametersInput);
                    // Arguments are passed in the service's declared order. The engine receiver is
                    // resolved from its handle, the JNI strings are converted with createString,
                    // and each non-null JNI object becomes a foreign proxy bound to this JNI
                    // environment. The packed values are inserted at their positions.
                    long endPointResult = receiverObject.createContext(ReferenceHandles.resolve(engineReceiver, Object.class), sandboxPolicy, out.isNonNull() ? ForeignOutputStreamGen.create(Peer.create(jniEnv, out), jniEnv) : null, err.isNonNull() ? ForeignOutputStreamGen.create(Peer.create(jniEnv, err), jniEnv) : null, in.isNonNull() ? ForeignInputStreamGen.create(Peer.create(jniEnv, in), jniEnv) : null, allowHostAccess, polyglotAccess, ioAccess, fileSystem.isNonNull() ? ForeignFileSystemGen.create(Peer.create(jniEnv, fileSystem), jniEnv) : null, allowNativeAccess, allowCreateThread, allowHostClassLoading, allowInnerContextOptions, allowExperimentalOptions, allowCreateProcess, options, arguments, onlyLanguages, JNIUtil.createString(jniEnv, currentWorkingDirectory), JNIUtil.createString(jniEnv, tmpDir), processHandler.isNonNull() ? ForeignProcessHandlerGen.create(Peer.create(jniEnv, processHandler), jniEnv) : null, environmentAccess, environment, zoneId, hostStackHeadRoom, Peer.create(jniEnv, hostLanguageServicePeer), allowValueSharing, useSystemExit, logHandler.isNonNull() ? ForeignLogHandlerGen.create(Peer.create(jniEnv, logHandler), jniEnv) : null, guestToHostObjectReceiver.isNonNull() ? ForeignReflectionLibraryDispatchGen.create(Peer.create(jniEnv, guestToHostObjectReceiver), jniEnv) : null);
                    return endPointResult;
                } finally {
                    // Frees only a buffer that came from UnmanagedMemory.malloc, matching the size
                    // choice above.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0L;
            }
        }

        /**
         * Entry point for ensureInstrumentCreated0: resolves both handles, converts the instrument
         * id from its JNI string and calls the service.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_ensureInstrumentCreated0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void ensureInstrumentCreated(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, long contextReceiver, JString instrumentId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::ensureInstrumentCreated", jniEnv)) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                // The context handle resolves to whatever object was registered under it; the cast
                // to Object leaves the interpretation to the service.
                receiverObject.ensureInstrumentCreated(ReferenceHandles.resolve(contextReceiver, Object.class), JNIUtil.createString(jniEnv, instrumentId));
            } catch (Throwable t) {
                // An exception is marshalled and left pending for the JNI caller; there is no
                // return value to fake.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        /**
         * Entry point for getEmbedderExceptionStackTrace0; the only packed value is the exception.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_getEmbedderExceptionStackTrace0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long getEmbedderExceptionStackTrace(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, long contextReceiver, boolean inHost,
                        JByteArray marshalledData) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::getEmbedderExceptionStackTrace", jniEnv)) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                // A 256-byte stack buffer is enough for small marshalled throwables; a larger
                // encoding, say 900 bytes, gets a 900-byte malloc freed in finally.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, marshalledData);
                CCharPointer marshallBuffer = marshalledDataLength <= 256 ? staticMarshallBuffer : UnmanagedMemory.malloc(marshalledDataLength);
                try {
                    JNIUtil.GetByteArrayRegion(jniEnv, marshalledData, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledParametersInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    HSIsolate hsIsolate = HSIsolate.get();
                    // The throwable is rebuilt here with the shared Throwable marshaller before it
                    // reaches the service.
                    Throwable exception = throwableMarshaller.read(hsIsolate, marshalledParametersInput);
                    long endPointResult = receiverObject.getEmbedderExceptionStackTrace(ReferenceHandles.resolve(contextReceiver, Object.class), exception, inHost);
                    return endPointResult;
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0L;
            }
        }

        /**
         * Entry point for getGuestObjectReflection0: calls the service and returns its result as a
         * reference handle.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_getGuestObjectReflection0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long getGuestObjectReflection(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, long contextReceiver) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::getGuestObjectReflection", jniEnv)) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                ReflectionLibraryDispatch endPointResult = receiverObject.getGuestObjectReflection(ReferenceHandles.resolve(contextReceiver, Object.class));
                // The result object is registered in ReferenceHandles and the long handle is
                // returned; the start point treats 0 as null and wraps any other value in a proxy.
                long endPointResultForeignObjectHandle = ReferenceHandles.create(endPointResult);
                return endPointResultForeignObjectHandle;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0L;
            }
        }

        /**
         * Entry point for getSourceCache0; the returned handle is what the start point caches as a
         * proxy.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_getSourceCache0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long getSourceCache(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::getSourceCache", jniEnv)) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                IsolateSourceCache endPointResult = receiverObject.getSourceCache();
                // Registering the cache object gives the caller a long handle it can later send
                // back to reach this same object.
                long endPointResultForeignObjectHandle = ReferenceHandles.create(endPointResult);
                return endPointResultForeignObjectHandle;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0L;
            }
        }

        /**
         * Entry point for heapDump0; the path and the returned string cross as JNI strings.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_heapDump0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JString heapDump(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, JString path) {
            // The scope is declared outside the try so that it stays reachable after
            // try-with-resources has closed it; the result set inside is read from it at the end.
            JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::heapDump", jniEnv);
            try (JNIMethodScope sc = scope) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                String endPointResult = receiverObject.heapDump(JNIUtil.createString(jniEnv, path));
                // The Java string is converted to a JNI string and stored as the scope's object
                // result rather than returned directly.
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, endPointResult));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // On failure the object result is a null pointer, so the final read returns null
                // while the JNI exception stays pending.
                scope.setObjectResult(WordFactory.nullPointer());
            }
            // Reads back whichever result was set on the success or failure path.
            return (JString) scope.getObjectResult();
        }

        /**
         * Entry point for initialize0: wraps the host services JNI object as a foreign proxy when
         * non-null and converts the resource string.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_initialize0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void initialize(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, JObject hostServices, JString internalResources) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::initialize", jniEnv)) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                // A null hostServices reference becomes Java null; the service receives the proxy,
                // whose calls go back to the caller's object.
                receiverObject.initialize(hostServices.isNonNull() ? ForeignPolyglotHostServicesGen.create(Peer.create(jniEnv, hostServices), jniEnv) : null, JNIUtil.createString(jniEnv, internalResources));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        /**
         * Entry point for isMemoryProtected0; the flag returns as a plain JNI boolean.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_isMemoryProtected0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean isMemoryProtected(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::isMemoryProtected", jniEnv)) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                boolean endPointResult = receiverObject.isMemoryProtected();
                return endPointResult;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // false is only a placeholder while the JNI exception is pending.
                return false;
            }
        }

        /**
         * Entry point for onIsolateTearDown0: resolves the service and forwards the call with no
         * arguments.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_onIsolateTearDown0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void onIsolateTearDown(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::onIsolateTearDown", jniEnv)) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                receiverObject.onIsolateTearDown();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        /**
         * Entry point for parseEval0: runs the service and returns its result marshalled into a
         * new Java byte array.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_parseEval0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JByteArray parseEval(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, long receiverContext, JString language, long sourceHandle,
                        boolean eval) {
            // Held outside the try for the same reason as in heapDump: the byte array result is
            // read from the scope after it closes.
            JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::parseEval", jniEnv);
            try (JNIMethodScope sc = scope) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                // A 256-byte stack buffer holds small encoded results without allocation.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                Object endPointResult = receiverObject.parseEval(ReferenceHandles.resolve(receiverContext, Object.class), JNIUtil.createString(jniEnv, language), sourceHandle, eval);
                // The size is inferred from the actual result value, before any output is chosen.
                int marshalledResultSizeEstimate = objectWithValueReceiverMarshaller.inferSize(endPointResult);
                // An estimate above 256 gets a native output of that size; otherwise the stack
                // buffer is wrapped with capacity 256. For example, an estimate of 40 uses the
                // stack and 600 allocates 600 bytes. Try-with-resources closes whichever output
                // was chosen.
                try (CCharPointerBinaryOutput marshalledResultOutput = marshalledResultSizeEstimate > 256 ? CCharPointerBinaryOutput.create(marshalledResultSizeEstimate)
                                : BinaryOutput.create(staticMarshallBuffer, 256, false)) {
                    objectWithValueReceiverMarshaller.write(marshalledResultOutput, endPointResult);
                    // The position after writing is the real encoded length, which may differ from
                    // the estimate; only those bytes are copied.
                    int marshalledResultPosition = marshalledResultOutput.getPosition();
                    // A Java byte array of exactly that length is created and filled from the
                    // output's native address.
                    JByteArray marshalledResult = JNIUtil.NewByteArray(jniEnv, marshalledResultPosition);
                    JNIUtil.SetByteArrayRegion(jniEnv, marshalledResult, 0, marshalledResultPosition, marshalledResultOutput.getAddress());
                    // The array becomes the scope's object result, which the final line returns.
                    scope.setObjectResult(marshalledResult);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // On failure a null pointer is stored so the caller gets null while the exception
                // is pending.
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JByteArray) scope.getObjectResult();
        }

        /**
         * Entry point for triggerGC0: resolves the service and forwards the call.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignPolyglotIsolateServicesGen_00024HSToNativeStartPoint_triggerGC0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void triggerGC(JNIEnv jniEnv, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignPolyglotIsolateServicesGen::triggerGC", jniEnv)) {
                PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(objectId, PolyglotIsolateServices.class);
                receiverObject.triggerGC();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }
    }

    /**
     * Routes one process-isolate request to its ProcessToProcessEndPoint handler. It expects
     * binaryInput to be positioned at the peer handle that follows the header int, since each
     * handler starts by reading that long. It returns the reply output, or null for methods
     * without a result.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        // Only the low 16 bits select the method; the bits above carry the service scope and are
        // not checked here. For example, a header of 0x20006 masks to 6 and selects heapDump.
        switch (messageId & 0xFFFF) {
            case BUILD_ENGINE_ID:
                output = ProcessToProcessEndPoint.buildEngine(processIsolate, binaryInput);
                break;
            case CREATE_CONTEXT_ID:
                output = ProcessToProcessEndPoint.createContext(processIsolate, binaryInput);
                break;
            case ENSURE_INSTRUMENT_CREATED_ID:
                output = ProcessToProcessEndPoint.ensureInstrumentCreated(processIsolate, binaryInput);
                break;
            case GET_EMBEDDER_EXCEPTION_STACK_TRACE_ID:
                output = ProcessToProcessEndPoint.getEmbedderExceptionStackTrace(processIsolate, binaryInput);
                break;
            case GET_GUEST_OBJECT_REFLECTION_ID:
                output = ProcessToProcessEndPoint.getGuestObjectReflection(processIsolate, binaryInput);
                break;
            case GET_SOURCE_CACHE_ID:
                output = ProcessToProcessEndPoint.getSourceCache(processIsolate, binaryInput);
                break;
            case HEAP_DUMP_ID:
                output = ProcessToProcessEndPoint.heapDump(processIsolate, binaryInput);
                break;
            case INITIALIZE_ID:
                output = ProcessToProcessEndPoint.initialize(processIsolate, binaryInput);
                break;
            case IS_MEMORY_PROTECTED_ID:
                output = ProcessToProcessEndPoint.isMemoryProtected(processIsolate, binaryInput);
                break;
            case ON_ISOLATE_TEAR_DOWN_ID:
                output = ProcessToProcessEndPoint.onIsolateTearDown(processIsolate, binaryInput);
                break;
            case PARSE_EVAL_ID:
                output = ProcessToProcessEndPoint.parseEval(processIsolate, binaryInput);
                break;
            case TRIGGER_G_C_ID:
                output = ProcessToProcessEndPoint.triggerGC(processIsolate, binaryInput);
                break;
            default:
                // Ids beyond 11 in the low bits are rejected; the message shows the full header
                // value, service bits included.
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        // null is returned as is for ensureInstrumentCreated, initialize, onIsolateTearDown and
        // triggerGC, whose handlers build no reply.
        return output;
    }

    /**
     * Start point for a process isolate. Each method encodes one request in a byte-array output: a
     * header int, the peer handle, then every parameter in declared order. Objects are sent as
     * reference handles and values through marshallers or primitive writes. It sends the request
     * on an entered ProcessIsolateThread and decodes the reply.
     */
    private static final class ProcessToProcessStartPoint extends ForeignPolyglotIsolateServices {

        /**
         * The service id from the factory is shifted into the upper 16 bits and ORed with a method
         * id in each header. For example, if lookupServiceId returned 2, SERVICE_SCOPE is 0x20000
         * and a createContext header is 0x20001.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignPolyglotIsolateServices.class) << 16;

        private static final BinaryMarshaller<Map<String, String[]>> mapOfStringStringArrayMarshaller;
        private static final BinaryMarshaller<Map<String, String>> mapOfStringStringMarshaller;
        private static final BinaryMarshaller<Object> objectWithEnvironmentAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithIOAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithPolyglotAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithValueReceiverMarshaller;
        private static final BinaryMarshaller<SandboxPolicy> sandboxPolicyMarshaller;
        private static final BinaryMarshaller<String> stringMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<ZoneId> zoneIdMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            mapOfStringStringArrayMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, String[]>>() {}, new Class[0]);
            mapOfStringStringMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, String>>() {}, new Class[0]);
            objectWithEnvironmentAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.EnvironmentAccessByValue.class);
            objectWithIOAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.IOAccessByValue.class);
            objectWithPolyglotAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.PolyglotAccessByValue.class);
            objectWithValueReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.ValueReceiver.class);
            sandboxPolicyMarshaller = marshallerConfig.lookupMarshaller(SandboxPolicy.class);
            stringMarshaller = marshallerConfig.lookupMarshaller(String.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            zoneIdMarshaller = marshallerConfig.lookupMarshaller(ZoneId.class);
        }

        /**
         * The process peer naming the remote service; final, so setPeer cannot replace it.
         */
        private final ProcessPeer peer;
        /**
         * Volatile cache for the remote source cache proxy, filled on first non-null reply as in
         * the native start point.
         */
        private volatile IsolateSourceCache getSourceCacheCache;

        ProcessToProcessStartPoint(ProcessPeer peer) {
            this.peer = peer;
        }

        @Override
        public ProcessPeer getPeer() {
            return this.peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignPolyglotIsolateServices` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Encodes every buildEngine argument into one request. Local objects such as streams and
         * handlers become reference handles that the far side wraps as proxies calling back here;
         * the reply is a single long.
         */
        @Override
        public long buildEngine(String[] permittedLanguages, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, Map<String, String> options,
                        Map<String, String> systemPropertiesOptions, boolean useSystemProperties, boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor,
                        LogHandler logHandler, AbstractPolyglotHostService polyglotHostService, Object hostLanguageServicePeer) {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            try {
                // As in the native start point, entering inside the outer try sends a death while
                // entering to handleIsolateDeath.
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Size hint: the fixed fields add up to 75 bytes (header 4, handle 8, count 4,
                    // three stream handles 24, three flags 3, four object handles 32), plus the
                    // first language's size times the count, the policy and both maps.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Integer.BYTES +
                                    (permittedLanguages == null || permittedLanguages.length <= 0 ? 0 : permittedLanguages.length * stringMarshaller.inferSize(permittedLanguages[0])) +
                                    sandboxPolicyMarshaller.inferSize(sandboxPolicy) + Long.BYTES + Long.BYTES + Long.BYTES + mapOfStringStringMarshaller.inferSize(options) +
                                    mapOfStringStringMarshaller.inferSize(systemPropertiesOptions) + Byte.BYTES + Byte.BYTES + Byte.BYTES + Long.BYTES + Long.BYTES + Long.BYTES + Long.BYTES;
                    ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // The header combines service and method so dispatch on the far side can
                    // select buildEngine by its low 16 bits.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | BUILD_ENGINE_ID);
                    // The peer handle follows the header, and every end-point handler reads it
                    // first to resolve the receiver.
                    marshalledParametersOutput.writeLong(this.peer.getHandle());
                    if (permittedLanguages != null) {
                        marshalledParametersOutput.writeInt(permittedLanguages.length);
                        for (String permittedLanguagesElement : permittedLanguages) {
                            stringMarshaller.write(marshalledParametersOutput, permittedLanguagesElement);
                        }
                    } else {
                        marshalledParametersOutput.writeInt(-1);
                    }
                    sandboxPolicyMarshaller.write(marshalledParametersOutput, sandboxPolicy);
                    // Streams are exported as handles in ReferenceHandles; the end point treats
                    // handle 0 as null and wraps any other handle in a stream proxy.
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(out));
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(err));
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(in));
                    mapOfStringStringMarshaller.write(marshalledParametersOutput, options);
                    mapOfStringStringMarshaller.write(marshalledParametersOutput, systemPropertiesOptions);
                    // The three flags are written as booleans in the order the end point reads
                    // them, between the option maps and the handler handles.
                    marshalledParametersOutput.writeBoolean(useSystemProperties);
                    marshalledParametersOutput.writeBoolean(allowExperimentalOptions);
                    marshalledParametersOutput.writeBoolean(boundEngine);
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(messageInterceptor));
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(logHandler));
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(polyglotHostService));
                    // hostLanguageServicePeer is sent as a handle like the others; on the far side
                    // it is always turned into a Peer, with no zero check.
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(hostLanguageServicePeer));
                    try {
                        // One request, one reply. A ForeignException here holds an exception
                        // raised by the far side and is rethrown as the original below.
                        BinaryInput marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                        // The reply holds only the engine value written by the end point's
                        // writeLong.
                        return marshalledResult.readLong();
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    // The isolate thread is left on every path once entered, including after a
                    // failed send.
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Encodes all thirty createContext arguments into one request. Their order must match
         * ProcessToProcessEndPoint.createContext exactly, since the end point reads positionally
         * with no field tags.
         */
        @Override
        public long createContext(Object engineReceiver, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, boolean allowHostAccess, Object polyglotAccess,
                        Object ioAccess, FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostClassLoading, boolean allowInnerContextOptions,
                        boolean allowExperimentalOptions, boolean allowCreateProcess, Map<String, String> options, Map<String, String[]> arguments, String[] onlyLanguages,
                        String currentWorkingDirectory, String tmpDir, ProcessHandler processHandler, Object environmentAccess, Map<String, String> environment, ZoneId zoneId,
                        long hostStackHeadRoom, Object hostLanguageServicePeer, boolean allowValueSharing, boolean useSystemExit, LogHandler logHandler,
                        ReflectionLibraryDispatch guestToHostObjectReceiver) {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // The fixed fields total 115 bytes (header, handles, flags, counts and the
                    // byte-plus-int prefix counted for each string), plus marshaller estimates and
                    // one unit per char of the two directory strings.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Long.BYTES + sandboxPolicyMarshaller.inferSize(sandboxPolicy) + Long.BYTES + Long.BYTES + Long.BYTES + Byte.BYTES +
                                    objectWithPolyglotAccessByValueMarshaller.inferSize(polyglotAccess) +
                                    objectWithIOAccessByValueMarshaller.inferSize(ioAccess) + Long.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES +
                                    mapOfStringStringMarshaller.inferSize(options) + mapOfStringStringArrayMarshaller.inferSize(arguments) + Integer.BYTES + (onlyLanguages == null || onlyLanguages.length <= 0 ? 0
                                                    : onlyLanguages.length * stringMarshaller.inferSize(onlyLanguages[0])) +
                                    Byte.BYTES + Integer.BYTES + (currentWorkingDirectory != null ? currentWorkingDirectory.length() : 0) +
                                    Byte.BYTES + Integer.BYTES + (tmpDir != null ? tmpDir.length() : 0) + Long.BYTES + objectWithEnvironmentAccessByValueMarshaller.inferSize(environmentAccess) +
                                    mapOfStringStringMarshaller.inferSize(environment) + zoneIdMarshaller.inferSize(zoneId) + Long.BYTES + Long.BYTES + Byte.BYTES + Byte.BYTES + Long.BYTES +
                                    Long.BYTES;
                    ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // Header for createContext, which dispatch maps to method id 1.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | CREATE_CONTEXT_ID);
                    marshalledParametersOutput.writeLong(this.peer.getHandle());
                    // The engine receiver is sent as its ForeignObject peer handle, which the end
                    // point resolves back to the engine object it registered.
                    marshalledParametersOutput.writeLong(((ForeignObject) engineReceiver).getPeer().getHandle());
                    sandboxPolicyMarshaller.write(marshalledParametersOutput, sandboxPolicy);
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(out));
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(err));
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(in));
                    marshalledParametersOutput.writeBoolean(allowHostAccess);
                    objectWithPolyglotAccessByValueMarshaller.write(marshalledParametersOutput, polyglotAccess);
                    objectWithIOAccessByValueMarshaller.write(marshalledParametersOutput, ioAccess);
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(fileSystem));
                    marshalledParametersOutput.writeBoolean(allowNativeAccess);
                    marshalledParametersOutput.writeBoolean(allowCreateThread);
                    marshalledParametersOutput.writeBoolean(allowHostClassLoading);
                    marshalledParametersOutput.writeBoolean(allowInnerContextOptions);
                    marshalledParametersOutput.writeBoolean(allowExperimentalOptions);
                    marshalledParametersOutput.writeBoolean(allowCreateProcess);
                    mapOfStringStringMarshaller.write(marshalledParametersOutput, options);
                    mapOfStringStringArrayMarshaller.write(marshalledParametersOutput, arguments);
                    if (onlyLanguages != null) {
                        marshalledParametersOutput.writeInt(onlyLanguages.length);
                        for (String onlyLanguagesElement : onlyLanguages) {
                            stringMarshaller.write(marshalledParametersOutput, onlyLanguagesElement);
                        }
                    } else {
                        marshalledParametersOutput.writeInt(-1);
                    }
                    // Directory strings use the output's own string encoding, which the end point
                    // reads back with readString in the same position.
                    marshalledParametersOutput.writeString(currentWorkingDirectory);
                    marshalledParametersOutput.writeString(tmpDir);
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(processHandler));
                    objectWithEnvironmentAccessByValueMarshaller.write(marshalledParametersOutput, environmentAccess);
                    mapOfStringStringMarshaller.write(marshalledParametersOutput, environment);
                    zoneIdMarshaller.write(marshalledParametersOutput, zoneId);
                    // The head-room value is sent as a raw long and used as is on the far side.
                    marshalledParametersOutput.writeLong(hostStackHeadRoom);
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(hostLanguageServicePeer));
                    marshalledParametersOutput.writeBoolean(allowValueSharing);
                    marshalledParametersOutput.writeBoolean(useSystemExit);
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(logHandler));
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(guestToHostObjectReceiver));
                    try {
                        // The reply carries the context value as a single long.
                        BinaryInput marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                        return marshalledResult.readLong();
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Sends the context handle and instrument id; the reply carries nothing and is ignored.
         */
        @Override
        public void ensureInstrumentCreated(Object contextReceiver, String instrumentId) {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Example: an id of five chars gives 4 + 8 + 8 + 1 + 4 + 5 = 30 bytes; a null
                    // id counts no chars.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Long.BYTES + Byte.BYTES + Integer.BYTES + (instrumentId != null ? instrumentId.length() : 0);
                    ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ENSURE_INSTRUMENT_CREATED_ID);
                    marshalledParametersOutput.writeLong(this.peer.getHandle());
                    marshalledParametersOutput.writeLong(((ForeignObject) contextReceiver).getPeer().getHandle());
                    marshalledParametersOutput.writeString(instrumentId);
                    try {
                        // The reply is received only so that completion and remote failures are
                        // observed; its content is not read.
                        @SuppressWarnings("unused")
                        BinaryInput marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Sends the exception marshalled after the two handles, followed by the inHost flag. An
         * IsolateDeathException is not caught here and reaches the caller.
         */
        @Override
        public long getEmbedderExceptionStackTrace(Object contextReceiver, Throwable exception, boolean inHost) {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Long.BYTES + throwableMarshaller.inferSize(exception) + Byte.BYTES;
                ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_EMBEDDER_EXCEPTION_STACK_TRACE_ID);
                marshalledParametersOutput.writeLong(this.peer.getHandle());
                marshalledParametersOutput.writeLong(((ForeignObject) contextReceiver).getPeer().getHandle());
                throwableMarshaller.write(marshalledParametersOutput, exception);
                marshalledParametersOutput.writeBoolean(inHost);
                try {
                    BinaryInput marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    return marshalledResult.readLong();
                } catch (ForeignException e) {
                    throw e.throwOriginalException(processIsolate, throwableMarshaller);
                }
            } finally {
                processIsolateThread.leave();
            }
        }

        /**
         * Requests the reflection dispatch of a context; a nonzero handle in the reply becomes a
         * proxy tied to this process isolate.
         */
        @Override
        public ReflectionLibraryDispatch getGuestObjectReflection(Object contextReceiver) {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Long.BYTES;
                    ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_GUEST_OBJECT_REFLECTION_ID);
                    marshalledParametersOutput.writeLong(this.peer.getHandle());
                    marshalledParametersOutput.writeLong(((ForeignObject) contextReceiver).getPeer().getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The reply is read after the send's try block, so only the send itself is
                    // covered by the ForeignException catch.
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0L ? ForeignReflectionLibraryDispatchGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Crosses to the process only while no proxy is cached; a reply of 0 is not cached, so
         * later calls ask again.
         */
        @Override
        public IsolateSourceCache getSourceCache() {
            IsolateSourceCache getSourceCacheCacheResult = getSourceCacheCache;
            if (getSourceCacheCacheResult == null) {
                ProcessIsolate processIsolate = this.peer.getIsolate();
                try {
                    ProcessIsolateThread processIsolateThread = processIsolate.enter();
                    try {
                        int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES;
                        ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                        marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_SOURCE_CACHE_ID);
                        marshalledParametersOutput.writeLong(this.peer.getHandle());
                        BinaryInput marshalledResult;
                        try {
                            marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                        } catch (ForeignException e) {
                            throw e.throwOriginalException(processIsolate, throwableMarshaller);
                        }
                        long getSourceCacheCacheResultForeignObjectHandle = marshalledResult.readLong();
                        // Handle 0 gives null; otherwise the proxy is bound to this process
                        // isolate, and the line after publishes it to the volatile cache.
                        getSourceCacheCacheResult = getSourceCacheCacheResultForeignObjectHandle != 0L ? ForeignIsolateSourceCacheGen.create(Peer.create(processIsolate, getSourceCacheCacheResultForeignObjectHandle))
                                        : null;
                        getSourceCacheCache = getSourceCacheCacheResult;
                    } finally {
                        processIsolateThread.leave();
                    }
                } catch (IsolateDeathException isolateDeathException) {
                    AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                    throw new AssertionError("Should not reach here.");
                }
            }
            return getSourceCacheCacheResult;
        }

        /**
         * Sends the path and returns the string the far side writes back; IOException from the far
         * side comes out of throwOriginalException.
         */
        @Override
        public String heapDump(String path) throws java.io.IOException {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                // Example: a path of 10 chars gives 4 + 8 + 1 + 4 + 10 = 27 bytes.
                int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Byte.BYTES + Integer.BYTES + (path != null ? path.length() : 0);
                ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | HEAP_DUMP_ID);
                marshalledParametersOutput.writeLong(this.peer.getHandle());
                marshalledParametersOutput.writeString(path);
                try {
                    BinaryInput marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    // The reply holds the end point's string written with writeString.
                    return marshalledResult.readString();
                } catch (ForeignException e) {
                    throw e.throwOriginalException(processIsolate, throwableMarshaller);
                }
            } finally {
                processIsolateThread.leave();
            }
        }

        /**
         * Sends the host services as a reference handle and the resource string; nothing is read
         * from the reply.
         */
        @Override
        public void initialize(PolyglotHostServices hostServices, String internalResources) {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Long.BYTES + Byte.BYTES + Integer.BYTES + (internalResources != null ? internalResources.length() : 0);
                    ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | INITIALIZE_ID);
                    marshalledParametersOutput.writeLong(this.peer.getHandle());
                    // Exported as a handle so that the far side can wrap it in a proxy that calls
                    // back into this process.
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(hostServices));
                    marshalledParametersOutput.writeString(internalResources);
                    try {
                        @SuppressWarnings("unused")
                        BinaryInput marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Requests the flag; the reply is a single boolean.
         */
        @Override
        public boolean isMemoryProtected() {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES;
                    ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | IS_MEMORY_PROTECTED_ID);
                    marshalledParametersOutput.writeLong(this.peer.getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // Read outside the inner try, after sendAndReceive has succeeded.
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsPolyglotIsolateCreateException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Sends only the header and peer handle; the reply is ignored, and an
         * IsolateDeathException is not caught here.
         */
        @Override
        public void onIsolateTearDown() {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES;
                ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | ON_ISOLATE_TEAR_DOWN_ID);
                marshalledParametersOutput.writeLong(this.peer.getHandle());
                try {
                    @SuppressWarnings("unused")
                    BinaryInput marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(processIsolate, throwableMarshaller);
                }
            } finally {
                processIsolateThread.leave();
            }
        }

        /**
         * Sends receiver, language, source handle and eval flag, then decodes the result with the
         * ValueReceiver marshaller. Example estimate for language "js": 4 + 8 + 8 + 1 + 4 + 2 + 8
         * + 1 = 36 bytes.
         */
        @Override
        public Object parseEval(Object receiverContext, String language, long sourceHandle, boolean eval) {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Long.BYTES + Byte.BYTES + Integer.BYTES + (language != null ? language.length() : 0) + Long.BYTES + Byte.BYTES;
                ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | PARSE_EVAL_ID);
                marshalledParametersOutput.writeLong(this.peer.getHandle());
                marshalledParametersOutput.writeLong(((ForeignObject) receiverContext).getPeer().getHandle());
                marshalledParametersOutput.writeString(language);
                marshalledParametersOutput.writeLong(sourceHandle);
                marshalledParametersOutput.writeBoolean(eval);
                BinaryInput marshalledResult;
                try {
                    marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(processIsolate, throwableMarshaller);
                }
                // Decoding happens with the process isolate as context, so any handles in the
                // value refer back into it.
                return objectWithValueReceiverMarshaller.read(processIsolate, marshalledResult);
            } finally {
                processIsolateThread.leave();
            }
        }

        /**
         * Sends only the header and peer handle; the empty reply is ignored.
         */
        @Override
        public void triggerGC() {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES;
                ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | TRIGGER_G_C_ID);
                marshalledParametersOutput.writeLong(this.peer.getHandle());
                try {
                    @SuppressWarnings("unused")
                    BinaryInput marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(processIsolate, throwableMarshaller);
                }
            } finally {
                processIsolateThread.leave();
            }
        }
    }

    /**
     * Handlers that dispatch calls for process requests. Each reads fields in the exact order the
     * process start point wrote them, starting at the peer handle. It turns nonzero object handles
     * into proxies bound to the requesting process isolate and calls the real service. Any reply
     * is written into the claimed request buffer.
     */
    private static final class ProcessToProcessEndPoint {

        /**
         * The same marshaller lookups as the other nested classes, held separately for this side
         * of the process boundary.
         */
        private static final BinaryMarshaller<Map<String, String[]>> mapOfStringStringArrayMarshaller;
        private static final BinaryMarshaller<Map<String, String>> mapOfStringStringMarshaller;
        private static final BinaryMarshaller<Object> objectWithEnvironmentAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithIOAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithPolyglotAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithValueReceiverMarshaller;
        private static final BinaryMarshaller<SandboxPolicy> sandboxPolicyMarshaller;
        private static final BinaryMarshaller<String> stringMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<ZoneId> zoneIdMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            mapOfStringStringArrayMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, String[]>>() {}, new Class[0]);
            mapOfStringStringMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, String>>() {}, new Class[0]);
            objectWithEnvironmentAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.EnvironmentAccessByValue.class);
            objectWithIOAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.IOAccessByValue.class);
            objectWithPolyglotAccessByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.PolyglotAccessByValue.class);
            objectWithValueReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.ValueReceiver.class);
            sandboxPolicyMarshaller = marshallerConfig.lookupMarshaller(SandboxPolicy.class);
            stringMarshaller = marshallerConfig.lookupMarshaller(String.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            zoneIdMarshaller = marshallerConfig.lookupMarshaller(ZoneId.class);
        }

        /**
         * Decodes a buildEngine request and returns a reply holding the engine value.
         */
        static BinaryOutput buildEngine(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // The first long is the peer handle, resolved to the service instance registered under
            // it.
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            // A count of -1 restores null; 0 restores an empty array; any other count reads that
            // many strings.
            int permittedLanguagesLength = binaryInput.readInt();
            String[] permittedLanguages;
            if (permittedLanguagesLength != -1) {
                permittedLanguages = new String[permittedLanguagesLength];
                for (int permittedLanguagesIndex = 0; permittedLanguagesIndex < permittedLanguagesLength; permittedLanguagesIndex++) {
                    String permittedLanguagesElement = stringMarshaller.read(processIsolate, binaryInput);
                    permittedLanguages[permittedLanguagesIndex] = permittedLanguagesElement;
                }
            } else {
                permittedLanguages = null;
            }
            SandboxPolicy sandboxPolicy = sandboxPolicyMarshaller.read(processIsolate, binaryInput);
            long outForeignObjectHandle = binaryInput.readLong();
            // Handle 0 becomes null; any other handle becomes an output stream proxy whose writes
            // go back to the requesting side.
            OutputStream out = outForeignObjectHandle != 0L ? ForeignOutputStreamGen.create(Peer.create(processIsolate, outForeignObjectHandle)) : null;
            long errForeignObjectHandle = binaryInput.readLong();
            OutputStream err = errForeignObjectHandle != 0L ? ForeignOutputStreamGen.create(Peer.create(processIsolate, errForeignObjectHandle)) : null;
            long inForeignObjectHandle = binaryInput.readLong();
            InputStream in = inForeignObjectHandle != 0L ? ForeignInputStreamGen.create(Peer.create(processIsolate, inForeignObjectHandle)) : null;
            java.util.Map<String, String> options = mapOfStringStringMarshaller.read(processIsolate, binaryInput);
            java.util.Map<String, String> systemPropertiesOptions = mapOfStringStringMarshaller.read(processIsolate, binaryInput);
            boolean useSystemProperties = binaryInput.readBoolean();
            boolean allowExperimentalOptions = binaryInput.readBoolean();
            boolean boundEngine = binaryInput.readBoolean();
            long messageInterceptorForeignObjectHandle = binaryInput.readLong();
            MessageTransport messageInterceptor = messageInterceptorForeignObjectHandle != 0L
                            ? ForeignMessageTransportGen.create(Peer.create(processIsolate, messageInterceptorForeignObjectHandle))
                            : null;
            long logHandlerForeignObjectHandle = binaryInput.readLong();
            LogHandler logHandler = logHandlerForeignObjectHandle != 0L ? ForeignLogHandlerGen.create(Peer.create(processIsolate, logHandlerForeignObjectHandle))
                            : null;
            long polyglotHostServiceForeignObjectHandle = binaryInput.readLong();
            AbstractPolyglotHostService polyglotHostService = polyglotHostServiceForeignObjectHandle != 0L
                            ? ForeignPolyglotHostServiceGen.create(Peer.create(processIsolate, polyglotHostServiceForeignObjectHandle))
                            : null;
            // Wrapped as a Peer without a zero check, matching how the start point's handle for it
            // is passed on.
            Object hostLanguageServicePeer = Peer.create(processIsolate, binaryInput.readLong());
            long endPointResult = receiverObject.buildEngine(permittedLanguages, sandboxPolicy, out, err, in, options, systemPropertiesOptions, useSystemProperties, allowExperimentalOptions, boundEngine,
                            messageInterceptor, logHandler, polyglotHostService, hostLanguageServicePeer);
            // claimBuffer takes over the request's buffer for the reply, so it comes only after
            // every parameter has been read.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(endPointResult);
            return binaryOutput;
        }

        /**
         * Decodes a createContext request field by field in the order
         * ProcessToProcessStartPoint.createContext writes them, and replies with the context
         * value.
         */
        static BinaryOutput createContext(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            // The engine handle is resolved to the object registered under it, with no zero check
            // before resolving.
            Object engineReceiver = ReferenceHandles.resolve(binaryInput.readLong(), Object.class);
            SandboxPolicy sandboxPolicy = sandboxPolicyMarshaller.read(processIsolate, binaryInput);
            long outForeignObjectHandle = binaryInput.readLong();
            OutputStream out = outForeignObjectHandle != 0L ? ForeignOutputStreamGen.create(Peer.create(processIsolate, outForeignObjectHandle)) : null;
            long errForeignObjectHandle = binaryInput.readLong();
            OutputStream err = errForeignObjectHandle != 0L ? ForeignOutputStreamGen.create(Peer.create(processIsolate, errForeignObjectHandle)) : null;
            long inForeignObjectHandle = binaryInput.readLong();
            InputStream in = inForeignObjectHandle != 0L ? ForeignInputStreamGen.create(Peer.create(processIsolate, inForeignObjectHandle)) : null;
            boolean allowHostAccess = binaryInput.readBoolean();
            Object polyglotAccess = objectWithPolyglotAccessByValueMarshaller.read(processIsolate, binaryInput);
            Object ioAccess = objectWithIOAccessByValueMarshaller.read(processIsolate, binaryInput);
            long fileSystemForeignObjectHandle = binaryInput.readLong();
            FileSystem fileSystem = fileSystemForeignObjectHandle != 0L ? ForeignFileSystemGen.create(Peer.create(processIsolate, fileSystemForeignObjectHandle)) : null;
            boolean allowNativeAccess = binaryInput.readBoolean();
            boolean allowCreateThread = binaryInput.readBoolean();
            boolean allowHostClassLoading = binaryInput.readBoolean();
            boolean allowInnerContextOptions = binaryInput.readBoolean();
            boolean allowExperimentalOptions = binaryInput.readBoolean();
            boolean allowCreateProcess = binaryInput.readBoolean();
            java.util.Map<String, String> options = mapOfStringStringMarshaller.read(processIsolate, binaryInput);
            java.util.Map<String, String[]> arguments = mapOfStringStringArrayMarshaller.read(processIsolate, binaryInput);
            int onlyLanguagesLength = binaryInput.readInt();
            String[] onlyLanguages;
            if (onlyLanguagesLength != -1) {
                onlyLanguages = new String[onlyLanguagesLength];
                for (int onlyLanguagesIndex = 0; onlyLanguagesIndex < onlyLanguagesLength; onlyLanguagesIndex++) {
                    String onlyLanguagesElement = stringMarshaller.read(processIsolate, binaryInput);
                    onlyLanguages[onlyLanguagesIndex] = onlyLanguagesElement;
                }
            } else {
                onlyLanguages = null;
            }
            // Directory strings are read with readString at the position where the start point
            // used writeString.
            String currentWorkingDirectory = binaryInput.readString();
            String tmpDir = binaryInput.readString();
            long processHandlerForeignObjectHandle = binaryInput.readLong();
            ProcessHandler processHandler = processHandlerForeignObjectHandle != 0L
                            ? ForeignProcessHandlerGen.create(Peer.create(processIsolate, processHandlerForeignObjectHandle))
                            : null;
            Object environmentAccess = objectWithEnvironmentAccessByValueMarshaller.read(processIsolate, binaryInput);
            java.util.Map<String, String> environment = mapOfStringStringMarshaller.read(processIsolate, binaryInput);
            ZoneId zoneId = zoneIdMarshaller.read(processIsolate, binaryInput);
            long hostStackHeadRoom = binaryInput.readLong();
            Object hostLanguageServicePeer = Peer.create(processIsolate, binaryInput.readLong());
            boolean allowValueSharing = binaryInput.readBoolean();
            boolean useSystemExit = binaryInput.readBoolean();
            long logHandlerForeignObjectHandle = binaryInput.readLong();
            LogHandler logHandler = logHandlerForeignObjectHandle != 0L ? ForeignLogHandlerGen.create(Peer.create(processIsolate, logHandlerForeignObjectHandle))
                            : null;
            long guestToHostObjectReceiverForeignObjectHandle = binaryInput.readLong();
            ReflectionLibraryDispatch guestToHostObjectReceiver = guestToHostObjectReceiverForeignObjectHandle != 0L
                            ? ForeignReflectionLibraryDispatchGen.create(Peer.create(processIsolate, guestToHostObjectReceiverForeignObjectHandle))
                            : null;
            long endPointResult = receiverObject.createContext(engineReceiver, sandboxPolicy, out, err, in, allowHostAccess, polyglotAccess, ioAccess, fileSystem, allowNativeAccess, allowCreateThread,
                            allowHostClassLoading, allowInnerContextOptions, allowExperimentalOptions, allowCreateProcess, options, arguments, onlyLanguages, currentWorkingDirectory, tmpDir,
                            processHandler, environmentAccess, environment, zoneId, hostStackHeadRoom, hostLanguageServicePeer, allowValueSharing, useSystemExit, logHandler, guestToHostObjectReceiver);
            // The reply reuses the request buffer and holds one long.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(endPointResult);
            return binaryOutput;
        }

        /**
         * Resolves service and context, reads the instrument id and calls the service; there is no
         * reply output.
         */
        static BinaryOutput ensureInstrumentCreated(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            Object contextReceiver = ReferenceHandles.resolve(binaryInput.readLong(), Object.class);
            String instrumentId = binaryInput.readString();
            receiverObject.ensureInstrumentCreated(contextReceiver, instrumentId);
            // Returning null tells dispatch, and through it the caller, that no reply body is
            // produced.
            return null;
        }

        /**
         * Reads the context handle, then the marshalled exception, then the inHost flag, and
         * replies with the service's long.
         */
        static BinaryOutput getEmbedderExceptionStackTrace(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            Object contextReceiver = ReferenceHandles.resolve(binaryInput.readLong(), Object.class);
            Throwable exception = throwableMarshaller.read(processIsolate, binaryInput);
            boolean inHost = binaryInput.readBoolean();
            long endPointResult = receiverObject.getEmbedderExceptionStackTrace(contextReceiver, exception, inHost);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(endPointResult);
            return binaryOutput;
        }

        /**
         * Replies with a reference handle for the returned dispatch; the start point turns 0 into
         * null.
         */
        static BinaryOutput getGuestObjectReflection(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            Object contextReceiver = ReferenceHandles.resolve(binaryInput.readLong(), Object.class);
            ReflectionLibraryDispatch endPointResult = receiverObject.getGuestObjectReflection(contextReceiver);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // Registering the result lets later requests refer to this object by the long written
            // here.
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Replies with a reference handle for the service's source cache, which the start point
         * caches as a proxy.
         */
        static BinaryOutput getSourceCache(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            IsolateSourceCache endPointResult = receiverObject.getSourceCache();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Reads the path, calls the service and writes the returned string into the reply.
         */
        static BinaryOutput heapDump(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            String path = binaryInput.readString();
            String endPointResult = receiverObject.heapDump(path);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeString(endPointResult);
            return binaryOutput;
        }

        /**
         * Reads the host services handle, turning 0 into null and any other value into a proxy,
         * then reads the resource string and calls the service.
         */
        static BinaryOutput initialize(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            long hostServicesForeignObjectHandle = binaryInput.readLong();
            PolyglotHostServices hostServices = hostServicesForeignObjectHandle != 0L
                            ? ForeignPolyglotHostServicesGen.create(Peer.create(processIsolate, hostServicesForeignObjectHandle))
                            : null;
            String internalResources = binaryInput.readString();
            receiverObject.initialize(hostServices, internalResources);
            return null;
        }

        /**
         * Replies with the service's flag as a single boolean.
         */
        static BinaryOutput isMemoryProtected(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            boolean endPointResult = receiverObject.isMemoryProtected();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * Calls the service with no arguments after resolving it; there is no reply body.
         */
        static BinaryOutput onIsolateTearDown(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            receiverObject.onIsolateTearDown();
            return null;
        }

        /**
         * Reads context handle, language, source handle and eval flag, then writes the result with
         * the ValueReceiver marshaller.
         */
        static BinaryOutput parseEval(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            Object receiverContext = ReferenceHandles.resolve(binaryInput.readLong(), Object.class);
            String language = binaryInput.readString();
            long sourceHandle = binaryInput.readLong();
            boolean eval = binaryInput.readBoolean();
            Object endPointResult = receiverObject.parseEval(receiverContext, language, sourceHandle, eval);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // The result is encoded into the claimed buffer with the same marshaller the start
            // point uses to decode it.
            objectWithValueReceiverMarshaller.write(binaryOutput, endPointResult);
            return binaryOutput;
        }

        /**
         * Resolves the service and calls triggerGC; there is no reply body.
         */
        static BinaryOutput triggerGC(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            PolyglotIsolateServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotIsolateServices.class);
            receiverObject.triggerGC();
            return null;
        }
    }
}
