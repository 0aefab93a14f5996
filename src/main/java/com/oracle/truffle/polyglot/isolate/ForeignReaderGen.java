/*
 * Forwards java.io.Reader calls across an isolate boundary to a Reader named by the long handle of
 * a peer. With a NativePeer, HSToNativeStartPoint calls native methods that JNI binds to the
 * CEntryPoint methods of HSToNativeEndPoint, which resolve the handle and call the Reader. With a
 * ProcessPeer, ProcessToProcessStartPoint writes a message id, the handle and the arguments into a
 * byte buffer, and dispatch routes the message to ProcessToProcessEndPoint, which reads them back
 * in the same order and writes the result. On both paths a Throwable from the target Reader comes
 * back as a ForeignException and is rethrown on the calling side.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.IOException;
import java.io.Reader;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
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
import org.graalvm.nativeimage.c.function.CEntryPoint;

/**
 * Holds both start points, both end points and the shared message ids; the nested classes are
 * private, so outside code gets a ForeignReader only through the create factories.
 */
@SuppressWarnings("javadoc")
final class ForeignReaderGen {

    /**
     * Message ids, one per Reader method; READ$1 is the no-argument read and READ$2 the array
     * read. A process start point puts the id in the low 16 bits of the first int it sends, and
     * dispatch switches on those bits, so both sides must use the same numbers.
     */
    private static final int CLOSE_ID = 0;
    private static final int MARK_ID = 1;
    private static final int MARK_SUPPORTED_ID = 2;
    private static final int READ$1_ID = 3;
    private static final int READ$2_ID = 4;
    private static final int READY_ID = 5;
    private static final int RESET_ID = 6;
    private static final int SKIP_ID = 7;

    /**
     * A NativePeer selects the JNI path; the peer is kept for the life of the returned object
     * because setPeer refuses to replace it.
     */
    static ForeignReader create(NativePeer nativePeer) {
        return new HSToNativeStartPoint(nativePeer);
    }

    /**
     * A ProcessPeer selects the message path through ProcessToProcessStartPoint.
     */
    static ForeignReader create(ProcessPeer processPeer) {
        return new ProcessToProcessStartPoint(processPeer);
    }

    /**
     * Picks the path by the runtime class of the peer. Any other type, and also null, fails both
     * instanceof checks and gets an IllegalArgumentException whose message shows the peer, or
     * "null".
     */
    static ForeignReader create(Peer peer) {
        if (peer instanceof NativePeer) {
            return create((NativePeer) peer);
        }
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * JNI-backed ForeignReader: each method enters the native isolate, calls a static native
     * method with the isolate thread id, the peer handle and the Reader arguments, and leaves the
     * isolate again whether the call returns or throws.
     */
    private static final class HSToNativeStartPoint extends ForeignReader {

        /**
         * Rebuilds Throwables that come back from the other isolate; it is looked up once when the
         * class is initialized and shared by all instances.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Supplies both the isolate to enter and the handle that names the target Reader on the
         * other side.
         */
        private final NativePeer peer;

        HSToNativeStartPoint(NativePeer peer) {
            this.peer = peer;
        }

        @Override
        public NativePeer getPeer() {
            return peer;
        }

        /**
         * The peer field is final, so every attempt to swap the peer is refused.
         */
        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignReader` does not support mutable peer. " +
                            "To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void close() throws java.io.IOException {
            // The isolate is read before the try so the ForeignException catch can pass it to
            // throwOriginalException.
            NativeIsolate isolate = peer.getIsolate();
            try {
                // If enter itself throws IsolateDeathException, the outer catch gets it directly;
                // the inner finally is not yet active, so leave is not called for a thread that
                // was never entered.
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    // Bound through JNI to HSToNativeEndPoint.close; only the thread id and the
                    // handle cross, and the handle is resolved to the Reader on the other side.
                    close0(isolateThread.getIsolateThreadId(), peer.getHandle());
                } catch (ForeignException e) {
                    // The ForeignException carries the exception thrown by the target Reader;
                    // throwOriginalException unmarshals it with throwableMarshaller, and the throw
                    // keyword makes this line end the method on every path.
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    // Runs after a normal return and after a rethrown exception alike, so this
                    // call never leaves the isolate thread entered.
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // The handler reports the death of the isolate; the AssertionError lets the method
                // end on a throw without a return value and is reached only if the handler
                // returns.
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        private static native void close0(long isolateThreadId, long handle) throws java.io.IOException;

        @Override
        public void mark(int readAheadLimit) throws java.io.IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    // readAheadLimit is passed through unchanged; any check of its value happens
                    // in the target Reader.
                    mark0(isolateThread.getIsolateThreadId(), peer.getHandle(), readAheadLimit);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        private static native void mark0(long isolateThreadId, long handle, int readAheadLimit) throws java.io.IOException;

        @Override
        public boolean markSupported() {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    // markSupported0 declares no IOException, matching Reader.markSupported, yet a
                    // ForeignException from the other side is still rethrown here.
                    return markSupported0(isolateThread.getIsolateThreadId(), peer.getHandle());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        private static native boolean markSupported0(long isolateThreadId, long handle);

        @Override
        public int read() throws java.io.IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    // The result is a char as an int, or -1 at end of stream, as Reader.read
                    // defines it.
                    return read0(isolateThread.getIsolateThreadId(), peer.getHandle());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Shares its Java name with the array overload; the two bind to different entry points
         * because the JNI names end in the parameter signatures.
         */
        private static native int read0(long isolateThreadId, long handle) throws java.io.IOException;

        @Override
        public int read(char[] cbuff, int off, int len) throws java.io.IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    // The caller's array is passed as is; the end point fills its own buffer and
                    // copies only the chars it read into cbuff starting at off, so positions
                    // outside that range keep their values.
                    return read0(isolateThread.getIsolateThreadId(), peer.getHandle(), cbuff, off, len);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        private static native int read0(long isolateThreadId, long handle, char[] cbuff, int off, int len) throws java.io.IOException;

        @Override
        public boolean ready() throws java.io.IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    return ready0(isolateThread.getIsolateThreadId(), peer.getHandle());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        private static native boolean ready0(long isolateThreadId, long handle) throws java.io.IOException;

        @Override
        public void reset() throws java.io.IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    reset0(isolateThread.getIsolateThreadId(), peer.getHandle());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        private static native void reset0(long isolateThreadId, long handle) throws java.io.IOException;

        @Override
        public long skip(long n) throws java.io.IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    // Returns the count the target Reader reports as skipped, which may be less
                    // than n.
                    return skip0(isolateThread.getIsolateThreadId(), peer.getHandle(), n);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        private static native long skip0(long isolateThreadId, long handle, long n) throws java.io.IOException;
    }

    /**
     * Target side of the JNI path: each method is a C entry point that runs on the isolate thread
     * given by isolateThreadId, resolves objectId to a Reader through ReferenceHandles, calls it
     * and returns the result directly.
     */
    private static final class HSToNativeEndPoint {

        /**
         * Marshals Throwables raised here with the same marshaller config the start point uses to
         * rebuild them.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * The name follows JNI mangling of the start point's native method, with _00024 standing
         * for the '$' of the nested class name, so JNI links close0 to this method; include makes
         * the entry point conditional on PolyglotIsolateGuestFeatureEnabled.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignReaderGen_00024HSToNativeStartPoint_close0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void close(JNI.JNIEnv jniEnv, JNI.JClass receiverClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long objectId) {
            // The scope spans the whole call; try-with-resources closes it before the catch block
            // runs.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignReaderGen::close", jniEnv)) {
                // objectId is the peer handle the start point sent; resolve looks it up and
                // expects a Reader.
                Reader receiverObject = ReferenceHandles.resolve(objectId, Reader.class);
                receiverObject.close();
            } catch (Throwable t) {
                // Any Throwable, including one from resolving the handle, is marshalled and raised
                // in the calling VM through JNI, where the start point catches it as a
                // ForeignException.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }

        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignReaderGen_00024HSToNativeStartPoint_mark0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void mark(JNI.JNIEnv jniEnv, JNI.JClass receiverClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long objectId, int readAheadLimit) {
            // The method name given to the scope matches the other entry points, prefixed with
            // ForeignReaderGen::.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignReaderGen::mark", jniEnv)) {
                Reader receiverObject = ReferenceHandles.resolve(objectId, Reader.class);
                receiverObject.mark(readAheadLimit);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }

        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignReaderGen_00024HSToNativeStartPoint_markSupported0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean markSupported(JNI.JNIEnv jniEnv, JNI.JClass receiverClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignReaderGen::markSupported", jniEnv)) {
                Reader receiverObject = ReferenceHandles.resolve(objectId, Reader.class);
                boolean response = receiverObject.markSupported();
                return response;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return false;
            }

        }

        /**
         * The __JJ suffix is the JNI signature of the two long parameters and keeps this entry
         * point apart from the array read, which has the same Java name.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignReaderGen_00024HSToNativeStartPoint_read0__JJ", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int read(JNI.JNIEnv jniEnv, JNI.JClass receiverClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignReaderGen::read", jniEnv)) {
                Reader receiverObject = ReferenceHandles.resolve(objectId, Reader.class);
                int response = receiverObject.read();
                return response;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }

        }

        /**
         * __JJ_3CII encodes long, long, char[], int, int, so this entry point matches the
         * five-argument read0 overload.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignReaderGen_00024HSToNativeStartPoint_read0__JJ_3CII", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int read(JNI.JNIEnv jniEnv, JNI.JClass receiverClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long objectId, JNI.JCharArray cbuff, int off, int len) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignReaderGen::read", jniEnv)) {
                Reader receiverObject = ReferenceHandles.resolve(objectId, Reader.class);
                // Reads into a fresh array of len chars instead of the caller's array, which is
                // only reachable here as a JNI reference; a negative len throws
                // NegativeArraySizeException, which the catch sends back like any other failure.
                char[] cbuffOut = new char[len];
                int response = receiverObject.read(cbuffOut, 0, len);
                // Only a positive count is copied, so -1 at end of stream and 0 leave cbuff
                // untouched. Example: off 5, len 10 and 4 chars read copies cbuffOut[0..3] into
                // cbuff[5..8].
                if (response > 0) {
                    JNIUtil.arrayCopy(jniEnv, cbuffOut, 0, cbuff, off, response);
                }
                return response;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }

        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignReaderGen_00024HSToNativeStartPoint_ready0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean ready(JNI.JNIEnv jniEnv, JNI.JClass receiverClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignReaderGen::ready", jniEnv)) {
                Reader receiverObject = ReferenceHandles.resolve(objectId, Reader.class);
                boolean response = receiverObject.ready();
                return response;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return false;
            }

        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignReaderGen_00024HSToNativeStartPoint_reset0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void reset(JNI.JNIEnv jniEnv, JNI.JClass receiverClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignReaderGen::reset", jniEnv)) {
                Reader receiverObject = ReferenceHandles.resolve(objectId, Reader.class);
                receiverObject.reset();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }

        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignReaderGen_00024HSToNativeStartPoint_skip0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long skip(JNI.JNIEnv jniEnv, JNI.JClass receiverClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long objectId, long n) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignReaderGen::skip", jniEnv)) {
                Reader receiverObject = ReferenceHandles.resolve(objectId, Reader.class);
                // The count from the target Reader goes back as the return value of skip0.
                long response = receiverObject.skip(n);
                return response;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }

        }

    }

    /**
     * Routes a process message for this service to its end point method; the mask keeps the low 16
     * bits, where the start point put the method id, and drops the service id above them. Example:
     * with a service id of 3, mark sends 3 << 16 | 1 = 196609, and 196609 & 0xffff gives 1,
     * MARK_ID.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate isolate, BinaryInput input) throws Throwable {
        switch (messageId & 0x0000ffff) {
            case CLOSE_ID:
                return ProcessToProcessEndPoint.close(isolate, input);
            case MARK_ID:
                return ProcessToProcessEndPoint.mark(isolate, input);
            case MARK_SUPPORTED_ID:
                return ProcessToProcessEndPoint.markSupported(isolate, input);
            case READ$1_ID:
                return ProcessToProcessEndPoint.read$1(isolate, input);
            case READ$2_ID:
                return ProcessToProcessEndPoint.read$2(isolate, input);
            case READY_ID:
                return ProcessToProcessEndPoint.ready(isolate, input);
            case RESET_ID:
                return ProcessToProcessEndPoint.reset(isolate, input);
            case SKIP_ID:
                return ProcessToProcessEndPoint.skip(isolate, input);
            default:
                // The message shows the full id, service bits included, not just the masked method
                // id.
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
    }

    /**
     * Process-backed ForeignReader: each method enters the process isolate, serializes an int
     * message id, the long peer handle and the arguments, and reads any result from the reply that
     * sendAndReceive returns.
     */
    private static final class ProcessToProcessStartPoint extends ForeignReader {

        /**
         * Service id shifted into the high 16 bits; OR-ing a method id into the low bits gives the
         * first int of each message, which dispatch splits again. This stays unambiguous while
         * method ids are below 65536.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignReader.class) << 16;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final ProcessPeer peer;

        ProcessToProcessStartPoint(ProcessPeer peer) {
            this.peer = peer;
        }

        @Override
        public ProcessPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignReader` does not support mutable peer. " +
                            "To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void close() throws java.io.IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    // Sizes the buffer for the int id and the long handle, 4 + 8 = 12 bytes.
                    int marshalledParametersSizeEstimate = 4 + 8;
                    final BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // End point methods read the handle first and then the arguments in the order
                    // written here, so every write order must stay in step with them.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | CLOSE_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        // close has no result, so the reply is ignored; only a ForeignException
                        // changes the outcome.
                        isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void mark(int readAheadLimit) throws java.io.IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    // 4 + 8 + 4 = 16 bytes: id, handle and the int readAheadLimit.
                    int marshalledParametersSizeEstimate = 4 + 8 + 4;
                    final BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | MARK_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // Read back by ProcessToProcessEndPoint.mark right after the handle.
                    marshalledParametersOutput.writeInt(readAheadLimit);
                    try {
                        isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public boolean markSupported() {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    int marshalledParametersSizeEstimate = 4 + 8;
                    final BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | MARK_SUPPORTED_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // The end point wrote one boolean into the reply, and it is read here as the
                    // answer.
                    return marshalledResult.readBoolean();
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public int read() throws java.io.IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    int marshalledParametersSizeEstimate = 4 + 8;
                    final BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | READ$1_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // The reply holds the int from Reader.read, -1 at end of stream.
                    return marshalledResult.readInt();
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public int read(char[] cbuff, int off, int len) throws java.io.IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    // Id, handle, off, len, a presence flag and two bytes per requested char.
                    // Example: len 10 gives 4 + 8 + 4 + 4 + 1 + 20 = 41 bytes.
                    int marshalledParametersSizeEstimate = 4 + 8 + 4 + 4 + 1 + len * 2;
                    final BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | READ$2_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // off is sent although the end point reads into its own buffer from index 0;
                    // it is used again below to place the returned chars.
                    marshalledParametersOutput.writeInt(off);
                    marshalledParametersOutput.writeInt(len);
                    // Only whether cbuff is null is sent, not its contents; with true the end
                    // point builds its own array of len chars.
                    if (cbuff != null) {
                        marshalledParametersOutput.writeBoolean(true);
                    } else {
                        marshalledParametersOutput.writeBoolean(false);
                    }
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                    int response = marshalledResult.readInt();
                    // Chars follow the count only when there is a buffer and at least one char was
                    // read; they land in cbuff starting at off. Example: off 2 and a count of 3
                    // fill cbuff[2..4]; a count of -1 reads nothing more.
                    if (cbuff != null && response > 0) {
                        marshalledResult.read(cbuff, off, response);
                    }
                    return response;
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public boolean ready() throws java.io.IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    int marshalledParametersSizeEstimate = 4 + 8;
                    final BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | READY_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // The reply holds the boolean from the target Reader's ready.
                    return marshalledResult.readBoolean();
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void reset() throws java.io.IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    int marshalledParametersSizeEstimate = 4 + 8;
                    final BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | RESET_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        // reset has no result, so only a ForeignException from the reply matters.
                        isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public long skip(long n) throws java.io.IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    // 4 + 8 + 8 = 20 bytes: id, handle and the long n.
                    int marshalledParametersSizeEstimate = 4 + 8 + 8;
                    final BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SKIP_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeLong(n);
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // The reply holds the count the target Reader reported as skipped.
                    return marshalledResult.readLong();
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

    }

    /**
     * Receiver side of the process path: each method reads the handle and then the arguments in
     * the order the start point wrote them, calls the Reader, and returns null for void methods or
     * a reply buffer with the result. A Throwable from the Reader propagates to the caller of
     * dispatch.
     */
    private static final class ProcessToProcessEndPoint {

        static BinaryOutput close(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Reader receiverObject = ReferenceHandles.resolve(input.readLong(), Reader.class);
            receiverObject.close();
            // Nothing to send back; the start point reads nothing from the reply of close.
            return null;
        }

        static BinaryOutput mark(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Reader receiverObject = ReferenceHandles.resolve(input.readLong(), Reader.class);
            int readAheadLimit = input.readInt();
            receiverObject.mark(readAheadLimit);
            return null;
        }

        static BinaryOutput markSupported(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Reader receiverObject = ReferenceHandles.resolve(input.readLong(), Reader.class);
            final boolean response = receiverObject.markSupported();
            // The reply buffer is obtained from the request input through claimBuffer; the start
            // point reads a single boolean from it.
            BinaryOutput output = BinaryOutput.claimBuffer(input);
            output.writeBoolean(response);
            return output;
        }

        static BinaryOutput read$1(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Reader receiverObject = ReferenceHandles.resolve(input.readLong(), Reader.class);
            final int response = receiverObject.read();
            BinaryOutput output = BinaryOutput.claimBuffer(input);
            // Written as an int so -1 at end of stream comes through unchanged.
            output.writeInt(response);
            return output;
        }

        static BinaryOutput read$2(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Reader receiverObject = ReferenceHandles.resolve(input.readLong(), Reader.class);
            int off = input.readInt();
            int len = input.readInt();
            final char[] cbuff;
            // The flag mirrors whether the caller passed a non-null array; when true, a fresh
            // array of len chars receives the read.
            if (input.readBoolean()) {
                cbuff = new char[len];
            } else {
                cbuff = null;
            }
            // The local buffer holds only len chars; the caller places them at off.
            final int response = receiverObject.read(cbuff, 0, len);
            BinaryOutput output = BinaryOutput.claimBuffer(input);
            output.writeInt(response);
            // The count goes first and the chars only when there are some, in the order the start
            // point reads them back.
            if (cbuff != null && response > 0) {
                output.write(cbuff, 0, response);
            }
            return output;
        }

        static BinaryOutput ready(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Reader receiverObject = ReferenceHandles.resolve(input.readLong(), Reader.class);
            final boolean response = receiverObject.ready();
            BinaryOutput output = BinaryOutput.claimBuffer(input);
            output.writeBoolean(response);
            return output;
        }

        static BinaryOutput reset(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Reader receiverObject = ReferenceHandles.resolve(input.readLong(), Reader.class);
            receiverObject.reset();
            // reset has no result, so no reply buffer is claimed.
            return null;
        }

        static BinaryOutput skip(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Reader receiverObject = ReferenceHandles.resolve(input.readLong(), Reader.class);
            // n is read after the handle, matching the start point's write order.
            long n = input.readLong();
            final long response = receiverObject.skip(n);
            BinaryOutput output = BinaryOutput.claimBuffer(input);
            output.writeLong(response);
            return output;
        }

    }

}
