/*
 * Forwards the operations of an IsolateSourceCache living in another isolate: releasing an entry
 * by handle, and translating a source into a long handle. The native path uses JNI native methods
 * bound by name to @CEntryPoint functions in HSToNativeEndPoint, passing the isolate thread id and
 * peer handle as arguments. The process path frames each call as a message with a service scope
 * and a method id, and dispatch routes it to ProcessToProcessEndPoint. Sources are marshalled by
 * value on both paths, while release sends only longs. Failures on the far side come back as
 * ForeignException and are rethrown through the Throwable marshaller.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.HSIsolate;
import org.graalvm.nativebridge.Isolate;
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

final class ForeignIsolateSourceCacheGen {

    /**
     * Method ids carried in the low 16 bits of a process message. dispatch uses them to select the
     * end point method.
     */
    private static final int RELEASE_ID = 0;
    private static final int TRANSLATE_IMPL_ID = 1;

    static ForeignIsolateSourceCache create(NativePeer peer) {
        return new HSToNativeStartPoint(peer);
    }

    static ForeignIsolateSourceCache create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * Chooses the start point from the peer's runtime type. Any peer that is neither native nor
     * process-based throws IllegalArgumentException.
     */
    static ForeignIsolateSourceCache create(Peer peer) {
        if (peer instanceof NativePeer nativePeer) {
            return create(nativePeer);
        }
        if (peer instanceof ProcessPeer processPeer) {
            return create(processPeer);
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    private static final class HSToNativeStartPoint extends ForeignIsolateSourceCache {

        private static final BinaryMarshaller<Object> objectWithSourceByValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            // Selects the by-value source marshaller. Both end point classes look up the same
            // pair, so the bytes written here are read back with the matching format.
            objectWithSourceByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.SourceByValue.class);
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
            throw new UnsupportedOperationException("The definition class `ForeignIsolateSourceCache` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void release(long handle) {
            NativeIsolate nativeIsolate = peer.getIsolate();
            NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
            try {
                release0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle(), handle);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(nativeIsolate, throwableMarshaller);
            } finally {
                nativeIsolateThread.leave();
            }
        }

        @Override
        long translateImpl(Object source) {
            NativeIsolate nativeIsolate = peer.getIsolate();
            NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
            try {
                // Unlike the process path, this buffer carries no header, because the peer handle
                // and the thread id travel as separate JNI arguments.
                int marshalledParametersSizeEstimate = objectWithSourceByValueMarshaller.inferSize(source);
                BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                objectWithSourceByValueMarshaller.write(marshalledParametersOutput, source);
                return translateImpl0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle(), marshalledParametersOutput.getArray());
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(nativeIsolate, throwableMarshaller);
            } finally {
                nativeIsolateThread.leave();
            }
        }

        private static native void release0(long isolateThreadId, long peerHandle, long handle);

        private static native long translateImpl0(long isolateThreadId, long peerHandle, byte[] marshalledParameters);

    }

    private static final class HSToNativeEndPoint {

        private static final BinaryMarshaller<Object> objectWithSourceByValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithSourceByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.SourceByValue.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignIsolateSourceCacheGen_00024HSToNativeStartPoint_release0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void release(JNI.JNIEnv jniEnv, @SuppressWarnings("unused") JNI.JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread,
                        long objectId, long handle) {
            // The method scope closes when the try block exits. Any Throwable is turned into a
            // ForeignException and raised as a pending JNI exception on the HotSpot side.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignIsolateSourceCacheGen::release", jniEnv)) {
                IsolateSourceCache receiverObject = ReferenceHandles.resolve(objectId, IsolateSourceCache.class);
                receiverObject.release(handle);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignIsolateSourceCacheGen_00024HSToNativeStartPoint_translateImpl0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long translateImpl(JNI.JNIEnv jniEnv, @SuppressWarnings("unused") JNI.JClass jniClazz, @CEntryPoint.IsolateThreadContext long isolateThread,
                        long objectId, JNI.JByteArray marshalledData) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignIsolateSourceCacheGen::translateImpl", jniEnv)) {
                IsolateSourceCache receiverObject = ReferenceHandles.resolve(objectId, IsolateSourceCache.class);
                // A 256-byte stack buffer avoids a malloc for small payloads. A 300-byte payload
                // instead gets malloc'd memory, which finally frees after comparing the pointer
                // against the stack buffer.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                final long endPointResult;
                int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, marshalledData);
                CCharPointer marshallBuffer = marshalledDataLength <= 256 ? staticMarshallBuffer : UnmanagedMemory.malloc(marshalledDataLength);
                try {
                    JNIUtil.GetByteArrayRegion(jniEnv, marshalledData, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledParametersInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    HSIsolate hsIsolate = HSIsolate.get();
                    Object source = objectWithSourceByValueMarshaller.read(hsIsolate, marshalledParametersInput);
                    endPointResult = receiverObject.translate(source);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                }
                return endPointResult;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
            // Reached only after throwUsingJNI has set a pending exception. The HotSpot caller
            // sees that exception, so this 0 is just a placeholder return.
            return 0L;
        }

    }

    /**
     * Masks off the service scope: 0 goes to release, 1 to translateImpl, and any other value
     * throws.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        final BinaryOutput output;
        switch (messageId & 0xffff) {
            case RELEASE_ID:
                output = ProcessToProcessEndPoint.release(processIsolate, binaryInput);
                break;
            case TRANSLATE_IMPL_ID:
                output = ProcessToProcessEndPoint.translateImpl(processIsolate, binaryInput);
                break;
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        return output;
    }

    private static final class ProcessToProcessStartPoint extends ForeignIsolateSourceCache {

        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignIsolateSourceCache.class) << 16;
        private static final BinaryMarshaller<Object> objectWithSourceByValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithSourceByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.SourceByValue.class);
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
            throw new UnsupportedOperationException("The definition class `ForeignIsolateSourceCache` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void release(long handle) {
            ProcessIsolate processIsolate = peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                // Twenty bytes are the 4-byte message id, the 8-byte peer handle and the 8-byte
                // cache handle, read back in that order by ProcessToProcessEndPoint.release.
                BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(20);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | RELEASE_ID);
                marshalledParametersOutput.writeLong(peer.getHandle());
                marshalledParametersOutput.writeLong(handle);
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
        long translateImpl(Object source) {
            ProcessIsolate processIsolate = peer.getIsolate();
            ProcessIsolateThread processIsolateThread = processIsolate.enter();
            try {
                // The 12 extra bytes cover the 4-byte message id and the 8-byte peer handle
                // written before the marshalled source.
                int marshalledParametersSizeEstimate = 12 + objectWithSourceByValueMarshaller.inferSize(source);
                BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                marshalledParametersOutput.writeInt(SERVICE_SCOPE | TRANSLATE_IMPL_ID);
                marshalledParametersOutput.writeLong(peer.getHandle());
                objectWithSourceByValueMarshaller.write(marshalledParametersOutput, source);
                BinaryInput marshalledResult;
                try {
                    marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                } catch (ForeignException foreignException) {
                    throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                }
                // The reply holds only the long that the end point wrote after translating.
                return marshalledResult.readLong();
            } finally {
                processIsolateThread.leave();
            }
        }

    }

    private static final class ProcessToProcessEndPoint {

        private static final BinaryMarshaller<Object> objectWithSourceByValueMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithSourceByValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.SourceByValue.class);
        }

        /**
         * Reads the receiver handle and then the entry handle. It returns null because release
         * produces no reply payload.
         */
        static BinaryOutput release(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            IsolateSourceCache receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), IsolateSourceCache.class);
            long handle = binaryInput.readLong();
            receiverObject.release(handle);
            return null;
        }

        static BinaryOutput translateImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            IsolateSourceCache receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), IsolateSourceCache.class);
            Object source = objectWithSourceByValueMarshaller.read(processIsolate, binaryInput);
            long endPointResult = receiverObject.translate(source);
            // Reuses the incoming message's buffer for the reply, which holds just the 8-byte
            // translated handle that translateImpl reads back.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(endPointResult);
            return binaryOutput;
        }

    }

}
