/*
 * Routes `releaseReference` calls on a `ForeignReflectionLibraryDispatch` across three isolate
 * boundaries, each with a start point that sends the call and an end point that runs it. HotSpot
 * reaches a native image isolate through a JNI native method backed by a C entry point. Process
 * isolates exchange byte messages that `dispatch` decodes. Native code calls into HotSpot through
 * a JNI static call. `create(Peer)` picks the start point from the peer's runtime type, and each
 * end point resolves the real `ReflectionLibraryDispatch` and calls it. Exceptions thrown on the
 * far side come back as `ForeignException` and are rebuilt with the `Throwable` marshaller from
 * `PolyglotMarshallerConfig`.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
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
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativePeer;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateThread;
import org.graalvm.nativebridge.ProcessPeer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.function.CEntryPoint;

final class ForeignReflectionLibraryDispatchGen {

    /**
     * Decides whether native-to-HotSpot start points may be built; the same feature class is the
     * `include` condition of the C entry point below.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Method id kept in the low 16 bits of a message key; the service id sits in the high 16 bits.
     */
    private static final int RELEASE_REFERENCE_ID = 0;

    static ForeignReflectionLibraryDispatch create(NativePeer peer) {
        return new HSToNativeStartPoint(peer);
    }

    static ForeignReflectionLibraryDispatch create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    static ForeignReflectionLibraryDispatch create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * For an `HSPeer` the HotSpot isolate is entered only to get a `JNIEnv` for the JNI lookups in
     * `NativeToHSStartPoint`, and is left in `finally` even if that lookup throws.
     */
    static ForeignReflectionLibraryDispatch create(Peer peer) {
        if (peer instanceof NativePeer nativePeer) {
            return create(nativePeer);
        } else if (peer instanceof ProcessPeer processPeer) {
            return create(processPeer);
        } else if (peer instanceof HSPeer hSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                HSIsolateThread isolateThread = hSPeer.getIsolate().enter();
                try {
                    return create(hSPeer, isolateThread.getJNIEnv());
                } finally {
                    isolateThread.leave();
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", hSPeer));
            }
        } else {
            throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
        }
    }

    private static final class HSToNativeStartPoint extends ForeignReflectionLibraryDispatch {

        /**
         * Used to turn a `ForeignException` from the other isolate back into the original
         * `Throwable`.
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

        @Override
        public void setPeer(Peer newPeer) {
            // The peer is final and fixed by the constructor, so replacing it is refused.
            throw new UnsupportedOperationException("The definition class `ForeignReflectionLibraryDispatch` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void releaseReference(long objectHandle) {
            // Enters the native isolate for the length of the call; the isolate thread id goes
            // first because the entry point takes it as its `IsolateThreadContext`.
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    releaseReference0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle(), objectHandle);
                } catch (ForeignException foreignException) {
                    // The exception raised in the native isolate is unmarshalled and rethrown here
                    // in place of the wrapper.
                    throw foreignException.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // The handler is expected not to return; the `AssertionError` satisfies the
                // compiler's flow check and signals if it ever does return.
                IsolateDeathHandlerSupport.KeepIsolateDeathException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Bound by JNI to the C entry point in `HSToNativeEndPoint`, whose name is this method's
         * mangled JNI name (`_00024` encodes `$`).
         */
        private static native void releaseReference0(long isolateThreadId, long peerHandle, long objectHandle);
    }

    private static final class HSToNativeEndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * `objectId` receives the peer handle sent by the start point and is resolved to the
         * target object; `jniClazz` is unused.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignReflectionLibraryDispatchGen_00024HSToNativeStartPoint_releaseReference0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void releaseReference(JNI.JNIEnv jniEnv, JNI.JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread, long objectId, long objectHandle) {
            // Any `Throwable` is converted into a pending JNI exception in HotSpot instead of
            // escaping the entry point; the start point then sees it as a `ForeignException`.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignReflectionLibraryDispatchGen::releaseReference", jniEnv)) {
                ReflectionLibraryDispatch receiverObject = ReferenceHandles.resolve(objectId, ReflectionLibraryDispatch.class);
                receiverObject.releaseReference(objectHandle);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }
    }

    /**
     * Only the low 16 bits select the method, so the service bits in the high half are ignored
     * here. An unknown id reports the full key.
     */
    static BinaryOutput dispatch(int serviceMethodKey, ProcessIsolate isolate, BinaryInput in) throws Throwable {
        switch (serviceMethodKey & 0xFFFF) {
            case RELEASE_REFERENCE_ID:
                return ProcessToProcessEndPoint.releaseReference(isolate, in);
            default:
                throw new IllegalArgumentException("Unknown message id " + serviceMethodKey);
        }
    }

    private static final class ProcessToProcessStartPoint extends ForeignReflectionLibraryDispatch {

        /**
         * Service id shifted into the high half of each message key; for example a service id of 3
         * gives 0x30000, and OR-ing in `RELEASE_REFERENCE_ID` (0) leaves 0x30000.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignReflectionLibraryDispatch.class) << 16;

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
            throw new UnsupportedOperationException("The definition class `ForeignReflectionLibraryDispatch` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void releaseReference(long objectHandle) {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    // Sized for one int key (4 bytes) plus two longs (16 bytes), 20 bytes in all,
                    // which is exactly 5 ints.
                    int bytesSize = 5 * Integer.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(bytesSize);
                    out.writeInt(SERVICE_SCOPE | RELEASE_REFERENCE_ID);
                    out.writeLong(peer.getHandle());
                    out.writeLong(objectHandle);
                    try {
                        // The reply carries no payload for this void method, so only a failure
                        // matters here.
                        isolateThread.sendAndReceive(out);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.KeepIsolateDeathException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    private static final class ProcessToProcessEndPoint {

        static BinaryOutput releaseReference(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            // Reads fields in the order they were written: first the peer handle, which resolves
            // to the receiver, then the object handle.
            ReflectionLibraryDispatch receiverObject = ReferenceHandles.resolve(in.readLong(), ReflectionLibraryDispatch.class);
            long objectHandle = in.readLong();
            receiverObject.releaseReference(objectHandle);
            // A null result means the void call has no reply payload.
            return null;
        }
    }

    private static final class NativeToHSStartPoint extends ForeignReflectionLibraryDispatch {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final HSPeer peer;
        final JNIData jniMethods_;

        static final class JNIData {

            /**
             * Filled by the first constructor and reused by later instances, so the class and
             * method lookups happen once.
             */
            static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod releaseReferenceMethod;

            JNIData(JNI.JNIEnv jniEnv) {
                this.endPointClass = JNIClassCache.lookupClass(jniEnv, NativeToHSEndPoint.class);
                // The descriptor matches the static
                // `NativeToHSEndPoint.releaseReference(ReflectionLibraryDispatch, long)` returning
                // void; `true` marks the method as static.
                this.releaseReferenceMethod = JNICalls.JNIMethod.findMethod(jniEnv, this.endPointClass, true, "releaseReference", "(Lcom/oracle/truffle/polyglot/isolate/ReflectionLibraryDispatch;J)V");
            }
        }

        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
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
            throw new UnsupportedOperationException("The definition class `ForeignReflectionLibraryDispatch` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void releaseReference(long objectHandle) {
            try {
                // Uses the `JNIEnv` of the `JNIMethodScope` current on this thread, not the env
                // passed to the constructor.
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // Two stack-allocated `jvalue` slots, filled in descriptor order: the peer's
                // HotSpot object, then the handle.
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setLong(objectHandle);
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.releaseReferenceMethod, jniArgs);
            } catch (ForeignException foreignException) {
                // The HotSpot exception is rebuilt with the marshaller and rethrown in this
                // isolate.
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
    }

    private static class NativeToHSEndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @JNIEntryPoint
        static void releaseReference(ReflectionLibraryDispatch receiverObject, long objectHandle) {
            try {
                receiverObject.releaseReference(objectHandle);
            } catch (Throwable t) {
                // Wrapping lets the failure cross JNI back to `NativeToHSStartPoint`, which
                // unwraps it with the same marshaller.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
