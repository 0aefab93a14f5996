/*
 * Carries MessageEndpoint calls (binary, close, ping, pong and text) across an isolate boundary in
 * three directions: from the HotSpot side into a native isolate through JNI native methods,
 * between processes as framed byte messages, and from a native isolate back into HotSpot through
 * static JNI calls. Each direction pairs a start point with an end point. The start point is a
 * ForeignMessageEndpoint that marshals the arguments and crosses the boundary. The end point
 * unmarshals them, resolves or receives the target MessageEndpoint and calls the same method on
 * it. ByteBuffer payloads go through a marshaller taken from PolyglotMarshallerConfig, while text
 * travels as a string. Failures on the far side return as ForeignException and are rethrown as the
 * original throwable.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.graalvm.jniutils.JNICalls.JNIMethod.findMethod;
import static org.graalvm.jniutils.JNIUtil.DeleteLocalRef;
import static org.graalvm.jniutils.JNIUtil.NewByteArray;
import static org.graalvm.jniutils.JNIUtil.SetByteArrayRegion;
import static org.graalvm.jniutils.JNIUtil.createHSString;
import static org.graalvm.nativebridge.JNIClassCache.lookupClass;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.HSIsolate;
import org.graalvm.nativebridge.HSIsolateThread;
import org.graalvm.nativebridge.HSPeer;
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
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.polyglot.io.MessageEndpoint;
import org.graalvm.word.WordFactory;

import com.oracle.truffle.polyglot.isolate.IsolateDeathHandlerSupport.AsIOException;

final class ForeignMessageEndpointGen {

    /**
     * Decides whether create(Peer) may build native-to-HotSpot start points. The same
     * PolyglotIsolateGuestFeatureEnabled class is the include condition on the C entry points
     * below, so both sides are switched by one feature.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Per-method ids for the process transport. A start point writes SERVICE_SCOPE | id as its
     * first int, and dispatch switches on messageId & 0xffff. Each id must therefore be unique,
     * fit in 16 bits and match on both sides.
     */
    private static final int SEND_BINARY_ID = 0;
    private static final int SEND_CLOSE_ID = 1;
    private static final int SEND_PING_ID = 2;
    private static final int SEND_PONG_ID = 3;
    private static final int SEND_TEXT_ID = 4;

    /**
     * Used on the HotSpot side when the receiving endpoint lives in a native isolate and is
     * addressed by the peer's handle.
     */
    static ForeignMessageEndpoint create(NativePeer peer) {
        return new HSToNativeStartPoint(peer);
    }

    /**
     * Used when the receiving endpoint lives in another process. Calls are framed as messages and
     * routed there by dispatch.
     */
    static ForeignMessageEndpoint create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * The env must belong to the current thread. It is used only when the shared JNIData cache is
     * still empty, to look up the HotSpot class and method ids.
     */
    static ForeignMessageEndpoint create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Picks the start point from the runtime type of the peer, testing NativePeer, ProcessPeer and
     * HSPeer in that order. A null or any other peer type matches no branch and ends in the
     * IllegalArgumentException at the bottom.
     */
    static ForeignMessageEndpoint create(Peer peer) {
        if (peer instanceof NativePeer nativePeer) {
            return create(nativePeer);
        } else if (peer instanceof ProcessPeer processPeer) {
            return create(processPeer);
        } else if (peer instanceof HSPeer hSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                // A JNIEnv is only valid inside the entered HotSpot isolate, so the thread enters
                // before building the start point. It leaves in finally, even when the JNIData
                // lookup throws.
                HSIsolateThread isolateThread = hSPeer.getIsolate().enter();
                try {
                    return create(hSPeer, isolateThread.getJNIEnv());
                } finally {
                    isolateThread.leave();
                }
            } else {
                // Reached when the guest feature is off. The HotSpot peer is rejected instead of
                // building a start point whose JNI targets are excluded.
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", hSPeer));
            }
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * HotSpot-side proxy for an endpoint in a native isolate. Each call enters the isolate,
     * marshals its arguments and invokes a static native method. The JNI symbols of those methods
     * are implemented by the C entry points in HSToNativeEndPoint.
     */
    private static final class HSToNativeStartPoint extends ForeignMessageEndpoint {

        /**
         * Static marshallers shared by all instances. They are resolved once in the static
         * initializer from the shared polyglot marshaller configuration.
         */
        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        /**
         * Carries the native isolate and the handle that identifies the receiving MessageEndpoint
         * inside it. It is fixed for the life of this object.
         */
        private final NativePeer peer;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        HSToNativeStartPoint(NativePeer peer) {
            this.peer = peer;
        }

        @Override
        public NativePeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            // The peer field is final, so replacing it is rejected on every call.
            throw new UnsupportedOperationException("The definition class `ForeignMessageEndpoint` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Flow: enter the native isolate, marshal the ByteBuffer into a byte array, and pass the
         * thread id, the handle and the bytes to sendBinary0. A ForeignException from the far side
         * is turned back into the original throwable. IsolateDeathException is caught in the outer
         * try, so it covers a failed enter as well as a death during the call.
         */
        @Override
        public void sendBinary(ByteBuffer data) throws IOException {
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    // The inferred size is only the initial size passed to the byte-array output.
                    // The marshaller's write below produces the actual bytes.
                    int marshalledParametersSizeEstimate = byteBufferMarshaller.inferSize(data);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    byteBufferMarshaller.write(marshalledParametersOutput, data);
                    sendBinary0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle(), marshalledParametersOutput.getArray());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    // Leaving runs after any rethrow from the catch above, so the thread never
                    // stays entered in the isolate after an exception.
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                // Isolate death is handed to AsIOException. The AssertionError after it is reached
                // only if handleIsolateDeath returns normally.
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void sendClose() throws IOException {
            // Close has no payload, so only the thread id and the endpoint handle cross the
            // boundary.
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    sendClose0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void sendPing(ByteBuffer data) throws IOException {
            // Same enter, marshal and leave sequence as sendBinary, but it targets sendPing0. The
            // ping payload is encoded with the same ByteBuffer marshaller.
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    int marshalledParametersSizeEstimate = byteBufferMarshaller.inferSize(data);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    byteBufferMarshaller.write(marshalledParametersOutput, data);
                    sendPing0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle(), marshalledParametersOutput.getArray());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void sendPong(ByteBuffer data) throws IOException {
            // Same sequence as sendPing, differing only in the native method called. The receiver
            // sees the payload as a pong.
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    int marshalledParametersSizeEstimate = byteBufferMarshaller.inferSize(data);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    byteBufferMarshaller.write(marshalledParametersOutput, data);
                    sendPong0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle(), marshalledParametersOutput.getArray());
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void sendText(String text) throws IOException {
            // The text is not marshalled. The String is passed straight to sendText0 as a JNI
            // string, and the end point converts it with JNIUtil.createString.
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    sendText0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle(), text);
                } catch (ForeignException e) {
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        private static native void sendBinary0(long isolateThread, long objectId, byte[] marshalledData) throws IOException;

        private static native void sendClose0(long isolateThread, long objectId) throws IOException;

        private static native void sendPing0(long isolateThread, long objectId, byte[] marshalledData) throws IOException;

        private static native void sendPong0(long isolateThread, long objectId, byte[] marshalledData) throws IOException;

        private static native void sendText0(long isolateThread, long objectId, String text) throws IOException;
    }

    /**
     * Native-isolate side of the HotSpot-to-native path. Its static C entry points are bound to
     * the native methods of HSToNativeStartPoint and run on the calling thread, inside the isolate
     * named by the isolateThread argument.
     */
    private static final class HSToNativeEndPoint {

        /**
         * Read-side marshallers. byteBufferMarshaller rebuilds payloads, and throwableMarshaller
         * encodes failures that are sent back to HotSpot.
         */
        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Opens a JNIMethodScope for the call and resolves the handle to the live MessageEndpoint.
         * It then copies the HotSpot byte array into native memory, unmarshals the ByteBuffer and
         * forwards it. Any Throwable, including one from the receiver, is caught and reported back
         * through JNI, so it reaches HSToNativeStartPoint as a ForeignException.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignMessageEndpointGen_00024HSToNativeStartPoint_sendBinary0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void sendBinary(JNIEnv jniEnv, JClass jniClazz,
                        @IsolateThreadContext long isolateThread,
                        long objectId,
                        JByteArray marshalledData) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignMessageEndpointGen::sendBinary", jniEnv)) {
                MessageEndpoint receiverObject = ReferenceHandles.resolve(objectId, MessageEndpoint.class);
                // The 256-byte stack buffer is taken first and compared against later to decide
                // whether the buffer in use must be freed.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, marshalledData);
                // Example: a 100-byte array is copied into the stack buffer. A 1000-byte array
                // gets a 1000-byte malloc that the finally block frees. Exactly 256 bytes still
                // uses the stack buffer.
                CCharPointer marshallBuffer = marshalledDataLength <= 256
                                ? staticMarshallBuffer
                                : UnmanagedMemory.malloc(marshalledDataLength);
                try {
                    JNIUtil.GetByteArrayRegion(jniEnv, marshalledData, 0, marshalledDataLength, marshallBuffer);
                    // The input is bounded by the array length, not by the buffer capacity, so the
                    // unused bytes of the stack buffer are never read.
                    BinaryInput marshalledParametersInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    HSIsolate hsIsolate = HSIsolate.get();
                    ByteBuffer data = byteBufferMarshaller.read(hsIsolate, marshalledParametersInput);
                    receiverObject.sendBinary(data);
                } finally {
                    // Only a buffer that came from UnmanagedMemory.malloc differs from the stack
                    // buffer. Freeing the stack buffer here would be invalid.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                }
            } catch (Throwable e) {
                // Converts the throwable with throwableMarshaller and raises it through the given
                // JNIEnv, so no Java exception escapes the C entry point.
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignMessageEndpointGen_00024HSToNativeStartPoint_sendClose0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void sendClose(JNIEnv jniEnv, JClass jniClazz,
                        @IsolateThreadContext long isolateThread,
                        long objectId) {
            // Close carries no data. The method only opens the scope, resolves the handle and
            // forwards the call.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignMessageEndpointGen::sendClose", jniEnv)) {
                MessageEndpoint receiverObject = ReferenceHandles.resolve(objectId, MessageEndpoint.class);
                receiverObject.sendClose();
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignMessageEndpointGen_00024HSToNativeStartPoint_sendPing0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void sendPing(JNIEnv jniEnv, JClass jniClazz,
                        @IsolateThreadContext long isolateThread,
                        long objectId,
                        JByteArray marshalledData) {
            // Same copy-in and unmarshal sequence as sendBinary, with the same 256-byte stack
            // threshold, then forwards the buffer as a ping.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignMessageEndpointGen::sendPing", jniEnv)) {
                MessageEndpoint receiverObject = ReferenceHandles.resolve(objectId, MessageEndpoint.class);
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, marshalledData);
                CCharPointer marshallBuffer = marshalledDataLength <= 256
                                ? staticMarshallBuffer
                                : UnmanagedMemory.malloc(marshalledDataLength);
                try {
                    JNIUtil.GetByteArrayRegion(jniEnv, marshalledData, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledParametersInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    HSIsolate hsIsolate = HSIsolate.get();
                    ByteBuffer data = byteBufferMarshaller.read(hsIsolate, marshalledParametersInput);
                    receiverObject.sendPing(data);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                }
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignMessageEndpointGen_00024HSToNativeStartPoint_sendPong0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void sendPong(JNIEnv jniEnv, JClass jniClazz,
                        @IsolateThreadContext long isolateThread,
                        long objectId,
                        JByteArray marshalledData) {
            // Same copy-in and unmarshal sequence as sendBinary, then forwards the buffer as a
            // pong.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignMessageEndpointGen::sendPong", jniEnv)) {
                MessageEndpoint receiverObject = ReferenceHandles.resolve(objectId, MessageEndpoint.class);
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, marshalledData);
                CCharPointer marshallBuffer = marshalledDataLength <= 256
                                ? staticMarshallBuffer
                                : UnmanagedMemory.malloc(marshalledDataLength);
                try {
                    JNIUtil.GetByteArrayRegion(jniEnv, marshalledData, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledParametersInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    HSIsolate hsIsolate = HSIsolate.get();
                    ByteBuffer data = byteBufferMarshaller.read(hsIsolate, marshalledParametersInput);
                    receiverObject.sendPong(data);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                }
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignMessageEndpointGen_00024HSToNativeStartPoint_sendText0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void sendText(JNIEnv jniEnv, JClass jniClazz,
                        @IsolateThreadContext long isolateThread,
                        long objectId,
                        JString text) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignMessageEndpointGen::sendText", jniEnv)) {
                MessageEndpoint receiverObject = ReferenceHandles.resolve(objectId, MessageEndpoint.class);
                // Converts the HotSpot string into a string inside this isolate before calling the
                // receiver.
                receiverObject.sendText(JNIUtil.createString(jniEnv, text));
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }
    }

    /**
     * Routes an incoming process message by the low 16 bits of its id. Example: a service id of 5
     * with SEND_PING_ID gives 0x50002, which masks to 2 and calls sendPing. The service part in
     * the upper bits is not checked here. An unmatched method id throws with the full unmasked id
     * in the message.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        switch (messageId & 0xffff) {
            case SEND_BINARY_ID:
                output = ProcessToProcessEndPoint.sendBinary(processIsolate, binaryInput);
                break;
            case SEND_CLOSE_ID:
                output = ProcessToProcessEndPoint.sendClose(processIsolate, binaryInput);
                break;
            case SEND_PING_ID:
                output = ProcessToProcessEndPoint.sendPing(processIsolate, binaryInput);
                break;
            case SEND_PONG_ID:
                output = ProcessToProcessEndPoint.sendPong(processIsolate, binaryInput);
                break;
            case SEND_TEXT_ID:
                output = ProcessToProcessEndPoint.sendText(processIsolate, binaryInput);
                break;
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        // Each handler returns null because every endpoint method is void.
        return output;
    }

    /**
     * Process-side proxy. Each call enters the peer's ProcessIsolate and writes a message as an
     * int message word, then the long endpoint handle, then any payload. It sends the message with
     * sendAndReceive and leaves in finally.
     */
    private static final class ProcessToProcessStartPoint extends ForeignMessageEndpoint {

        /**
         * Puts the service id of ForeignMessageEndpoint in the upper 16 bits of every message
         * word. OR-ing in a method id then forms the word that dispatch masks on the receiving
         * side.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignMessageEndpoint.class) << 16;

        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private final ProcessPeer peer;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        ProcessToProcessStartPoint(ProcessPeer peer) {
            this.peer = peer;
        }

        @Override
        public ProcessPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignMessageEndpoint` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void sendBinary(ByteBuffer data) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // 12 is the fixed header: 4 bytes for the int message word plus 8 for the long
                    // handle. The marshaller's estimate for the payload is added on top.
                    int marshalledParametersSizeEstimate = 12 + byteBufferMarshaller.inferSize(data);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // The write order must match ProcessToProcessEndPoint: the message word (read
                    // before dispatch), then readLong for the handle, then the marshaller's read
                    // for the payload.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SEND_BINARY_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    byteBufferMarshaller.write(marshalledParametersOutput, data);
                    // Only the round trip is inside this try. Failures while marshalling locally
                    // propagate unchanged and are not treated as ForeignException.
                    try {
                        // The reply is ignored because the remote method is void. The call still
                        // waits for the receiver to finish or fail.
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void sendClose() throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Close sends the header only, so 12 bytes (message word and handle) is the
                    // full size.
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SEND_CLOSE_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void sendPing(ByteBuffer data) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Same framing as sendBinary, tagged with SEND_PING_ID so dispatch sends it to
                    // the ping handler.
                    int marshalledParametersSizeEstimate = 12 + byteBufferMarshaller.inferSize(data);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SEND_PING_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    byteBufferMarshaller.write(marshalledParametersOutput, data);
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void sendPong(ByteBuffer data) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Same framing as sendBinary, tagged with SEND_PONG_ID.
                    int marshalledParametersSizeEstimate = 12 + byteBufferMarshaller.inferSize(data);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SEND_PONG_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    byteBufferMarshaller.write(marshalledParametersOutput, data);
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void sendText(String text) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // The estimate adds the text length to a fixed base, and a null text counts as
                    // zero characters. The value is only the initial size of the output, and
                    // writeString writes the actual encoding.
                    int marshalledParametersSizeEstimate = 17 + ((text != null) ? text.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SEND_TEXT_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // The string is written directly after the handle, with no marshaller. The end
                    // point reads it back with readString.
                    marshalledParametersOutput.writeString(text);
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                AsIOException.handleIsolateDeath(this, e);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    /**
     * Receiving side of the process transport. Its handlers are reached only through dispatch,
     * with the input already past the message word, and read the handle and then any payload in
     * the order the start point wrote them.
     */
    private static final class ProcessToProcessEndPoint {

        /**
         * No throwable marshaller is held here. A failure escapes from the handler as a Throwable,
         * and the dispatch caller is left to report it.
         */
        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class);
        }

        static BinaryOutput sendBinary(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // The handle read first must refer to a MessageEndpoint registered in ReferenceHandles
            // in this process.
            MessageEndpoint receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), MessageEndpoint.class);
            // The ProcessIsolate is passed to the marshaller as the context for reading the
            // payload.
            ByteBuffer data = byteBufferMarshaller.read(processIsolate, binaryInput);
            receiverObject.sendBinary(data);
            return null;
        }

        static BinaryOutput sendClose(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // Close has no payload, so only the handle is consumed from the input.
            MessageEndpoint receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), MessageEndpoint.class);
            receiverObject.sendClose();
            return null;
        }

        static BinaryOutput sendPing(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            MessageEndpoint receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), MessageEndpoint.class);
            ByteBuffer data = byteBufferMarshaller.read(processIsolate, binaryInput);
            receiverObject.sendPing(data);
            return null;
        }

        static BinaryOutput sendPong(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            MessageEndpoint receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), MessageEndpoint.class);
            ByteBuffer data = byteBufferMarshaller.read(processIsolate, binaryInput);
            receiverObject.sendPong(data);
            return null;
        }

        static BinaryOutput sendText(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            MessageEndpoint receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), MessageEndpoint.class);
            // Reads the string written by writeString on the sending side and forwards it
            // unchanged, null included if it was sent that way.
            String text = binaryInput.readString();
            receiverObject.sendText(text);
            return null;
        }
    }

    /**
     * Native-isolate proxy for an endpoint held in HotSpot. Each call uses the JNIEnv of the
     * current JNIMethodScope to invoke a static method of NativeToHSEndPoint, passing the peer's
     * JObject and any marshalled payload.
     */
    private static final class NativeToHSStartPoint extends ForeignMessageEndpoint {

        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        /**
         * Class and method ids for the JNI calls, taken from the shared cache when the start point
         * is built.
         */
        final JNIData jniMethods_;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final HSPeer peer;

        /**
         * Holds the HotSpot class and the method ids for NativeToHSEndPoint. The descriptor
         * strings must match those static methods: (MessageEndpoint, long, byte[]) for payload
         * methods, (MessageEndpoint) for close and (MessageEndpoint, String) for text.
         */
        static final class JNIData {
            /**
             * Filled lazily by the first NativeToHSStartPoint constructor and reused by later
             * instances.
             */
            static JNIData cache_;

            final JClass endPointClass;

            final JNIMethod sendBinaryMethod;

            final JNIMethod sendCloseMethod;

            final JNIMethod sendPingMethod;

            final JNIMethod sendPongMethod;

            final JNIMethod sendTextMethod;

            JNIData(JNI.JNIEnv jniEnv) {
                endPointClass = lookupClass(jniEnv, NativeToHSEndPoint.class);
                sendBinaryMethod = findMethod(jniEnv, endPointClass, true,
                                "sendBinary",
                                "(Lorg/graalvm/polyglot/io/MessageEndpoint;J[B)V");
                sendCloseMethod = findMethod(jniEnv, endPointClass, true,
                                "sendClose",
                                "(Lorg/graalvm/polyglot/io/MessageEndpoint;)V");
                sendPingMethod = findMethod(jniEnv, endPointClass, true,
                                "sendPing",
                                "(Lorg/graalvm/polyglot/io/MessageEndpoint;J[B)V");
                sendPongMethod = findMethod(jniEnv, endPointClass, true,
                                "sendPong",
                                "(Lorg/graalvm/polyglot/io/MessageEndpoint;J[B)V");
                sendTextMethod = findMethod(jniEnv, endPointClass, true,
                                "sendText",
                                "(Lorg/graalvm/polyglot/io/MessageEndpoint;Ljava/lang/String;)V");
            }
        }

        /**
         * The cache is read into a local once, so the null check and the stored value refer to the
         * same JNIData. The env is only needed when that value is null.
         */
        NativeToHSStartPoint(HSPeer peer, JNIEnv env) {
            this.peer = peer;
            JNIData localJNI = JNIData.cache_;
            if (localJNI == null) {
                localJNI = JNIData.cache_ = new JNIData(env);
            }
            jniMethods_ = localJNI;
        }

        @Override
        public HSPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignMessageEndpoint` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Requires an open JNIMethodScope on this thread, because the env comes from
         * JNIMethodScope.env(). It marshals into native memory, copies the written bytes into a
         * new HotSpot byte array and calls NativeToHSEndPoint.sendBinary. A ForeignException from
         * HotSpot is rethrown as the original throwable.
         */
        @Override
        public void sendBinary(ByteBuffer data) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledParametersSizeEstimate = byteBufferMarshaller.inferSize(data);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                // Example: an estimate of 100 uses the 256-byte stack buffer with size 256. An
                // estimate of 1000 mallocs 1000 bytes and uses that as the size.
                if (marshalledParametersSizeEstimate > 256) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                // Starts as a null pointer so the finally block can run DeleteLocalRef whether or
                // not the array was created.
                JByteArray marshalledParameters = WordFactory.nullPointer();
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        byteBufferMarshaller.write(marshalledParametersOutput, data);
                        // The position is the number of bytes actually written, so the HotSpot
                        // array has the payload's length and not the buffer's capacity.
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = NewByteArray(jniEnv, marshalledParametersPosition);
                        // NewByteArray reports failure with a null result, which is raised here as
                        // OutOfMemoryError before any copy is attempted.
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // The raw address of the current isolate lets the HotSpot end point look up
                    // the NativeIsolate with NativeIsolate.get when it unmarshals.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.sendBinaryMethod, jniArgs);
                } finally {
                    // The heap buffer is freed and the local reference dropped in finally, after
                    // the call returns or fails.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void sendClose() throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                // Close passes only the receiver object, matching the one-argument descriptor in
                // JNIData.
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.sendCloseMethod, jniArgs);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void sendPing(ByteBuffer data) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                // Same marshal, copy and call sequence as sendBinary, but it targets
                // sendPingMethod.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledParametersSizeEstimate = byteBufferMarshaller.inferSize(data);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                if (marshalledParametersSizeEstimate > 256) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                JByteArray marshalledParameters = WordFactory.nullPointer();
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        byteBufferMarshaller.write(marshalledParametersOutput, data);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.sendPingMethod, jniArgs);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void sendPong(ByteBuffer data) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                // Same marshal, copy and call sequence as sendBinary, but it targets
                // sendPongMethod.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledParametersSizeEstimate = byteBufferMarshaller.inferSize(data);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                if (marshalledParametersSizeEstimate > 256) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                JByteArray marshalledParameters = WordFactory.nullPointer();
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        byteBufferMarshaller.write(marshalledParametersOutput, data);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.sendPongMethod, jniArgs);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void sendText(String text) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                // Two arguments: the receiver and a HotSpot string created from text with
                // createHSString.
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject(createHSString(jniEnv, text));
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.sendTextMethod, jniArgs);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
    }

    /**
     * HotSpot-side targets of the JNI calls from NativeToHSStartPoint. Each method forwards to the
     * given MessageEndpoint and wraps any Throwable in a ForeignException, so the failure reaches
     * the native caller as ForeignException.
     */
    private static class NativeToHSEndPoint {

        /**
         * The payload marshaller reads with the NativeIsolate of the caller as context. The
         * throwable marshaller encodes failures for the trip back.
         */
        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @JNIEntryPoint
        static void sendBinary(MessageEndpoint receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                // Maps the raw isolate address sent by the start point back to its NativeIsolate,
                // which the marshaller needs to rebuild the ByteBuffer.
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                ByteBuffer data = byteBufferMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.sendBinary(data);
            } catch (Throwable t) {
                // Every failure, including an error from the receiver, leaves as a
                // ForeignException carrying the marshalled throwable.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendClose(MessageEndpoint receiverObject) {
            try {
                receiverObject.sendClose();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendPing(MessageEndpoint receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                ByteBuffer data = byteBufferMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.sendPing(data);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendPong(MessageEndpoint receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                ByteBuffer data = byteBufferMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.sendPong(data);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendText(MessageEndpoint receiverObject, String text) {
            try {
                receiverObject.sendText(text);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
