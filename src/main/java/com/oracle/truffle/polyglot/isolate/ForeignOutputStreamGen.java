/*
 * Forwards the OutputStream operations close, flush, single-byte write and byte-range write from
 * one side of an isolate boundary to a real stream on the other side, which is found through a
 * handle or a JNI object reference. Three transports are built. HotSpot to native isolate uses JNI
 * native methods bound to C entry points. Process to process uses binary messages whose id is
 * decoded by dispatch. Native to HotSpot uses JNI static calls on cached method ids. In every path
 * an exception raised by the receiving stream is wrapped in ForeignException and rebuilt on the
 * calling side with the shared Throwable marshaller, and create(Peer) picks the transport from the
 * runtime peer type.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.ByteArrayBinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.HSIsolateThread;
import org.graalvm.nativebridge.HSPeer;
import org.graalvm.nativebridge.Isolate;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativePeer;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateThread;
import org.graalvm.nativebridge.ProcessPeer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.function.CEntryPoint;

final class ForeignOutputStreamGen {

    /**
     * Consulted only for HSPeer in create(Peer); the same condition class is the include attribute
     * of the HSToNativeEndPoint C entry points.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Operation ids fill the low 16 bits of a process message id, and SERVICE_SCOPE fills the bits
     * above. For example a service id of 5 gives 5 << 16 = 327680, so a byte-range write is sent
     * as 327683 and dispatch masks it back to 3; the values must match between
     * ProcessToProcessStartPoint and dispatch.
     */
    private static final int CLOSE_ID = 0;
    private static final int FLUSH_ID = 1;
    private static final int WRITE_INT_ID = 2;
    private static final int WRITE_BYTES_ID = 3;

    static ForeignOutputStream create(NativePeer peer) {
        return new HSToNativeStartPoint(peer);
    }

    static ForeignOutputStream create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * The env is used only when the JNI class and method lookups have not yet been cached.
     */
    static ForeignOutputStream create(HSPeer peer, JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Picks the start point by runtime type, in the order native, process, HotSpot. A null peer
     * matches no instanceof check and reaches the final IllegalArgumentException with "null" in
     * the message.
     */
    static ForeignOutputStream create(Peer peer) {
        if (peer instanceof NativePeer) {
            return create((NativePeer) peer);
        }
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        if (peer instanceof HSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                // A JNIEnv is only valid on an entered HotSpot thread, so the isolate is entered
                // just long enough to build the start point; leave runs in finally so a failed
                // lookup does not leave the thread entered.
                HSIsolateThread fromThread = ((HSPeer) peer).getIsolate().enter();
                try {
                    return create((HSPeer) peer, fromThread.getJNIEnv());
                } finally {
                    fromThread.leave();
                }
            } else {
                throw new IllegalArgumentException(String.format(
                                "Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
            }
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Caller side running in HotSpot. Each operation enters the native isolate and calls a static
     * native method with the isolate thread id and the peer handle, and the JVM links that method
     * by name to the matching C entry point in HSToNativeEndPoint.
     */
    private static final class HSToNativeStartPoint extends ForeignOutputStream {

        /**
         * Rebuilds an exception that was raised and marshalled on the native side back into a
         * local Throwable.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final NativePeer peer;

        HSToNativeStartPoint(NativePeer peer) {
            this.peer = peer;
        }

        @Override
        public NativePeer getPeer() {
            return peer;
        }

        /**
         * The peer field is final, so rebinding is refused on every transport.
         */
        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignOutputStream` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void close() throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                // Entering yields the isolate thread id the native call needs; leave is in finally
                // so the thread is released on success, on a foreign exception and on an
                // IOException alike.
                NativeIsolateThread fromThread = isolate.enter();
                try {
                    close0(fromThread.getIsolateThreadId(), peer.getHandle());
                } catch (ForeignException e) {
                    // ForeignException carries the marshalled exception from the other isolate; it
                    // is rebuilt with throwableMarshaller and thrown here, so an IOException from
                    // the receiving stream reaches the caller.
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    fromThread.leave();
                }
            } catch (IsolateDeathException e) {
                // IsolateDeathException can come from enter or from the call itself; the handler
                // is given this stream and the exception, and the AssertionError after it marks
                // that the handler must not return normally.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void flush() throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread fromThread = isolate.enter();
                try {
                    flush0(fromThread.getIsolateThreadId(), peer.getHandle());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    fromThread.leave();
                }
            } catch (IsolateDeathException e) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void write(int b) throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread fromThread = isolate.enter();
                try {
                    // Passes the int unchanged; the receiving stream applies its own rule for
                    // which bits it writes.
                    write0(fromThread.getIsolateThreadId(), peer.getHandle(), b);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    fromThread.leave();
                }
            } catch (IsolateDeathException e) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread fromThread = isolate.enter();
                try {
                    // The whole Java array crosses with off and len, and the entry point copies
                    // just the requested slice.
                    write0(fromThread.getIsolateThreadId(), peer.getHandle(), b, off, len);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, throwableMarshaller);
                } finally {
                    fromThread.leave();
                }
            } catch (IsolateDeathException e) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * These names and their argument lists form the JNI long names used in the CEntryPoint
         * name strings; because write0 is overloaded, its entry point names carry the signature
         * suffixes __JJI and __JJ_3BII.
         */
        private static native void close0(long isolateThreadId, long thisHandle) throws IOException;

        private static native void flush0(long isolateThreadId, long thisHandle) throws IOException;

        private static native void write0(long isolateThreadId, long thisHandle, int b) throws IOException;

        private static native void write0(long isolateThreadId, long thisHandle, byte[] b, int off, int len) throws IOException;
    }

    /**
     * Receiving side inside the native isolate for HSToNativeStartPoint. Each entry point resolves
     * the handle to the target OutputStream, runs the operation, and turns any Throwable into a
     * pending JNI exception for the HotSpot caller.
     */
    private static final class HSToNativeEndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * The name must equal the JNI long name of the native method close0; the nested-class
         * dollar sign is encoded as _00024. The isolateThreadId parameter is marked as the thread
         * context, so the call runs on that isolate thread.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOutputStreamGen_00024HSToNativeStartPoint_close0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void close(JNIEnv env, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long receiverId) {
            // The scope is tied to the caller's env for the duration of the call. Catching
            // Throwable here, not just IOException, means runtime errors such as a failed handle
            // lookup also travel back through JNI.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOutputStreamGen::close", env)) {
                // Maps the handle passed from HotSpot to the stream object registered in this
                // isolate.
                java.io.OutputStream receiver = ReferenceHandles.resolve(receiverId, java.io.OutputStream.class);
                receiver.close();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOutputStreamGen_00024HSToNativeStartPoint_flush0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void flush(JNIEnv env, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long receiverId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOutputStreamGen::flush", env)) {
                java.io.OutputStream receiver = ReferenceHandles.resolve(receiverId, java.io.OutputStream.class);
                receiver.flush();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOutputStreamGen_00024HSToNativeStartPoint_write0__JJI", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void write(JNIEnv env, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long receiverId, int b) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOutputStreamGen::write", env)) {
                java.io.OutputStream receiver = ReferenceHandles.resolve(receiverId, java.io.OutputStream.class);
                receiver.write(b);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOutputStreamGen_00024HSToNativeStartPoint_write0__JJ_3BII", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void write(JNIEnv env, JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long receiverId, JByteArray b, int off, int len) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOutputStreamGen::write", env)) {
                java.io.OutputStream receiver = ReferenceHandles.resolve(receiverId, java.io.OutputStream.class);
                // Copies only the slice into a fresh array starting at index 0. For example off 4
                // and len 3 gives a 3-byte array that is written with write(bOut, 0, 3). A
                // negative len fails in the allocation, and that error is sent back like any
                // other.
                byte[] bOut = new byte[len];
                JNIUtil.arrayCopy(env, b, off, bOut, 0, len);
                receiver.write(bOut, 0, len);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }
    }

    /**
     * Entry for process messages for this service. The service scope in the high bits is masked
     * off and the low 16 bits choose the end point; input is expected to be positioned just past
     * the id, because each end point begins by reading the handle. An unknown id is reported with
     * its full unmasked value.
     */
    static BinaryOutput dispatch(int methodId, ProcessIsolate isolateWrapper, BinaryInput input) throws Throwable {
        BinaryOutput result;
        switch (methodId & 0xFFFF) {
            case CLOSE_ID:
                result = ProcessToProcessEndPoint.close(isolateWrapper, input);
                break;
            case FLUSH_ID:
                result = ProcessToProcessEndPoint.flush(isolateWrapper, input);
                break;
            case WRITE_INT_ID:
                result = ProcessToProcessEndPoint.writeInt(isolateWrapper, input);
                break;
            case WRITE_BYTES_ID:
                result = ProcessToProcessEndPoint.writeBytes(isolateWrapper, input);
                break;
            default:
                throw new IllegalArgumentException("Unknown message id " + methodId);
        }
        return result;
    }

    /**
     * Caller side for a peer in another process. Each operation enters the isolate, encodes the
     * id, the handle and the arguments into a byte buffer, sends it, and maps a returned
     * ForeignException back to the original exception.
     */
    private static final class ProcessToProcessStartPoint extends ForeignOutputStream {

        /**
         * Service id shifted into the high 16 bits; ORed with an operation id it forms the first
         * int of every message.
         */
        private static final int SERVICE_SCOPE;

        static {
            SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignOutputStream.class) << 16;
        }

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
            throw new UnsupportedOperationException("The definition class `ForeignOutputStream` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void close() throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread fromThread = isolate.enter();
                try {
                    // 12 bytes is the 4-byte message id plus the 8-byte handle.
                    int marshalledParametersSizeEstimate = 12;
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // Field order is the protocol: id, then handle, then operation arguments, and
                    // ProcessToProcessEndPoint reads them in the same order.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | CLOSE_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        // The reply carries no value because every operation is void, so only a
                        // ForeignException from the remote side matters.
                        fromThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    fromThread.leave();
                }
            } catch (IsolateDeathException e) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void flush() throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread fromThread = isolate.enter();
                try {
                    int marshalledParametersSizeEstimate = 12;
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | FLUSH_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        fromThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    fromThread.leave();
                }
            } catch (IsolateDeathException e) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void write(int b) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread fromThread = isolate.enter();
                try {
                    // 16 bytes is the 4-byte id, the 8-byte handle and the 4-byte int argument.
                    int marshalledParametersSizeEstimate = 16;
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | WRITE_INT_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeInt(b);
                    try {
                        fromThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    fromThread.leave();
                }
            } catch (IsolateDeathException e) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread fromThread = isolate.enter();
                try {
                    // Counts one flag byte, the handle, three ints (id, off, len) and the payload;
                    // for len 100 that is 1 + 8 + 12 + 100 = 121 bytes. It only sizes the initial
                    // buffer.
                    int marshalledParametersSizeEstimate = 1 + Long.BYTES + 3 * Integer.BYTES + len * (Byte.BYTES);
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | WRITE_BYTES_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeInt(off);
                    marshalledParametersOutput.writeInt(len);
                    // A flag records whether an array follows, so a null array arrives as null and
                    // the receiving stream's own write decides the outcome, which then returns as
                    // ForeignException.
                    if (b != null) {
                        marshalledParametersOutput.writeBoolean(true);
                        // Only the len bytes starting at off are sent, so the receiver rebuilds a
                        // len-sized array and writes it from index 0.
                        marshalledParametersOutput.write(b, off, len);
                    } else {
                        marshalledParametersOutput.writeBoolean(false);
                    }
                    try {
                        fromThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    fromThread.leave();
                }
            } catch (IsolateDeathException e) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    /**
     * Receiving side for process messages, reached only through dispatch. Each method reads the
     * handle first and then the arguments in the order the start point wrote them, and returns
     * null because there is no result to send back; a thrown exception propagates to the caller of
     * dispatch.
     */
    private static final class ProcessToProcessEndPoint {

        static BinaryOutput close(ProcessIsolate isolateWrapper, BinaryInput input) throws Throwable {
            java.io.OutputStream receiver = ReferenceHandles.resolve(input.readLong(), java.io.OutputStream.class);
            receiver.close();
            return null;
        }

        static BinaryOutput flush(ProcessIsolate isolateWrapper, BinaryInput input) throws Throwable {
            java.io.OutputStream receiver = ReferenceHandles.resolve(input.readLong(), java.io.OutputStream.class);
            receiver.flush();
            return null;
        }

        static BinaryOutput writeInt(ProcessIsolate isolateWrapper, BinaryInput input) throws Throwable {
            java.io.OutputStream receiver = ReferenceHandles.resolve(input.readLong(), java.io.OutputStream.class);
            int b = input.readInt();
            receiver.write(b);
            return null;
        }

        /**
         * The off field is consumed to keep the stream aligned, and the payload is written from
         * index 0 because only the slice was sent. With the flag false no bytes follow and null is
         * passed to the stream.
         */
        static BinaryOutput writeBytes(ProcessIsolate isolateWrapper, BinaryInput input) throws Throwable {
            java.io.OutputStream receiver = ReferenceHandles.resolve(input.readLong(), java.io.OutputStream.class);
            int off = input.readInt();
            int len = input.readInt();
            byte[] b;
            if (input.readBoolean()) {
                b = new byte[len];
                input.read(b, 0, len);
            } else {
                b = null;
            }
            receiver.write(b, 0, len);
            return null;
        }
    }

    /**
     * Caller side running inside the native image, calling into HotSpot. Every call takes the env
     * from JNIMethodScope.env(), so it must run inside an open JNI method scope, and passes the
     * peer's JNI object as the stream argument to a static method of NativeToHSEndPoint.
     */
    private static final class NativeToHSStartPoint extends ForeignOutputStream {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final HSPeer peer;
        /**
         * Shared lookup results taken from JNIData.cache_ at construction.
         */
        final JNIData jniMethods_;

        /**
         * Holds the end point class and its method ids, found once. Each descriptor must match a
         * NativeToHSEndPoint signature exactly; for example (Ljava/io/OutputStream;[BII)V is
         * write(OutputStream, byte[], int, int). The suffixes 2 and 3 tell the write overloads
         * apart.
         */
        final static class JNIData {
            final JNI.JClass endPointClass;
            final JNIMethod closeMethod;
            final JNIMethod flushMethod;
            final JNIMethod writeMethod2;
            final JNIMethod writeMethod3;
            /**
             * Filled by the first constructor and then reused. Two threads racing on first use may
             * each build one, and either result works because both look up the same class and
             * methods.
             */
            static JNIData cache_;

            JNIData(JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, NativeToHSEndPoint.class);
                closeMethod = JNIMethod.findMethod(env, endPointClass, true, "close", "(Ljava/io/OutputStream;)V");
                flushMethod = JNIMethod.findMethod(env, endPointClass, true, "flush", "(Ljava/io/OutputStream;)V");
                writeMethod2 = JNIMethod.findMethod(env, endPointClass, true, "write", "(Ljava/io/OutputStream;I)V");
                writeMethod3 = JNIMethod.findMethod(env, endPointClass, true, "write", "(Ljava/io/OutputStream;[BII)V");
            }
        }

        NativeToHSStartPoint(HSPeer peer, JNIEnv env) {
            this.peer = peer;
            JNIData localJNI = JNIData.cache_;
            if (localJNI == null) {
                localJNI = JNIData.cache_ = new JNIData(env);
            }
            this.jniMethods_ = localJNI;
        }

        @Override
        public HSPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignOutputStream` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void close() throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // Argument slots are allocated on the native stack, one JValue per end point
                // parameter, and are valid only during this call.
                JValue jniArgs = StackValue.get(1, JValue.class);
                // Slot 0 is always the HotSpot stream object the end point receives as its first
                // parameter.
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.closeMethod, jniArgs);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void flush() throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.flushMethod, jniArgs);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void write(int b) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                // Slot 1 carries the int argument for the (Ljava/io/OutputStream;I)V overload.
                jniArgs.addressOf(1).setInt(b);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.writeMethod2, jniArgs);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // Allocates a JVM array of exactly len bytes and copies the native slice into it,
                // so HotSpot always receives offset 0. For example off 10 and len 5 copies
                // b[10..14] into a 5-element array.
                JByteArray bOut = JNIUtil.NewByteArray(env, len);
                JNIUtil.arrayCopy(env, b, off, bOut, 0, len);
                JValue jniArgs = StackValue.get(4, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject(bOut);
                jniArgs.addressOf(2).setInt(0);
                jniArgs.addressOf(3).setInt(len);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.writeMethod3, jniArgs);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
    }

    /**
     * Receiving side inside HotSpot, called through JNI by NativeToHSStartPoint. Each method runs
     * the operation on the real stream and wraps any Throwable in ForeignException, which crosses
     * JNI back to the native caller where its catch block rebuilds the original exception.
     */
    private static class NativeToHSEndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @JNIEntryPoint
        static void close(java.io.OutputStream receiver) {
            try {
                receiver.close();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void flush(java.io.OutputStream receiver) {
            try {
                receiver.flush();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void write(java.io.OutputStream receiver, int b) {
            try {
                receiver.write(b);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void write(java.io.OutputStream receiver, byte[] b, int off, int len) {
            try {
                // The offset and length come unchanged from the caller, which always passes 0 and
                // the length of the fresh array.
                receiver.write(b, off, len);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
