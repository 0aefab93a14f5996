/*
 * Carries MessageTransport.open calls across an isolate boundary along two routes. On the process
 * route, the start point writes a service-scoped message id, the receiver handle, the URI and a
 * handle for the local peer endpoint into a byte buffer and sends it; on the far side, dispatch
 * routes the id to ProcessToProcessEndPoint, which resolves the receiver, calls open and replies
 * with a handle to the result. On the native-to-HotSpot route, the start point marshals only the
 * URI into a Java byte array and passes the other values as arguments of a static JNI call to
 * NativeToHSEndPoint.open. On both routes, a zero or null result comes back as null; any other
 * result is wrapped as a foreign MessageEndpoint. create(Peer) picks the route from the runtime
 * type of the peer.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.IOException;
import java.net.URI;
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
import org.graalvm.polyglot.io.MessageEndpoint;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.word.WordFactory;

final class ForeignMessageTransportGen {

    /**
     * Consulted by create(Peer): when it answers false, HSPeer peers are rejected instead of
     * getting a native-to-HotSpot start point.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Method id carried in the low 16 bits of a process message; the high bits hold the service
     * scope.
     */
    private static final int OPEN_ID = 0;

    static ForeignMessageTransport create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    static ForeignMessageTransport create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * For an HSPeer, the isolate is entered only long enough to get a JNIEnv for the constructor,
     * which may use it to fill the JNI lookup cache; leave runs in finally even if construction
     * throws. Peer types other than ProcessPeer and HSPeer raise IllegalArgumentException.
     */
    static ForeignMessageTransport create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        } else if (peer instanceof org.graalvm.nativebridge.HSPeer) {
            HSPeer hSPeer = (HSPeer) peer;
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                HSIsolateThread isolateThread = hSPeer.getIsolate().enter();
                try {
                    return create(hSPeer, isolateThread.getJNIEnv());
                } finally {
                    isolateThread.leave();
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
            }
        } else {
            throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
        }
    }

    /**
     * Receiving side of the process route. Only the low 16 bits are matched, so the service scope
     * is ignored here: (scope << 16) | 0 reaches open. Any other method id raises
     * IllegalArgumentException.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        switch (messageId & 0xffff) {
            case OPEN_ID :
                return ProcessToProcessEndPoint.open(processIsolate, binaryInput);
            default :
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
    }

    private static final class ProcessToProcessStartPoint extends ForeignMessageTransport {

        /**
         * The service id is shifted into the upper half of the message int so it can be ORed with
         * a method id such as OPEN_ID.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignMessageTransport.class) << 16;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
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
            throw new UnsupportedOperationException("The definition class `ForeignMessageTransport` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public MessageEndpoint open(URI uri, MessageEndpoint peerEndpoint) throws IOException, MessageTransport.VetoException {
            // Isolate death is caught around both the enter call and the message exchange, and is
            // reported through the isolate-death handler.
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Initial capacity: int id + long receiver handle + inferred URI size + long
                    // endpoint handle.
                    final int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + uRIMarshaller.inferSize(uri) + Long.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // The write order here (id, receiver handle, URI, endpoint handle) must match
                    // the order in which the end point and dispatch read the message.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | OPEN_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    uRIMarshaller.write(marshalledParametersOutput, uri);
                    // Registers the local peerEndpoint as a handle so the other process can refer
                    // back to it by number.
                    marshalledParametersOutput.writeLong(ReferenceHandles.create(peerEndpoint));
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // A failure on the far side comes back as a ForeignException and is
                        // rethrown here as the original throwable, unmarshalled by
                        // throwableMarshaller.
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    // A zero handle means the remote open produced no endpoint, so null is
                    // returned instead of a wrapper.
                    return startPointResultForeignObjectHandle != 0 ? ForeignMessageEndpointGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    // Runs in finally so the thread is released even when sendAndReceive or the
                    // result read throws.
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // handleIsolateDeath is expected to throw; the AssertionError only ends a path
                // that Java requires to return or throw.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

    }

    /**
     * Runs in the process that owns the MessageTransport and reads the fields in the order the
     * start point wrote them after the id.
     */
    private static final class ProcessToProcessEndPoint {

        private static final BinaryMarshaller<URI> uRIMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        static BinaryOutput open(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            MessageTransport receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), MessageTransport.class);
            URI uri = uRIMarshaller.read(processIsolate, binaryInput);
            long peerEndpointForeignObjectHandle = binaryInput.readLong();
            // A zero endpoint handle becomes null; any other handle is wrapped as a foreign
            // endpoint that points back at the caller's object.
            MessageEndpoint peerEndpoint = peerEndpointForeignObjectHandle != 0 ? ForeignMessageEndpointGen.create(Peer.create(processIsolate, peerEndpointForeignObjectHandle)) : null;
            MessageEndpoint result = receiverObject.open(uri, peerEndpoint);
            // Reuses the input's buffer for the reply, so this must come after all parameters have
            // been read.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // The start point reads this handle back, and a zero value is treated as a null
            // endpoint.
            binaryOutput.writeLong(ReferenceHandles.create(result));
            return binaryOutput;
        }
    }

    private static final class NativeToHSStartPoint extends ForeignMessageTransport {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        private final HSPeer peer;
        /**
         * Holds the class and method ids shared by all instances through JNIData.cache_.
         */
        final NativeToHSStartPoint.JNIData jniMethods_;

        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
            this.peer = peer;
            // Fills the static cache on first construction, using the env supplied by the caller;
            // later instances reuse it.
            NativeToHSStartPoint.JNIData localJNI = NativeToHSStartPoint.JNIData.cache_;
            if (localJNI == null) {
                localJNI = NativeToHSStartPoint.JNIData.cache_ = new NativeToHSStartPoint.JNIData(env);
            }
            jniMethods_ = localJNI;
        }

        @Override
        public HSPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignMessageTransport` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public MessageEndpoint open(URI uri, MessageEndpoint peerEndpoint) throws IOException, MessageTransport.VetoException {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // URIs whose estimated size fits in 256 bytes are written to a stack buffer. An
                // estimate of 300, for example, gets a 300-byte malloc, which is freed in the
                // finally block.
                final int MARSHALLING_BUFFER_SIZE = 256;
                CCharPointer staticMarshallBuffer = StackValue.get(MARSHALLING_BUFFER_SIZE);
                int marshalledParametersSizeEstimate = uRIMarshaller.inferSize(uri);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                if (marshalledParametersSizeEstimate > MARSHALLING_BUFFER_SIZE) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = MARSHALLING_BUFFER_SIZE;
                }
                JNI.JByteArray marshalledParameters = WordFactory.nullPointer();
                JNI.JObject result = WordFactory.nullPointer();
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        uRIMarshaller.write(marshalledParametersOutput, uri);
                        final int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        // The Java array is sized to the bytes actually written (the position),
                        // not to the estimate.
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Only the URI is marshalled. The receiver object, this isolate's raw address
                    // and the peer endpoint handle travel as the other three JNI arguments, in the
                    // order of the (MessageTransport, long, long, byte[]) signature.
                    JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // The HotSpot side passes this address to NativeIsolate.get to find the
                    // isolate, which it needs to unmarshal the URI and to wrap the peer endpoint.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setLong(ReferenceHandles.create(peerEndpoint));
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    result = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.openMethod, jniArgs);
                    return result.isNonNull() ? ForeignMessageEndpointGen.create(Peer.create(jniEnv, result), jniEnv) : null;
                } finally {
                    // Only the malloc'd buffer is freed; the stack buffer goes away with the
                    // frame.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    // Local references are dropped on every exit, including when the JNI call
                    // throws.
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                    JNIUtil.DeleteLocalRef(jniEnv, result);
                }
            } catch (ForeignException foreignException) {
                // An exception raised on the HotSpot side is converted back to its original
                // throwable.
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Caches the HotSpot class and the static method id of NativeToHSEndPoint.open, so they
         * are looked up once rather than on each call.
         */
        static final class JNIData {

            static NativeToHSStartPoint.JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod openMethod;

            JNIData(JNI.JNIEnv jniEnv) {
                endPointClass = JNIClassCache.lookupClass(jniEnv, NativeToHSEndPoint.class);
                // The descriptor must stay in step with NativeToHSEndPoint.open: MessageTransport,
                // long, long and byte[], returning MessageEndpoint.
                openMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true, "open", "(Lorg/graalvm/polyglot/io/MessageTransport;JJ[B)Lorg/graalvm/polyglot/io/MessageEndpoint;");
            }
        }
    }

    /**
     * HotSpot-side target of the JNI call made by NativeToHSStartPoint.open.
     */
    private static class NativeToHSEndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        /**
         * @param referenceIsolateAddress address of the calling native isolate, used to look up
         *            its {@link NativeIsolate}.
         */
        @JNIEntryPoint
        static MessageEndpoint open(MessageTransport receiverObject, long referenceIsolateAddress, long peerEndpoint, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                URI uri = uRIMarshaller.read(nativeIsolate, marshalledParametersInput);
                // A zero peerEndpoint handle is passed to open as null; any other handle is
                // wrapped as a foreign endpoint in the calling native isolate.
                MessageEndpoint result = receiverObject.open(uri, peerEndpoint != 0L ? ForeignMessageEndpointGen.create(Peer.create(nativeIsolate, peerEndpoint)) : null);
                return result;
            } catch (Throwable t) {
                // Every throwable is wrapped with the throwable marshaller, so
                // NativeToHSStartPoint.open can rebuild and rethrow the original.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
