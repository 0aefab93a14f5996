/*
 * Carries calls to a ForeignOptionValidator across an isolate boundary, either through JNI into a
 * native-image isolate or as messages to another process. On the calling side, a start point
 * encodes the option value with the OptionValue-aware marshaller and enters the peer's isolate. It
 * then sends the bytes together with the peer handle and leaves the isolate in a finally block.
 * The matching end point turns the handle back into a Consumer, decodes the value and calls accept
 * on it. A throwable raised on the far side returns as a ForeignException and is rethrown as the
 * original, while isolate death goes to a handler that reports it as a cancelled polyglot
 * exception.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.function.Consumer;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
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
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.type.CCharPointer;

@SuppressWarnings("all")
final class ForeignOptionValidatorGen {

    static ForeignOptionValidator create(NativePeer peer) {
        return new HSToNativeStartPoint(peer);
    }

    static ForeignOptionValidator create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * Chooses the transport by the peer's runtime type. A null peer matches neither instanceof
     * test, so it ends in the IllegalArgumentException with "null" in the message.
     */
    static ForeignOptionValidator create(Peer peer) {
        if (peer instanceof NativePeer) {
            return create((NativePeer) peer);
        } else if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        } else {
            throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
        }
    }

    private static final class HSToNativeStartPoint extends ForeignOptionValidator {

        /**
         * The lookup is keyed by Object plus the OptionValue annotation class, so values are
         * encoded as option values rather than as generic objects. Each end point performs the
         * same lookup, which keeps the encodings on both sides in step.
         */
        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithOptionValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.OptionValue.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Final and set once in the constructor, because this class does not allow the peer to be
         * replaced.
         */
        private final NativePeer peer;

        HSToNativeStartPoint(NativePeer peer) {
            this.peer = peer;
        }

        @Override
        public NativePeer getPeer() {
            return this.peer;
        }

        @Override
        public void setPeer(@SuppressWarnings("unused") Peer newPeer) {
            // Always throws, since the peer field cannot change.
            throw new UnsupportedOperationException("The definition class `ForeignOptionValidator` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void accept(Object value) {
            NativeIsolate nativeIsolate = this.peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    // The inferred size only sets the initial capacity of the byte array that the
                    // value is written into.
                    int marshalledParametersSizeEstimate = objectWithOptionValueMarshaller.inferSize(value);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    objectWithOptionValueMarshaller.write(marshalledParametersOutput, value);
                    // accept0 is native and binds through its JNI-mangled name to the CEntryPoint
                    // in HSToNativeEndPoint, which receives the same handle and bytes.
                    accept0(nativeIsolateThread.getIsolateThreadId(), this.peer.getHandle(), marshalledParametersOutput.getArray());
                } catch (ForeignException e) {
                    // throwOriginalException decodes the far-side throwable with
                    // throwableMarshaller and throws it. The throw statement only satisfies the
                    // compiler's flow analysis.
                    throw e.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    // Leaving in finally keeps the thread from staying entered in the isolate when
                    // marshalling or the call fails.
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, e);
                // The death handler is expected to throw, so reaching this line means it returned.
                throw new AssertionError("Should not reach here.");
            }
        }

        private static native void accept0(long isolateThreadId, long peerHandle, byte[] marshalledParameters);
    }

    private static final class HSToNativeEndPoint {

        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithOptionValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.OptionValue.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * The entry point name must equal the JNI name of HSToNativeStartPoint.accept0, where $ is
         * encoded as _00024. Renaming that class or method without changing this string breaks the
         * native link.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOptionValidatorGen_00024HSToNativeStartPoint_accept0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void accept(JNI.JNIEnv jniEnv, @SuppressWarnings("unused") JNI.JClass jniClazz,
                        @CEntryPoint.IsolateThreadContext long isolateThread,
                        long objectId, JNI.JByteArray marshalledData) {
            // The scope spans the whole call, so it is closed before the catch block turns a
            // throwable into a JNI exception.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOptionValidatorGen::accept", jniEnv)) {
                // The handle refers to the object registered in this isolate for the peer, and it
                // is looked up as a Consumer.
                Consumer<Object> receiverObject = ReferenceHandles.resolve(objectId, Consumer.class);
                // Small payloads are copied to a stack buffer, larger ones to malloc'ed memory.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, marshalledData);
                // A 100-byte payload, or one of exactly 256 bytes, uses the 256-byte stack buffer,
                // while a 1000-byte payload is malloc'ed to its exact length.
                CCharPointer marshallBuffer = marshalledDataLength <= 256 ? staticMarshallBuffer : UnmanagedMemory.malloc(marshalledDataLength);
                try {
                    JNIUtil.GetByteArrayRegion(jniEnv, marshalledData, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledParametersInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    HSIsolate hsIsolate = HSIsolate.get();
                    Object value = objectWithOptionValueMarshaller.read(hsIsolate, marshalledParametersInput);
                    receiverObject.accept(value);
                } finally {
                    // Only heap memory is freed here, because the stack buffer is released when
                    // the method returns.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                }
            } catch (Throwable t) {
                // Every throwable, including a failure in handle lookup or decoding, is marshalled
                // and set as a pending JNI exception, which the start point receives as a
                // ForeignException.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }
    }

    /**
     * The method id fills the low 16 bits of a message id, and 0 is the id of accept.
     */
    private static final int ACCEPT_ID = 0;

    private static final class ProcessToProcessStartPoint extends ForeignOptionValidator {

        /**
         * The shift places the service id in the high 16 bits. For a service id of 3, this gives
         * 0x30000, and the message for accept is 0x30000 | 0 = 0x30000.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignOptionValidator.class) << 16;
        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithOptionValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.OptionValue.class);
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
        public void setPeer(@SuppressWarnings("unused") Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignOptionValidator` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void accept(Object value) {
            ProcessIsolate processIsolate = this.peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Header: message id (int) followed by the peer handle (long).
                    int marshalledParametersSizeEstimate = 12 + objectWithOptionValueMarshaller.inferSize(value);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // ProcessToProcessEndPoint.accept reads the long handle and then the value, so
                    // this write order must be kept after the message id.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ACCEPT_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    objectWithOptionValueMarshaller.write(marshalledParametersOutput, value);
                    try {
                        // Any reply is ignored because accept returns nothing.
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException e) {
                        // Decodes the far-side throwable and rethrows it, just as the JNI path
                        // does.
                        throw e.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException e) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, e);
                // Reached only if the death handler returns instead of throwing.
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    private static final class ProcessToProcessEndPoint {

        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithOptionValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.OptionValue.class);
        }

        static BinaryOutput accept(ProcessIsolate processIsolate, BinaryInput input) throws Throwable {
            // The message id is not read here because dispatch receives it as a separate argument,
            // so the stream starts at the handle.
            Consumer<Object> receiverObject = ReferenceHandles.resolve(input.readLong(), Consumer.class);
            Object value = objectWithOptionValueMarshaller.read(processIsolate, input);
            receiverObject.accept(value);
            // Returning null means there is no result payload for this void method.
            return null;
        }
    }

    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput input) throws Throwable {
        // The low 16 bits select the method; the high bits hold the service scope.
        switch (messageId & 0xFFFF) {
            case ACCEPT_ID:
                return ProcessToProcessEndPoint.accept(processIsolate, input);
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
    }
}
