/*
 * Carries four host-service notifications across an isolate boundary and calls the matching
 * AbstractPolyglotHostService method on the receiving side: clearing the explicit context stack, a
 * context cancelling or exiting, a context closing, and an engine closing. It has two transports.
 * One makes JNI calls from a native isolate into a HotSpot VM (NativeToHSStartPoint to
 * NativeToHSEndPoint). The other sends byte messages to another process
 * (ProcessToProcessStartPoint, then dispatch, then ProcessToProcessEndPoint). create(Peer) picks
 * the start point from the runtime type of the peer. On both transports the receiver object goes
 * through marshallers from PolyglotMarshallerConfig, and a Throwable on the receiving side travels
 * back as a ForeignException that the calling side rethrows as the original exception.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;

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
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.word.WordFactory;

@SuppressWarnings("unchecked")
final class ForeignPolyglotHostServiceGen {

    /**
     * Consulted only by create(Peer) for an HSPeer; when it reports false, no JNI start point is
     * built and an IllegalArgumentException is thrown instead.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();
    /**
     * Method ids 0 to 3 are shared by the process start point, which ORs them into the low 16 bits
     * of the message header, and by dispatch, which masks the header with 0xFFFF to choose the
     * end-point method; both sides must keep the same numbering. Example: a service id of 5 and id
     * 2 give header (5 << 16) | 2 = 327682, and 327682 & 0xFFFF = 2 routes to
     * notifyContextClosedImpl.
     */
    private static final int NOTIFY_CLEAR_EXPLICIT_CONTEXT_STACK_IMPL_ID = 0;
    private static final int NOTIFY_CONTEXT_CANCELLING_OR_EXITING_IMPL_ID = 1;
    private static final int NOTIFY_CONTEXT_CLOSED_IMPL_ID = 2;
    private static final int NOTIFY_ENGINE_CLOSED_IMPL_ID = 3;

    /**
     * Receiving side of the JNI transport. Each static method is entered from the native isolate
     * and gets three kinds of argument: the host service as a JNI object, the caller's isolate
     * address as a long, and the marshalled receiver as a byte array. Primitive and string
     * arguments arrive as separate JNI arguments.
     */
    private static class NativeToHSEndPoint {

        /**
         * These marshallers must be the same ones, for the same type and annotation, that
         * NativeToHSStartPoint uses to write; otherwise the bytes it produces cannot be read back
         * here.
         */
        private static final BinaryMarshaller<Object> objectWithContextReceiverMarshaller;
        private static final BinaryMarshaller<Object> objectWithEngineReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            // Lookups run once, when the class initializes. The context and engine receivers are
            // both typed Object and differ only by the annotation class passed as the second
            // argument.
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithContextReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.ContextReceiver.class);
            objectWithEngineReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.EngineReceiver.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * The name and parameter list must match the name and JNI descriptor strings in JNIData
         * exactly; renaming a method or reordering its parameters makes findMethod fail to resolve
         * it.
         */
        @JNIEntryPoint
        static void notifyClearExplicitContextStackImpl(AbstractPolyglotImpl.AbstractPolyglotHostService receiverObject,
                                                        long referenceIsolateAddress, byte[] marshalledData) {
            try {
                // The address is the raw value of CurrentIsolate taken on the calling side;
                // NativeIsolate.get turns it back into the isolate object that the marshaller
                // needs to read isolate-bound values.
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                // The byte array holds only the marshalled context receiver, so one read consumes
                // it entirely.
                Object contextReceiver = objectWithContextReceiverMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.notifyClearExplicitContextStack(contextReceiver);
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        /**
         * Parameter order (long, boolean, int, boolean, String, byte[]) is what the descriptor
         * JZIZLjava/lang/String;[B in JNIData encodes, and it is the order in which the start
         * point fills its JValue slots.
         */
        @JNIEntryPoint
        static void notifyContextCancellingOrExitingImpl(AbstractPolyglotImpl.AbstractPolyglotHostService receiverObject,
                                                        long referenceIsolateAddress, boolean exit, int exitCode, boolean resourceLimit, java.lang.String message, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object contextReceiver = objectWithContextReceiverMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.notifyContextCancellingOrExiting(contextReceiver, exit, exitCode, resourceLimit, message);
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        /**
         * Same pattern as the other entry points, with two booleans and a message before the
         * marshalled bytes, matching descriptor JZZLjava/lang/String;[B.
         */
        @JNIEntryPoint
        static void notifyContextClosedImpl(AbstractPolyglotImpl.AbstractPolyglotHostService receiverObject,
                                                        long referenceIsolateAddress, boolean cancelIfExecuting, boolean resourceLimit, java.lang.String message, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object contextReceiver = objectWithContextReceiverMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.notifyContextClosed(contextReceiver, cancelIfExecuting, resourceLimit, message);
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void notifyEngineClosedImpl(AbstractPolyglotImpl.AbstractPolyglotHostService receiverObject,
                                                        long referenceIsolateAddress, boolean cancelIfExecuting, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                // The engine notification reads with the EngineReceiver marshaller, unlike the
                // three context notifications.
                Object engineReceiver = objectWithEngineReceiverMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.notifyEngineClosed(engineReceiver, cancelIfExecuting);
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }
    }

    /**
     * Sending side of the JNI transport, used from inside a native isolate. Each notify method
     * marshals the receiver into native memory and copies the written bytes into a new Java byte
     * array in the host VM. It then fills a JValue array in the exact order of the end point's
     * descriptor and makes a static void call on NativeToHSEndPoint.
     */
    private static final class NativeToHSStartPoint extends ForeignPolyglotHostService {

        /**
         * The marshallers must match those in NativeToHSEndPoint for the bytes to round-trip.
         */
        private static final BinaryMarshaller<Object> objectWithContextReceiverMarshaller;
        private static final BinaryMarshaller<Object> objectWithEngineReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithContextReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class,
                    PolyglotMarshallerConfig.ContextReceiver.class);
            objectWithEngineReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class,
                    PolyglotMarshallerConfig.EngineReceiver.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Holds the JNI object reference of the host service; it is passed as the first JNI
         * argument of every call, and its isolate is used to rethrow remote exceptions.
         */
        private final HSPeer peer;
        /**
         * The resolved end-point class and method ids; every instance shares the one object held
         * in JNIData.cache_.
         */
        final JNIData jniMethods_;

        /**
         * Groups the JNI lookups so the class and its four static methods are resolved together,
         * once, with a JNIEnv.
         */
        static final class JNIData {

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod notifyClearExplicitContextStackImplMethod;
            final JNICalls.JNIMethod notifyContextCancellingOrExitingImplMethod;
            final JNICalls.JNIMethod notifyContextClosedImplMethod;
            final JNICalls.JNIMethod notifyEngineClosedImplMethod;

            /**
             * Filled by the first constructor that finds it null; later instances reuse it, so
             * lookups by name and descriptor are not repeated.
             */
            static JNIData cache_;

            /**
             * Needs the JNIEnv of a thread attached to the isolate; create(Peer) enters the
             * HSPeer's isolate to get one before constructing.
             */
            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, NativeToHSEndPoint.class);
                notifyClearExplicitContextStackImplMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, /* isStatic */ true,
                        "notifyClearExplicitContextStackImpl",
                        /* signature */ "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractPolyglotHostService;J[B)V");
                notifyContextCancellingOrExitingImplMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, /* isStatic */ true,
                        "notifyContextCancellingOrExitingImpl",
                        /* signature */ "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractPolyglotHostService;JZIZLjava/lang/String;[B)V");
                notifyContextClosedImplMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, /* isStatic */ true,
                        "notifyContextClosedImpl",
                        /* signature */ "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractPolyglotHostService;JZZLjava/lang/String;[B)V");
                notifyEngineClosedImplMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, /* isStatic */ true,
                        "notifyEngineClosedImpl",
                        /* signature */ "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractPolyglotHostService;JZ[B)V");
            }
        }

        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
            super();
            this.peer = peer;
            // The cache is read once into a local, so the null check and the value stored in
            // jniMethods_ use the same reference.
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
            // The peer field is final, so any attempt to replace it fails here.
            throw new UnsupportedOperationException("The definition class `ForeignPolyglotHostService` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        void notifyClearExplicitContextStackImpl(java.lang.Object contextReceiver) {
            try {
                // The environment comes from the current JNIMethodScope, so these methods must be
                // called while such a scope is open on the calling thread.
                JNI.JNIEnv env = JNIMethodScope.env();

                /* Setup marshalled parameters */
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledParametersSizeEstimate = objectWithContextReceiverMarshaller.inferSize(contextReceiver);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                // Example: an estimate of 300 exceeds 256, so 300 bytes of unmanaged memory are
                // allocated and later freed in the finally block; an estimate of 40 uses the stack
                // buffer with its full 256-byte capacity.
                if (marshalledParametersSizeEstimate > 256) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                // Starting as a null pointer lets the finally block call DeleteLocalRef even when
                // marshalling throws before the Java array exists.
                JNI.JByteArray marshalledParameters = WordFactory.nullPointer();
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                        // The position is the number of bytes actually written, which can differ
                        // from the estimate; only that many bytes are copied into the new array.
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(env, marshalledParametersPosition);
                        // A null result means the host VM could not allocate the array; it is
                        // reported as OutOfMemoryError rather than passing a null array to the end
                        // point.
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        // Copies from the output's current address, read inside the
                        // try-with-resources block before the output is closed.
                        JNIUtil.SetByteArrayRegion(env, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Three slots in descriptor order: host service object, caller isolate
                    // address, marshalled bytes.
                    JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // The end point hands this raw isolate address to NativeIsolate.get so the
                    // receiver can be read against the calling isolate.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    // If the end point throws, the exception arrives here as a ForeignException
                    // and is handled by the outer catch.
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.notifyClearExplicitContextStackImplMethod, jniArgs);
                } finally {
                    // Only a heap buffer is freed; the stack buffer goes away when the method
                    // returns.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    // Releases the local reference to the byte array so repeated calls in one JNI
                    // scope do not accumulate local references.
                    JNIUtil.DeleteLocalRef(env, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                // Unmarshals the exception thrown in the host VM with throwableMarshaller against
                // the peer's isolate and throws it in place of the ForeignException.
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        void notifyContextCancellingOrExitingImpl(java.lang.Object contextReceiver, boolean exit, int exitCode, boolean resourceLimit, java.lang.String message) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();

                /* Setup marshalled parameters */
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // Only the context receiver goes into the byte array; the primitives and message
                // travel as separate JNI arguments, so they are not part of the estimate.
                int marshalledParametersSizeEstimate = objectWithContextReceiverMarshaller.inferSize(contextReceiver);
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
                        objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(env, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(env, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Seven slots: service, isolate address, exit, exitCode, resourceLimit,
                    // message, bytes, matching descriptor JZIZLjava/lang/String;[B.
                    JNI.JValue jniArgs = StackValue.get(7, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setBoolean(exit);
                    jniArgs.addressOf(3).setInt(exitCode);
                    jniArgs.addressOf(4).setBoolean(resourceLimit);
                    // The message is converted into a String object in the host VM, because a JNI
                    // object argument must reference a host-side object.
                    jniArgs.addressOf(5).setJObject(JNIUtil.createHSString(env, message));
                    jniArgs.addressOf(6).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.notifyContextCancellingOrExitingImplMethod, jniArgs);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(env, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        void notifyContextClosedImpl(java.lang.Object contextReceiver, boolean cancelIfExecuting, boolean resourceLimit, java.lang.String message) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();

                /* Setup marshalled parameters */
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledParametersSizeEstimate = objectWithContextReceiverMarshaller.inferSize(contextReceiver);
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
                        objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(env, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(env, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Six slots: service, isolate address, cancelIfExecuting, resourceLimit,
                    // message, bytes, in the order the descriptor JZZLjava/lang/String;[B expects.
                    JNI.JValue jniArgs = StackValue.get(6, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setBoolean(cancelIfExecuting);
                    jniArgs.addressOf(3).setBoolean(resourceLimit);
                    // Converted to a host-VM String for the same reason as in the cancelling or
                    // exiting call.
                    jniArgs.addressOf(4).setJObject(JNIUtil.createHSString(env, message));
                    jniArgs.addressOf(5).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.notifyContextClosedImplMethod, jniArgs);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(env, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        void notifyEngineClosedImpl(java.lang.Object engineReceiver, boolean cancelIfExecuting) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();

                /* Setup marshalled parameters */
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // The engine variant sizes and writes with the EngineReceiver marshaller.
                int marshalledParametersSizeEstimate = objectWithEngineReceiverMarshaller.inferSize(engineReceiver);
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
                        objectWithEngineReceiverMarshaller.write(marshalledParametersOutput, engineReceiver);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(env, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(env, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Four slots: service, isolate address, cancelIfExecuting, bytes, matching
                    // descriptor JZ[B.
                    JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setBoolean(cancelIfExecuting);
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.notifyEngineClosedImplMethod, jniArgs);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(env, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
    }

    /**
     * Sending side of the process transport. Each call enters the peer's ProcessIsolate and builds
     * one byte message: an int header, the peer handle as a long, the marshalled receiver, then
     * the remaining arguments in parameter order. It sends the message and waits for the reply,
     * then leaves the isolate even on failure.
     */
    private static final class ProcessToProcessStartPoint extends ForeignPolyglotHostService {

        /**
         * The service id sits in the upper 16 bits (Integer.SIZE / 2 = 16) so the lower 16 can
         * hold the method id. Example: a service id of 3 gives 3 << 16 = 196608, and ORing method
         * id 1 yields header 196609.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignPolyglotHostService.class) << Integer.SIZE/2;
        private static final BinaryMarshaller<Object> objectWithContextReceiverMarshaller;
        private static final BinaryMarshaller<Object> objectWithEngineReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithContextReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.ContextReceiver.class);
            objectWithEngineReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.EngineReceiver.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Carries the handle that the receiving process resolves back to the host service object
         * through ReferenceHandles.
         */
        private final ProcessPeer peer;

        ProcessToProcessStartPoint(ProcessPeer peer) {
            super();
            this.peer = peer;
        }

        @Override
        public ProcessPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignPolyglotHostService` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        void notifyClearExplicitContextStackImpl(java.lang.Object contextReceiver) {
            ProcessIsolate processIsolate = peer.getIsolate();
            // enter is paired with leave in the finally block, so the thread is released even when
            // marshalling or sending throws.
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                /* Setup marshalled parameters */
                int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + objectWithContextReceiverMarshaller.inferSize(contextReceiver);
                BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                // The header goes first; its low half is what dispatch switches on, after which
                // the end point reads from the handle onward.
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | NOTIFY_CLEAR_EXPLICIT_CONTEXT_STACK_IMPL_ID);
                // Read first by every ProcessToProcessEndPoint method and passed to
                // ReferenceHandles.resolve.
                marshalledParametersOutput.writeLong(peer.getHandle());
                objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                try {
                    // The reply carries no value for these void calls; a remote failure comes back
                    // as a ForeignException that is rethrown as the original exception.
                    processIsolateThread.sendAndReceive(marshalledParametersOutput);
                } catch (ForeignException foreignException) {
                    throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                }
            } finally {
                processIsolateThread.leave();
            }
        }

        @Override
        void notifyContextCancellingOrExitingImpl(java.lang.Object contextReceiver, boolean exit, int exitCode, boolean resourceLimit, java.lang.String message) {
            ProcessIsolate processIsolate = peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                /* Setup marshalled parameters */
                int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + objectWithContextReceiverMarshaller.inferSize(contextReceiver) + Byte.BYTES +
                        Integer.BYTES + Byte.BYTES + Byte.BYTES + Integer.BYTES + (message != null ? message.length() : 0);
                BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | NOTIFY_CONTEXT_CANCELLING_OR_EXITING_IMPL_ID);
                marshalledParametersOutput.writeLong(peer.getHandle());
                objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                // Write order must stay exactly as the end point reads it: exit, exitCode,
                // resourceLimit, message.
                marshalledParametersOutput.writeBoolean(exit);
                marshalledParametersOutput.writeInt(exitCode);
                marshalledParametersOutput.writeBoolean(resourceLimit);
                marshalledParametersOutput.writeString(message);
                try {
                    processIsolateThread.sendAndReceive(marshalledParametersOutput);
                } catch (ForeignException foreignException) {
                    throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                }
            } finally {
                processIsolateThread.leave();
            }
        }

        @Override
        void notifyContextClosedImpl(java.lang.Object contextReceiver, boolean cancelIfExecuting, boolean resourceLimit, java.lang.String message) {
            ProcessIsolate processIsolate = peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                /* Setup marshalled parameters */
                int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + objectWithContextReceiverMarshaller.inferSize(contextReceiver) + Byte.BYTES + Byte.BYTES +
                        Byte.BYTES + Integer.BYTES + (message != null ? message.length() : 0);
                BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | NOTIFY_CONTEXT_CLOSED_IMPL_ID);
                marshalledParametersOutput.writeLong(peer.getHandle());
                objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                // Order cancelIfExecuting, resourceLimit, message mirrors the reads in
                // ProcessToProcessEndPoint.notifyContextClosedImpl.
                marshalledParametersOutput.writeBoolean(cancelIfExecuting);
                marshalledParametersOutput.writeBoolean(resourceLimit);
                marshalledParametersOutput.writeString(message);
                try {
                    processIsolateThread.sendAndReceive(marshalledParametersOutput);
                } catch (ForeignException foreignException) {
                    throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                }
            } finally {
                processIsolateThread.leave();
            }
        }

        @Override
        void notifyEngineClosedImpl(java.lang.Object engineReceiver, boolean cancelIfExecuting) {
            ProcessIsolate processIsolate = peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                /* Setup marshalled parameters */
                int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + objectWithEngineReceiverMarshaller.inferSize(engineReceiver) + Byte.BYTES;
                BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | NOTIFY_ENGINE_CLOSED_IMPL_ID);
                marshalledParametersOutput.writeLong(peer.getHandle());
                objectWithEngineReceiverMarshaller.write(marshalledParametersOutput, engineReceiver);
                marshalledParametersOutput.writeBoolean(cancelIfExecuting);
                try {
                    processIsolateThread.sendAndReceive(marshalledParametersOutput);
                } catch (ForeignException foreignException) {
                    throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                }
            } finally {
                processIsolateThread.leave();
            }
        }
    }

    /**
     * Process peers always get the message-based start point.
     */
    static ForeignPolyglotHostService create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * The env must belong to a thread attached to the peer's isolate, because the first
     * construction resolves JNIData with it.
     */
    static ForeignPolyglotHostService create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Picks the transport by runtime peer type, testing ProcessPeer before HSPeer. Any other peer
     * type, including null, fails the instanceof tests and reaches the final
     * IllegalArgumentException.
     */
    static ForeignPolyglotHostService create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer)peer);
        } else if (peer instanceof HSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                HSPeer hSPeer = (HSPeer)peer;
                // The isolate is entered only to obtain a JNIEnv for construction and is left in
                // the finally block; the created object does not keep this thread entered.
                HSIsolateThread isolateThread = hSPeer.getIsolate().enter();
                try {
                    return create(hSPeer, isolateThread.getJNIEnv());
                } finally {
                    isolateThread.leave();
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
            }
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Receiving side of the process transport. Each method reads its fields in the order the
     * matching start point writes them after the header, calls the host service, and returns null
     * because the void notifications have no reply payload.
     */
    private static final class ProcessToProcessEndPoint {

        /**
         * These must match the marshallers of ProcessToProcessStartPoint so the receiver bytes
         * decode correctly.
         */
        private static final BinaryMarshaller<Object> objectWithContextReceiverMarshaller;
        private static final BinaryMarshaller<Object> objectWithEngineReceiverMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithContextReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.ContextReceiver.class);
            objectWithEngineReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.EngineReceiver.class);
        }

        static BinaryOutput notifyClearExplicitContextStackImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // The handle written by the start point is resolved to the registered object and
            // checked against AbstractPolyglotHostService.
            AbstractPolyglotImpl.AbstractPolyglotHostService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractPolyglotHostService.class);
            Object contextReceiver = objectWithContextReceiverMarshaller.read(processIsolate, binaryInput);
            receiverObject.notifyClearExplicitContextStack(contextReceiver);
            return null;
        }

        static BinaryOutput notifyContextCancellingOrExitingImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractPolyglotHostService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractPolyglotHostService.class);
            Object contextReceiver = objectWithContextReceiverMarshaller.read(processIsolate, binaryInput);
            boolean exit = binaryInput.readBoolean();
            int exitCode = binaryInput.readInt();
            boolean resourceLimit = binaryInput.readBoolean();
            // The string is read last, matching the last writeString call on the sending side.
            java.lang.String message = binaryInput.readString();
            receiverObject.notifyContextCancellingOrExiting(contextReceiver, exit, exitCode, resourceLimit, message);
            return null;
        }

        static BinaryOutput notifyContextClosedImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractPolyglotHostService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractPolyglotHostService.class);
            Object contextReceiver = objectWithContextReceiverMarshaller.read(processIsolate, binaryInput);
            boolean cancelIfExecuting = binaryInput.readBoolean();
            boolean resourceLimit = binaryInput.readBoolean();
            java.lang.String message = binaryInput.readString();
            receiverObject.notifyContextClosed(contextReceiver, cancelIfExecuting, resourceLimit, message);
            return null;
        }

        static BinaryOutput notifyEngineClosedImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractPolyglotHostService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractPolyglotHostService.class);
            // The engine message carries the EngineReceiver encoding, so reading it with the
            // context marshaller would misread the stream.
            Object engineReceiver = objectWithEngineReceiverMarshaller.read(processIsolate, binaryInput);
            boolean cancelIfExecuting = binaryInput.readBoolean();
            receiverObject.notifyEngineClosed(engineReceiver, cancelIfExecuting);
            return null;
        }
    }

    /**
     * Routes an incoming process message by the low 16 bits of its id; the service scope in the
     * upper half is not checked here. The input must already be positioned at the peer handle,
     * since every end point starts by reading that long. An unknown method id throws
     * IllegalArgumentException showing the full id, for example 196612 when the low half is 4.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        // Masking drops the service scope, so the constants 0 to 3 can be used directly as case
        // labels.
        switch (messageId & 0xFFFF) {
            case NOTIFY_CLEAR_EXPLICIT_CONTEXT_STACK_IMPL_ID:
                output = ProcessToProcessEndPoint.notifyClearExplicitContextStackImpl(processIsolate, binaryInput);
                break;
            case NOTIFY_CONTEXT_CANCELLING_OR_EXITING_IMPL_ID:
                output = ProcessToProcessEndPoint.notifyContextCancellingOrExitingImpl(processIsolate, binaryInput);
                break;
            case NOTIFY_CONTEXT_CLOSED_IMPL_ID:
                output = ProcessToProcessEndPoint.notifyContextClosedImpl(processIsolate, binaryInput);
                break;
            case NOTIFY_ENGINE_CLOSED_IMPL_ID:
                output = ProcessToProcessEndPoint.notifyEngineClosedImpl(processIsolate, binaryInput);
                break;
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        return output;
    }
}
