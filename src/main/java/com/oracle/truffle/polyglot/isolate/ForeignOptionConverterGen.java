/*
 * Lets a String-to-Object option converter that lives in another isolate be called as a
 * ForeignOptionConverter. From HotSpot into a native isolate, the native method apply0 reaches a C
 * entry point that resolves the receiver handle, applies it and returns the result marshalled into
 * a Java byte array. Between processes, a message carrying the service-scoped id, the receiver
 * handle and the string is routed by dispatch to the end point, which writes the result into the
 * reused input buffer. Both routes marshal the result with the Object marshaller qualified by
 * OptionValue and rethrow remote exceptions as their original type. Isolate death during a call
 * goes to IsolateDeathHandlerSupport.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.function.Function;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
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
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.WordFactory;

final class ForeignOptionConverterGen {

    /**
     * Method id in the low 16 bits of a process message; the high bits hold the service scope.
     */
    private static final int APPLY_ID = 0;

    static ForeignOptionConverter create(NativePeer peer) {
        return new HSToNativeStartPoint(peer);
    }

    static ForeignOptionConverter create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * Selects the route by runtime peer type; any peer that is neither NativePeer nor ProcessPeer,
     * an HSPeer for example, is rejected.
     */
    static ForeignOptionConverter create(Peer peer) {
        if (peer instanceof NativePeer) {
            return create((NativePeer) peer);
        } else if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        } else {
            throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
        }
    }

    private static final class HSToNativeStartPoint extends ForeignOptionConverter {

        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithOptionValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.OptionValue.class);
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

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignOptionConverter` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * The native isolate stays entered for the whole call. The result bytes are unmarshalled
         * against that isolate, and a ForeignException from the native side is turned back into
         * its original throwable.
         */
        @Override
        public Object apply(String value) {
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    // The thread id selects the isolate thread context for the C entry point; the
                    // handle identifies the receiver function there.
                    byte[] endPointResult = apply0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle(), value);
                    BinaryInput marshalledResultInput = BinaryInput.create(endPointResult);
                    return objectWithOptionValueMarshaller.read(nativeIsolate, marshalledResultInput);
                } catch (ForeignException foreignException) {
                    throw foreignException.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // Expected to throw; the AssertionError only closes a path that Java requires to
                // return or throw.
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Bound by JNI naming to HSToNativeEndPoint.apply, whose entry point name spells this
         * nested class ($ as _00024) and method. Renaming either side breaks the link.
         */
        private static native byte[] apply0(long isolateThread, long objectHandle, String value);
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
         * Native-isolate side of apply0; the include attribute ties the entry point's presence to
         * the guest feature check.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOptionConverterGen_00024HSToNativeStartPoint_apply0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray apply(JNI.JNIEnv jniEnv, JNI.JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, JNI.JString value) {
            // The scope is opened first so that both the normal result and the error path store
            // their value in it; the value is read back only after the try-with-resources has
            // closed it.
            JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOptionConverterGen::apply", jniEnv);
            try (JNIMethodScope sc = scope;) {
                Function<String, Object> receiverObject = ReferenceHandles.resolve(objectId, Function.class);
                // A result estimated at 100 bytes uses the 256-byte stack buffer, while one
                // estimated at 1000 gets a native output of 1000 bytes, which the
                // try-with-resources closes.
                final int MARSHALLING_BUFFER_SIZE = 256;
                CCharPointer staticMarshallBuffer = StackValue.get(MARSHALLING_BUFFER_SIZE);
                // The JNI string is converted to a Java string before the receiver function is
                // applied.
                Object result = receiverObject.apply(JNIUtil.createString(jniEnv, value));
                int marshalledResultSizeEstimate = objectWithOptionValueMarshaller.inferSize(result);
                try (BinaryOutput.CCharPointerBinaryOutput marshalledResultOutput = marshalledResultSizeEstimate > MARSHALLING_BUFFER_SIZE
                                ? BinaryOutput.CCharPointerBinaryOutput.create(marshalledResultSizeEstimate)
                                : BinaryOutput.create(staticMarshallBuffer, MARSHALLING_BUFFER_SIZE, false)) {
                    objectWithOptionValueMarshaller.write(marshalledResultOutput, result);
                    final int marshalledResultPosition = marshalledResultOutput.getPosition();
                    // The Java array is sized to the bytes actually written, not to the estimate.
                    JNI.JByteArray marshalledResult = JNIUtil.NewByteArray(jniEnv, marshalledResultPosition);
                    JNIUtil.SetByteArrayRegion(jniEnv, marshalledResult, 0, marshalledResultPosition, marshalledResultOutput.getAddress());
                    scope.setObjectResult(marshalledResult);
                }
            } catch (Throwable t) {
                // Leaves the exception pending in HotSpot; the null result returned with it is
                // what apply0's caller sees as the return value.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return scope.getObjectResult();
        }
    }

    /**
     * Receiving side of the process route. Only the low 16 bits are matched, so (scope << 16) | 0
     * reaches apply; other method ids raise IllegalArgumentException.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        switch (messageId & 0xffff) {
            case APPLY_ID :
                return ProcessToProcessEndPoint.apply(processIsolate, binaryInput);
            default :
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
    }

    private static final class ProcessToProcessStartPoint extends ForeignOptionConverter {

        /**
         * Service id shifted into the upper half so it can be ORed with APPLY_ID.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignOptionConverter.class) << 16;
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
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignOptionConverter` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public Object apply(String value) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Initial capacity: int id + long handle + one byte + one byte per char, so
                    // "abc" gives 4 + 8 + 1 + 3 = 16. A null value counts as zero chars.
                    final int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Byte.BYTES + (value != null ? value.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | APPLY_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // The write order (id, handle, string) must match the reads in
                    // ProcessToProcessEndPoint.apply.
                    marshalledParametersOutput.writeString(value);
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // A remote failure arrives as a ForeignException and is rethrown as the
                        // original throwable.
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The result is unmarshalled directly from the reply, in the context of the
                    // process isolate.
                    return objectWithOptionValueMarshaller.read(processIsolate, marshalledResult);
                } finally {
                    // Runs in finally so the thread is released even when the send or the
                    // unmarshalling throws.
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // Expected to throw; the AssertionError only closes a path that Java requires to
                // return or throw.
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

    }

    /**
     * Runs in the process that owns the converter; reads the receiver handle and the string in the
     * order the start point wrote them.
     */
    private static final class ProcessToProcessEndPoint {
        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithOptionValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.OptionValue.class);
        }

        static BinaryOutput apply(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Function<String, Object> receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Function.class);
            String value = binaryInput.readString();
            Object result = receiverObject.apply(value);
            // Reuses the input's buffer for the reply, so this must follow the reads of the handle
            // and the string.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            objectWithOptionValueMarshaller.write(binaryOutput, result);
            return binaryOutput;
        }
    }
}
