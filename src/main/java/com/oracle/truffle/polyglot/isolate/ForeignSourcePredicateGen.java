/*
 * Lets code on one side of an isolate boundary call test on a Predicate<Object> that lives on the
 * other side, and returns its boolean result. create(Peer) picks a start point by peer type. For a
 * process peer, the start point writes a message id, the peer handle and the marshalled value,
 * sends them to the other process and reads back a boolean. There, dispatch routes the message to
 * ProcessToProcessEndPoint. For a HotSpot peer, the start point copies the marshalled value into a
 * HotSpot byte array and calls the static JNI entry point NativeToHSEndPoint.test. Failures on the
 * far side come back as ForeignException and are rethrown locally as the original throwable.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.HSIsolateThread;
import org.graalvm.nativebridge.HSPeer;
import org.graalvm.nativebridge.Isolate;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateThread;
import org.graalvm.nativebridge.ProcessPeer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.WordFactory;

final class ForeignSourcePredicateGen {
    /**
     * Checked on every create(Peer) call that gets an HSPeer; when it reports false, HotSpot peers
     * are rejected with IllegalArgumentException.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();
    /**
     * Method id carried in the low 16 bits of the message id; the high bits hold SERVICE_SCOPE.
     * For example, a service id of 3 gives the message id 0x30000, and masking with 0xffff in
     * dispatch gives back 0.
     */
    private static final int TEST_ID = 0;

    static ForeignSourcePredicate create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    static ForeignSourcePredicate create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Process peers need no setup. A HotSpot peer needs a JNIEnv, so the isolate is entered just
     * long enough to build the start point. The finally block makes sure the thread leaves even if
     * construction throws. Any other peer type is rejected.
     */
    static ForeignSourcePredicate create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer)peer);
        } else if (peer instanceof HSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                HSPeer hsPeer = (HSPeer)peer;
                HSIsolateThread isolateThread = hsPeer.getIsolate().enter();
                try {
                    return create(hsPeer, isolateThread.getJNIEnv());
                } finally {
                    isolateThread.leave();
                }
            } else {
                throw new IllegalArgumentException(String.format(
                        "Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
            }
        } else {
            throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
        }
    }

    /**
     * The caller must have read the int message id already, because the end point starts by
     * reading the handle. Only the low 16 bits are compared, so the service scope bits in
     * messageId do not affect routing.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        switch (messageId & 0xffff) {
            case TEST_ID:
                return ProcessToProcessEndPoint.test(processIsolate, binaryInput);
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
    }

    private static final class ProcessToProcessStartPoint extends ForeignSourcePredicate {
        /**
         * Service id shifted into the upper 16 bits so it can be OR-ed with a method id such as
         * TEST_ID.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignSourcePredicate.class) << 16;
        private static final BinaryMarshaller<Object> objectWithSourceReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            // Looked up for Object qualified by SourceReceiver. Both end points look up the same
            // pair, so both sides encode and decode the value the same way.
            objectWithSourceReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.SourceReceiver.class);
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

        /**
         * The peer is fixed at construction, so this method always throws.
         */
        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException(
                    "The definition class `ForeignSourcePredicate` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * The isolate is entered before marshalling and left in the finally block. Isolate death
         * is handed to IsolateDeathHandlerSupport, which the code treats as always throwing; the
         * AssertionError marks the fall-through as unreachable.
         */
        @Override
        public boolean test(Object value) {
            ProcessIsolate pIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = pIsolate.enter();
                try {
                    // The 12 bytes cover the 4-byte int id and the 8-byte long handle written
                    // before the value. For example, an inferred value size of 20 gives an initial
                    // array of 32 bytes.
                    int marshalledParametersSizeEstimate = 12 + objectWithSourceReceiverMarshaller.inferSize(value);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // Write order must match the read order in ProcessToProcessEndPoint.test and
                    // the routing in dispatch: id, then handle, then value.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | TEST_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    objectWithSourceReceiverMarshaller.write(marshalledParametersOutput, value);
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // throwOriginalException rebuilds the remote throwable with
                        // throwableMarshaller in this isolate, and the result is thrown here.
                        throw foreignException.throwOriginalException(pIsolate, throwableMarshaller);
                    }
                    return marshalledResult.readBoolean();
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    private static final class ProcessToProcessEndPoint {
        private static final BinaryMarshaller<Object> objectWithSourceReceiverMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithSourceReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.SourceReceiver.class);
        }

        static BinaryOutput test(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // The long handle written by the start point is resolved back to the Predicate it
            // names. The value is then read with the same marshaller that wrote it.
            Predicate<Object> receiverObject = (Predicate<Object>) ReferenceHandles.resolve(binaryInput.readLong(), Predicate.class);
            Object value = objectWithSourceReceiverMarshaller.read(processIsolate, binaryInput);
            boolean endPointResult = receiverObject.test(value);
            // The response is written into the claimed request buffer, and the start point reads
            // it back with readBoolean.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }
    }

    private static final class NativeToHSStartPoint extends ForeignSourcePredicate {
        private static final BinaryMarshaller<Object> objectWithSourceReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithSourceReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.SourceReceiver.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Holds the resolved class and the static method id of NativeToHSEndPoint.test. The
         * signature string must match that method's parameters (Predicate, long, byte[]) and its
         * boolean return.
         */
        static final class JNIData {
            /**
             * Filled by the first constructor call and reused by every later instance, so the
             * class and method are only looked up when it is still null.
             */
            static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod testMethod;

            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, NativeToHSEndPoint.class);
                testMethod = JNICalls.JNIMethod.findMethod(env,
                        endPointClass,
                        true,
                        "test",
                        "(Ljava/util/function/Predicate;J[B)Z");
            }
        }
        private final HSPeer peer;
        final JNIData jniMethods_;

        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
            this.peer = peer;
            JNIData localJNI = JNIData.cache_;
            if (localJNI == null) {
                JNIData.cache_ = localJNI = new JNIData(env);
            }
            jniMethods_ = localJNI;
        }

        @Override
        public HSPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException(
                    "The definition class `ForeignSourcePredicate` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Runs on the current JNIEnv from JNIMethodScope, so the caller must already be inside a
         * JNI method scope. Any ForeignException raised by the call is turned back into the
         * original throwable from the HotSpot side.
         */
        @Override
        public boolean test(Object value) {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // Values whose estimate fits in 256 bytes use this stack buffer. For example, an
                // estimate of 100 uses the 256-byte stack buffer, while an estimate of 1000
                // mallocs exactly 1000 bytes, which the finally block frees.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledParametersSizeEstimate = objectWithSourceReceiverMarshaller.inferSize(value);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                if (marshalledParametersSizeEstimate > 256) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                JNI.JByteArray marshalledParameters = WordFactory.nullPointer();
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        objectWithSourceReceiverMarshaller.write(marshalledParametersOutput, value);
                        // The position is the number of bytes actually written, so the HotSpot
                        // array gets exactly that length rather than the buffer size.
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        // A null array means HotSpot could not allocate it, which is reported as
                        // OutOfMemoryError.
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // The raw address of the current isolate lets the end point find the
                    // NativeIsolate it needs for unmarshalling.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.testMethod, jniArgs);
                } finally {
                    // Only a malloc'd buffer is freed; the stack buffer is released when this
                    // frame returns. The local reference to the byte array is deleted either way.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
    }

    private static class NativeToHSEndPoint {
        private static final BinaryMarshaller<Object> objectWithSourceReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithSourceReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.SourceReceiver.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @JNIEntryPoint
        static boolean test(Predicate<Object> receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object value = objectWithSourceReceiverMarshaller.read(nativeIsolate, marshalledParametersInput);
                boolean endPointResult = receiverObject.test(value);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
