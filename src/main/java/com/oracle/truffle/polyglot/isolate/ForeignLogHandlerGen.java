/*
 * Forwards the two log-handler operations, flush and publish, across an isolate boundary to the
 * LogHandler object on the other side. create picks a start point by peer type. A ProcessPeer gets
 * a start point that serializes a message and sends it over the process channel. An HSPeer gets a
 * start point that calls static JNI methods on NativeToHSEndPoint. Incoming process messages
 * arrive through dispatch, which picks the matching ProcessToProcessEndPoint method from the low
 * 16 bits of the message id. On both paths LogRecord values go through the marshaller from
 * PolyglotMarshallerConfig, and failures on the far side come back as local throwables through the
 * Throwable marshaller.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;
import java.util.logging.LogRecord;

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
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.word.WordFactory;

/**
 * Generated start points and end points for native bridge communication.
 */
@SuppressWarnings("all")
final class ForeignLogHandlerGen {
    
    /**
     * Gate for native-to-HotSpot start points, checked in create(Peer) before the isolate is
     * entered.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();
    
    /**
     * Method ids fill the low 16 bits of a message id and the service scope fills the bits above,
     * so with a service id of 3 a flush message carries 0x30000 and a publish message carries
     * 0x30001.
     */
    private static final int FLUSH_IMPL_ID = 0;
    private static final int PUBLISH_IMPL_ID = 1;
    
    static ForeignLogHandler create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }
    
    static ForeignLogHandler create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }
    
    /**
     * For an HSPeer the isolate is entered only long enough to get a JNI environment for the
     * constructor, which may use it to look up JNI handles. The thread leaves in the finally block
     * even if construction throws. Any peer that is neither a ProcessPeer nor an HSPeer is
     * rejected with IllegalArgumentException.
     */
    static ForeignLogHandler create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        } else if (peer instanceof HSPeer) {
            HSPeer hSPeer = (HSPeer) peer;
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
    
    /**
     * Only the low 16 bits choose the method, so the sender's scope bits play no part here. An id
     * whose low bits are neither 0 nor 1 is reported with the full id in the exception message.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        switch (messageId & 0xffff) {
            case FLUSH_IMPL_ID:
                output = ProcessToProcessEndPoint.flushImpl(processIsolate, binaryInput);
                break;
            case PUBLISH_IMPL_ID:
                output = ProcessToProcessEndPoint.publishImpl(processIsolate, binaryInput);
                break;
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        return output;
    }
    
    /**
     * Caller side for process isolates. Each call writes the scope and method id as an int, then
     * the receiver handle as a long, then any arguments, and waits for the reply in
     * sendAndReceive.
     */
    private static final class ProcessToProcessStartPoint extends ForeignLogHandler {
        
        /**
         * Service id moved into the upper 16 bits so it can be OR-ed with a method id.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignLogHandler.class) << 16;
        private static final BinaryMarshaller<LogRecord> logRecordMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            logRecordMarshaller = marshallerConfig.lookupMarshaller(LogRecord.class);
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
            throw new UnsupportedOperationException("The definition class `ForeignLogHandler` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }
        
        @Override
        void flushImpl() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Twelve bytes hold the 4-byte message id and the 8-byte handle; flush sends
                    // nothing else.
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | FLUSH_IMPL_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }
        
        @Override
        void publishImpl(LogRecord record) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Size estimate is the 12-byte header plus the size the marshaller infers for
                    // the record.
                    int marshalledParametersSizeEstimate = 12 + logRecordMarshaller.inferSize(record);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | PUBLISH_IMPL_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // Write order must match ProcessToProcessEndPoint.publishImpl, which reads the
                    // handle before the record.
                    logRecordMarshaller.write(marshalledParametersOutput, record);
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }
        
    }
    
    /**
     * Receiving side for process isolates. Each method reads the receiver handle first and then
     * its arguments, in the order the start point wrote them.
     */
    private static final class ProcessToProcessEndPoint {
        
        private static final BinaryMarshaller<LogRecord> logRecordMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            logRecordMarshaller = marshallerConfig.lookupMarshaller(LogRecord.class);
        }
        
        static BinaryOutput flushImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // The long handle is resolved through ReferenceHandles to the LogHandler that receives
            // the call.
            AbstractPolyglotImpl.LogHandler receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.LogHandler.class);
            receiverObject.flush();
            // A null output stands for the void result of the call.
            return null;
        }
        
        static BinaryOutput publishImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.LogHandler receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.LogHandler.class);
            LogRecord record = logRecordMarshaller.read(processIsolate, binaryInput);
            receiverObject.publish(record);
            return null;
        }
    }
    
    /**
     * Start point in the native image that calls into HotSpot through JNI. Calls use the
     * environment of the current JNIMethodScope, not the one given to the constructor.
     */
    private static final class NativeToHSStartPoint extends ForeignLogHandler {
        
        private static final BinaryMarshaller<LogRecord> logRecordMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            logRecordMarshaller = marshallerConfig.lookupMarshaller(LogRecord.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }
        
        private final HSPeer peer;
        final JNIData jniMethods_;
        
        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
            this.peer = peer;
            // The first instance fills the static JNIData cache using the environment it was
            // given; later instances reuse the cached class and method handles without another
            // lookup.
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
            throw new UnsupportedOperationException("The definition class `ForeignLogHandler` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }
        
        @Override
        void flushImpl() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // The end point methods are static, so the HotSpot LogHandler held by the peer is
                // passed as the first JNI argument.
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.flushImplMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
        
        @Override
        void publishImpl(LogRecord record) {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // The record is marshalled into a 256-byte stack buffer when its inferred size
                // fits, and otherwise into unmanaged memory of exactly the inferred size. For
                // example, an estimate of 100 uses the stack buffer, while an estimate of 300
                // mallocs 300 bytes.
                final CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledParametersSizeEstimate = logRecordMarshaller.inferSize(record);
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
                int marshalledParametersPosition;
                try {
                    // After writing, exactly marshalledParametersPosition bytes are copied into a
                    // new Java byte array, because the JNI end point takes a byte[].
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        logRecordMarshaller.write(marshalledParametersOutput, record);
                        marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        // A null array from NewByteArray means the allocation in HotSpot failed,
                        // so it is reported as OutOfMemoryError.
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // The three arguments match the publishImpl JNI signature: the receiver
                    // object, this isolate's address as a long, and the marshalled bytes.
                    JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // The end point needs this address to find the NativeIsolate it uses to read
                    // the record.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.publishImplMethod, jniArgs);
                } finally {
                    // Only malloc'd memory is freed; the stack buffer is released with the frame.
                    // marshalledParameters starts as a null pointer, so the local-reference
                    // cleanup always has a defined value.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
        
        /**
         * JNI handles for NativeToHSEndPoint and its two static methods, found by name and JNI
         * signature. Each signature string must match the parameter list of the corresponding end
         * point method.
         */
        static final class JNIData {
            
            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod flushImplMethod;
            final JNICalls.JNIMethod publishImplMethod;
            static JNIData cache_;
            
            JNIData(JNI.JNIEnv jniEnv) {
                endPointClass = JNIClassCache.lookupClass(jniEnv, NativeToHSEndPoint.class);
                flushImplMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true, "flushImpl", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$LogHandler;)V");
                publishImplMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true, "publishImpl", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$LogHandler;J[B)V");
            }
        }
        
    }
    
    /**
     * HotSpot-side targets of the JNI calls. Each catches any Throwable and wraps it as a
     * ForeignException using throwableMarshaller, which the start point turns back into the
     * original exception through throwOriginalException.
     */
    private static class NativeToHSEndPoint {
        
        private static final BinaryMarshaller<LogRecord> logRecordMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            logRecordMarshaller = marshallerConfig.lookupMarshaller(LogRecord.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }
        
        @JNIEntryPoint
        static void flushImpl(AbstractPolyglotImpl.LogHandler receiverObject) {
            try {
                receiverObject.flush();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
        
        @JNIEntryPoint
        static void publishImpl(AbstractPolyglotImpl.LogHandler receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                // The caller's isolate address locates the NativeIsolate that serves as context
                // for unmarshalling the record from the byte array.
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                LogRecord record = logRecordMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.publish(record);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
