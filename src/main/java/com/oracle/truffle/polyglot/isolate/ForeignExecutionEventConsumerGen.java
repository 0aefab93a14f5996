/*
 * Bridges a ForeignExecutionEventConsumer across an isolate boundary in two directions: to a peer
 * in another process through framed messages, and from a native isolate into HotSpot through a
 * static JNI call. The create methods pick a start point from the peer's runtime type. The start
 * point's accept turns the event into a reference handle and sends it along with the peer's
 * identity. On the receiving side, dispatch routes process messages to the end point, and the JNI
 * end point is called directly. Each end point resolves the target consumer and wraps a nonzero
 * event handle in a ForeignExecutionEventDispatch over an unbound foreign object. Exceptions
 * raised on the far side come back as ForeignException and are rethrown here through the Throwable
 * marshaller.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.ForeignObject;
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

final class ForeignExecutionEventConsumerGen {

    /**
     * Gates the native-to-HotSpot path at runtime. When it reports false, create(Peer) rejects
     * HSPeer instances instead of building a start point.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();
    /**
     * The only method id of this service. It occupies the low 16 bits of a message id, and
     * SERVICE_SCOPE supplies the high bits.
     */
    private static final int ACCEPT_ID = 0;

    static ForeignExecutionEventConsumer create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    static ForeignExecutionEventConsumer create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Chooses the start point from the peer's runtime type. For an HSPeer it enters the HotSpot
     * isolate only to get a JNIEnv for the JNI lookups, and leaves in finally even if construction
     * throws. Any other peer type, or an HSPeer while the gate is off, ends in
     * IllegalArgumentException.
     */
    static ForeignExecutionEventConsumer create(Peer peer) {
        if (peer instanceof ProcessPeer processPeer) {
            return create(processPeer);
        }
        if (peer instanceof HSPeer hSPeer) {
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
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * The service id sits in the upper 16 bits, so only the low half selects the method. For
     * example, an id of (7 << 16) | 0 masks to 0 and reaches accept. Any other low value throws.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        switch (messageId & 0xffff) {
            case ACCEPT_ID:
                return ProcessToProcessEndPoint.accept(processIsolate, binaryInput);
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
    }

    private static final class ProcessToProcessStartPoint extends ForeignExecutionEventConsumer {

        /**
         * The service id shifted into the upper half of the message int. It is ORed with a method
         * id when a message is written.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignExecutionEventConsumer.class) << 16;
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
            throw new UnsupportedOperationException("The definition class `ForeignExecutionEventConsumer` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void accept(Object event) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Message layout is a 4-byte id, the 8-byte peer handle and the 8-byte event
                    // handle, 20 bytes in all, which is why the buffer starts at 20. The end point
                    // reads the two longs in this same order.
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(20);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ACCEPT_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // The event travels as a reference handle rather than being marshalled. The
                    // end point maps a zero handle to a null event.
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(event));
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // Rebuilds the exception thrown in the other process and rethrows it here
                        // as the original type.
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // Isolate death is handed to the handler, which is expected to throw. The
                // AssertionError only guards against it returning normally.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

    }

    private static final class ProcessToProcessEndPoint {

        /**
         * Reads the receiver handle and then the event handle, matching the order the start point
         * wrote them. It returns null because accept has no result to send back.
         */
        static BinaryOutput accept(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            @SuppressWarnings("unchecked")
            Consumer<Object> receiverObject = (Consumer<Object>) ReferenceHandles.resolve(binaryInput.readLong(), Consumer.class);
            long eventForeignObjectHandle = binaryInput.readLong();
            Object event = eventForeignObjectHandle != 0 ? ForeignExecutionEventDispatch.create(ForeignObject.createUnbound(Peer.create(processIsolate, eventForeignObjectHandle))) : null;
            receiverObject.accept(event);
            return null;
        }

    }

    private static final class NativeToHSStartPoint extends ForeignExecutionEventConsumer {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final HSPeer peer;
        /**
         * JNI class and method ids, shared by all instances through JNIData.cache_.
         */
        final JNIData jniMethods_;

        static final class JNIData {

            /**
             * Filled by the first start point constructed and reused by later ones, so each later
             * instance skips the class and method lookup.
             */
            static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod acceptMethod;

            JNIData(JNI.JNIEnv jniEnv) {
                this.endPointClass = JNIClassCache.lookupClass(jniEnv, NativeToHSEndPoint.class);
                // Resolves the static accept of NativeToHSEndPoint with the signature (Consumer,
                // long, long) void. This must stay in sync with that method's parameter list.
                this.acceptMethod = JNICalls.JNIMethod.findMethod(jniEnv, this.endPointClass, true, "accept", "(Ljava/util/function/Consumer;JJ)V");
            }
        }

        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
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
            throw new UnsupportedOperationException("The definition class `ForeignExecutionEventConsumer` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void accept(Object event) {
            try {
                // Takes the JNIEnv of the current JNI method scope, so accept has to run inside an
                // open JNIMethodScope.
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // Three stack-allocated JNI arguments: the consumer's JNI object, the raw address
                // of the current isolate so the HotSpot side can find its NativeIsolate, and the
                // event's reference handle.
                JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                jniArgs.addressOf(2).setLong(ReferenceHandles.create(event));
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.acceptMethod, jniArgs);
            } catch (ForeignException foreignException) {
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
        static void accept(Consumer<Object> receiverObject, long referenceIsolateAddress, long event) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                receiverObject.accept((event != 0 ? ForeignExecutionEventDispatch.create(ForeignObject.createUnbound(Peer.create(nativeIsolate, event))) : null));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

    }

}
