/*
 * Forwards calls on an OptionDescriptors object that lives in another isolate, reached either as a
 * native-image isolate over JNI or as a separate process over byte messages. Callers get a
 * ForeignOptionDescriptors from create, whose get and iterator enter the isolate, send the call,
 * decode the reply and leave again. On the far side the end points turn the handle back into the
 * real OptionDescriptors, call it and marshal the result, with iterators going back as new handles
 * that ForeignOptionDescriptorIteratorGen wraps. Errors thrown remotely come back as
 * ForeignException and are rethrown locally, while isolate death is passed to
 * IsolateDeathHandlerSupport.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.Iterator;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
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
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.word.WordFactory;

final class ForeignOptionDescriptorsGen {
    /**
     * Method ids used in the low 16 bits of a process message; dispatch switches on them, so they
     * must stay in step with both the start point and the end point.
     */
    private static final int GET_ID = 0;
    private static final int ITERATOR_ID = 1;

    static ForeignOptionDescriptors create(NativePeer peer) {
        return new HSToNativeStartPoint(peer);
    }

    static ForeignOptionDescriptors create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * Picks the bridge by runtime peer type; any other type, including null, ends in
     * IllegalArgumentException.
     */
    static ForeignOptionDescriptors create(Peer peer) {
        if (peer instanceof NativePeer) {
            return create((NativePeer) peer);
        }
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Caller-side bridge into a native isolate: each call goes through the native methods get0 and
     * iterator0, which JNI binds to the entry points in HSToNativeEndPoint.
     */
    private static final class HSToNativeStartPoint extends ForeignOptionDescriptors {
        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            optionDescriptorMarshaller = marshallerConfig.lookupMarshaller(OptionDescriptor.class);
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
            // The peer is fixed at construction, so every call to this method throws.
            throw new UnsupportedOperationException("The definition class `ForeignOptionDescriptors` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public OptionDescriptor get(java.lang.String optionName) {
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                // Entering attaches the current thread to the isolate; the finally below leaves it
                // on every path, including when the call throws.
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    // The end point returns the descriptor already marshalled into a byte array,
                    // which is decoded here against the same isolate.
                    byte[] endPointResult = get0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle(), optionName);
                    BinaryInput marshalledResultInput = BinaryInput.create(endPointResult);
                    return optionDescriptorMarshaller.read(nativeIsolate, marshalledResultInput);
                } catch (ForeignException foreignException) {
                    // The exception raised inside the isolate is rebuilt with the Throwable
                    // marshaller and rethrown here in place of the ForeignException.
                    throw foreignException.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // The handler is expected to throw; the AssertionError only fires if it returns
                // normally.
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public Iterator<OptionDescriptor> iterator() {
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    long endPointResult = iterator0(nativeIsolateThread.getIsolateThreadId(), peer.getHandle());
                    // A zero handle becomes a null iterator; any other handle is wrapped as a peer
                    // in the same isolate so that calls on the iterator are forwarded as well.
                    return endPointResult != 0L ? ForeignOptionDescriptorIteratorGen.create(Peer.create(nativeIsolate, endPointResult))
                                    : null;
                } catch (ForeignException foreignException) {
                    throw foreignException.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * JNI encodes the '$' of the nested class name as _00024, which is how these native
         * methods match the CEntryPoint names declared in HSToNativeEndPoint.
         */
        private static native byte[] get0(long isolateThreadId, long handle, String optionName);

        private static native long iterator0(long isolateThreadId, long handle);
    }

    private static final class HSToNativeEndPoint {
        /**
         * Results whose estimated size fits in 256 bytes are marshalled into a stack buffer;
         * larger ones get a buffer sized to the estimate.
         */
        private static final int STATIC_BUFFER_SIZE = 256;
        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            optionDescriptorMarshaller = marshallerConfig.lookupMarshaller(OptionDescriptor.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOptionDescriptorsGen_00024HSToNativeStartPoint_get0",
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray get(
                        JNI.JNIEnv jniEnv,
                        @SuppressWarnings("unused") JNI.JClass jniClazz,
                        @SuppressWarnings("unused") @CEntryPoint.IsolateThreadContext long isolateThread,
                        long objectId,
                        JNI.JString optionName) {
            // The scope is kept in an outer variable so that the catch block and the final return
            // can still set and read the result object.
            JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOptionDescriptorsGen::get", jniEnv);
            try (JNIMethodScope sc = scope) {
                // Turns the handle sent by the caller back into the OptionDescriptors object it
                // was created for.
                OptionDescriptors receiverObject = ReferenceHandles.resolve(objectId, OptionDescriptors.class);
                // Stack memory is valid only until this entry point returns, which is why the
                // bytes are copied into a Java array below before returning.
                CCharPointer staticMarshallBuffer = StackValue.get(STATIC_BUFFER_SIZE);
                OptionDescriptor endPointResult = receiverObject.get(JNIUtil.createString(jniEnv, optionName));
                // For example, an estimate of 300 exceeds 256 and selects a buffer of 300 bytes,
                // while an estimate of 100 uses the stack buffer.
                int marshalledResultSizeEstimate = optionDescriptorMarshaller.inferSize(endPointResult);
                try (BinaryOutput.CCharPointerBinaryOutput marshalledResultOutput = marshalledResultSizeEstimate > STATIC_BUFFER_SIZE
                                ? BinaryOutput.CCharPointerBinaryOutput.create(marshalledResultSizeEstimate)
                                : BinaryOutput.create(staticMarshallBuffer, STATIC_BUFFER_SIZE, false)) {
                    optionDescriptorMarshaller.write(marshalledResultOutput, endPointResult);
                    // The position is the number of bytes actually written, so the returned array
                    // holds exactly the marshalled data and not the whole buffer.
                    int marshalledResultPosition = marshalledResultOutput.getPosition();
                    JNI.JByteArray marshalledResult = JNIUtil.NewByteArray(jniEnv, marshalledResultPosition);
                    JNIUtil.SetByteArrayRegion(jniEnv, marshalledResult, 0, marshalledResultPosition, marshalledResultOutput.getAddress());
                    scope.setObjectResult(marshalledResult);
                }
            } catch (Throwable e) {
                // The error is raised as a pending JNI exception that the caller sees as a
                // ForeignException; the result is set to null so the return value is defined.
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOptionDescriptorsGen_00024HSToNativeStartPoint_iterator0",
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static long iterator(
                        JNI.JNIEnv jniEnv,
                        @SuppressWarnings("unused") JNI.JClass jniClazz,
                        @SuppressWarnings("unused") @CEntryPoint.IsolateThreadContext long isolateThread,
                        long objectId) {
            // Same pattern as get, but the result is a handle rather than marshalled bytes, so no
            // buffer is needed.
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOptionDescriptorsGen::iterator", jniEnv)) {
                OptionDescriptors receiverObject = ReferenceHandles.resolve(objectId, OptionDescriptors.class);
                Iterator<OptionDescriptor> endPointResult = receiverObject.iterator();
                // Registering the iterator under a handle lets the caller refer to it across the
                // isolate boundary.
                return ReferenceHandles.create(endPointResult);
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                // Zero is returned next to the pending exception; the caller rethrows that
                // exception before looking at the value.
                return 0L;
            }
        }
    }

    /**
     * Only the low 16 bits select the method, and the high half carrying the service scope is
     * ignored here; for example, a message id of (service << 16) | 1 runs iterator. Unknown ids
     * throw IllegalArgumentException.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        switch (messageId & 0xFFFF) {
            case GET_ID :
                output = ProcessToProcessEndPoint.get(processIsolate, binaryInput);
                break;
            case ITERATOR_ID :
                output = ProcessToProcessEndPoint.iterator(processIsolate, binaryInput);
                break;
            default :
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        return output;
    }

    private static final class ProcessToProcessStartPoint extends ForeignOptionDescriptors {
        /**
         * The service id is moved into the high half of the message id; a service id of 3 gives
         * 0x30000, so get sends 0x30000 and iterator sends 0x30001.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignOptionDescriptors.class) << 16;
        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            optionDescriptorMarshaller = marshallerConfig.lookupMarshaller(OptionDescriptor.class);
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
            throw new UnsupportedOperationException("The definition class `ForeignOptionDescriptors` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public OptionDescriptor get(java.lang.String optionName) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // The initial size is a fixed 17 bytes, which covers the 4-byte id and the
                    // 8-byte handle, plus one per UTF-16 char of the name; a null name adds
                    // nothing.
                    int marshalledParametersSizeEstimate = 17 + (optionName != null ? optionName.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // The message id, handle and name are written in this order; the id is
                    // consumed by dispatch, and ProcessToProcessEndPoint.get reads the handle and
                    // then the string, so the two sides must change together.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeString(optionName);
                    BinaryInput marshalledResult;
                    try {
                        // Blocks until the serving process replies; an exception thrown there
                        // arrives as a ForeignException and is rebuilt as the original.
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The reply holds only the marshalled descriptor, decoded in the context of
                    // this process isolate.
                    return optionDescriptorMarshaller.read(processIsolate, marshalledResult);
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public Iterator<OptionDescriptor> iterator() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Exactly 12 bytes: the int message id and the long handle, with no variable
                    // part.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ITERATOR_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The reply holds only the iterator's handle in the serving process; zero
                    // becomes null and anything else is wrapped as a process peer.
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0L
                                    ? ForeignOptionDescriptorIteratorGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle))
                                    : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    /**
     * Runs in the process that owns the real OptionDescriptors; dispatch calls it after the
     * message id is consumed, so each method starts reading at the handle.
     */
    private static final class ProcessToProcessEndPoint {
        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            optionDescriptorMarshaller = marshallerConfig.lookupMarshaller(OptionDescriptor.class);
        }

        static BinaryOutput get(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // The handle is read first, then the arguments, in the order the start point wrote
            // them.
            OptionDescriptors receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), OptionDescriptors.class);
            java.lang.String optionName = binaryInput.readString();
            OptionDescriptor endPointResult = receiverObject.get(optionName);
            // The reply is built in a buffer claimed from the incoming input, so all reading from
            // the request happens before this line.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            optionDescriptorMarshaller.write(binaryOutput, endPointResult);
            return binaryOutput;
        }

        static BinaryOutput iterator(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            OptionDescriptors receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), OptionDescriptors.class);
            Iterator<OptionDescriptor> endPointResult = receiverObject.iterator();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // The iterator is registered as a handle and only that handle goes back; the start
            // point turns it into a forwarding iterator.
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }
    }
}
