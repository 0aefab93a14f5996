/*
 * Gives a caller a local OptionDescriptor iterator whose hasNext and next run on an iterator
 * living in another isolate, either a native isolate reached through JNI or a separate process
 * reached by messages. create(Peer) picks the start point by peer kind, and each start point
 * enters the isolate, sends the peer handle, and leaves it again in a finally block. On the native
 * path, the hasNext0/next0 natives land in the HSToNativeEndPoint entry points, which resolve the
 * handle to an Iterator and return its result, marshalled to bytes for next. On the process path,
 * a message id plus the handle is sent; the receiving side routes it through dispatch to
 * ProcessToProcessEndPoint, which writes the reply. Exceptions raised remotely come back as
 * ForeignException and are rethrown locally, while isolate death goes to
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
import org.graalvm.word.WordFactory;

// @formatter:off
final class ForeignOptionDescriptorIteratorGen {

    /**
     * Method ids: on the process path each is ORed with SERVICE_SCOPE into the message id, and
     * dispatch matches it on the low 16 bits, so ids must be distinct and below 0x10000.
     */
    private static final int HAS_NEXT_ID = 0;
    private static final int NEXT_ID = 1;

    static ForeignOptionDescriptorIterator create(NativePeer peer) {
        return new HSToNativeStartPoint(peer);
    }

    static ForeignOptionDescriptorIterator create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * A null peer or any Peer that is neither NativePeer nor ProcessPeer fails both instanceof
     * checks and ends in IllegalArgumentException.
     */
    static ForeignOptionDescriptorIterator create(Peer peer) {
        if (peer instanceof NativePeer) {
            return create((NativePeer) peer);
        } else if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Forwards each iterator call through JNI into the native isolate that owns the iterator named
     * by peer's handle.
     */
    private static final class HSToNativeStartPoint extends ForeignOptionDescriptorIterator {

        private final NativePeer peer;

        HSToNativeStartPoint(NativePeer peer) {
            this.peer = peer;
        }

        @Override
        public NativePeer getPeer() {
            return this.peer;
        }

        /**
         * The peer field is final, so replacing the peer always throws.
         */
        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignOptionDescriptorIterator` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public boolean hasNext() {
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                // Entering attaches this thread to the isolate; the inner finally calls leave even
                // when the native call throws.
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    return hasNext0(nativeIsolateThread.getIsolateThreadId(), this.peer.getHandle());
                } catch (ForeignException foreignException) {
                    // Rebuilds the exception raised inside the isolate, using throwableMarshaller,
                    // and throws it here as if thrown locally.
                    throw foreignException.throwOriginalException(nativeIsolate, throwableMarshaller);
                } finally {
                    nativeIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // handleIsolateDeath must throw; the AssertionError after it marks the
                // fall-through path as unreachable.
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public OptionDescriptor next() {
            NativeIsolate nativeIsolate = peer.getIsolate();
            try {
                NativeIsolateThread nativeIsolateThread = nativeIsolate.enter();
                try {
                    // next0 returns the descriptor as marshalled bytes, which are wrapped and
                    // decoded in the context of nativeIsolate.
                    byte[] endPointResult = next0(nativeIsolateThread.getIsolateThreadId(), this.peer.getHandle());
                    BinaryInput marshalledResultInput = BinaryInput.create(endPointResult);
                    return optionDescriptorMarshaller.read(nativeIsolate, marshalledResultInput);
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
         * Looked up once from the shared PolyglotMarshallerConfig; the end point uses the same
         * lookup, so the bytes it writes decode here.
         */
        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            optionDescriptorMarshaller = marshallerConfig.lookupMarshaller(OptionDescriptor.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Bound by standard JNI name mangling to the C entry points in HSToNativeEndPoint, where
         * _00024 encodes the '$' of the nested class name.
         */
        private static native boolean hasNext0(
                        long isolateThreadId,
                        long objectId);

        private static native byte[] next0(
                        long isolateThreadId,
                        long objectId);
    }

    /**
     * Native-isolate side of the JNI path: each entry point receives the JNI environment and
     * class, then the isolate thread and the object handle passed by the start point.
     */
    private static final class HSToNativeEndPoint {

        /**
         * The include predicate keeps this entry point in the image only when
         * PolyglotIsolateGuestFeatureEnabled allows it.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOptionDescriptorIteratorGen_00024HSToNativeStartPoint_hasNext0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings("unused")
        static boolean hasNext(JNI.JNIEnv jniEnv,
                        JNI.JClass jniClazz,
                        @CEntryPoint.IsolateThreadContext long isolateThread,
                        long objectId) {
            try {
                // The method scope is opened for this call and closed by try-with-resources before
                // the outer catch runs.
                try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOptionDescriptorIteratorGen::hasNext", jniEnv)) {
                    @SuppressWarnings("unchecked")
                    Iterator<OptionDescriptor> receiverObject = ReferenceHandles.resolve(objectId, Iterator.class);
                    boolean endPointResult = receiverObject.hasNext();
                    return endPointResult;
                }
            } catch (Throwable e) {
                // throwUsingJNI leaves a pending exception in jniEnv, which the start point
                // receives as ForeignException, so the false returned next is not used as a
                // result.
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignOptionDescriptorIteratorGen_00024HSToNativeStartPoint_next0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings("unused")
        static JNI.JByteArray next(JNI.JNIEnv jniEnv,
                        JNI.JClass jniClazz,
                        @CEntryPoint.IsolateThreadContext long isolateThread,
                        long objectId) {
            // Declared outside the try so the catch block can still store a null result into the
            // scope before getObjectResult reads it.
            JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignOptionDescriptorIteratorGen::next", jniEnv);
            try (scope) {
                @SuppressWarnings("unchecked")
                Iterator<OptionDescriptor> receiverObject = ReferenceHandles.resolve(objectId, Iterator.class);
                // A 256-byte buffer on the native stack, reserved before calling next so small
                // results need no heap allocation.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                OptionDescriptor endPointResult = receiverObject.next();
                // The estimate picks the buffer: an estimate of 100 uses the stack buffer, while
                // 300 exceeds 256 and gets a 300-byte heap buffer.
                int marshalledResultSizeEstimate = optionDescriptorMarshaller.inferSize(endPointResult);
                // Small results are marshalled into the stack buffer, larger ones into a heap-allocated one.
                try (BinaryOutput.CCharPointerBinaryOutput marshalledResultOutput = marshalledResultSizeEstimate > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(marshalledResultSizeEstimate)
                                : BinaryOutput.create(staticMarshallBuffer, 256, false)) {
                    optionDescriptorMarshaller.write(marshalledResultOutput, endPointResult);
                    // The position is the count of bytes actually written, which can differ from
                    // the estimate, so it alone sizes the Java byte array filled from the buffer's
                    // native address.
                    int marshalledResultPosition = marshalledResultOutput.getPosition();
                    JNI.JByteArray marshalledResult = JNIUtil.NewByteArray(jniEnv, marshalledResultPosition);
                    JNIUtil.SetByteArrayRegion(jniEnv, marshalledResult, 0, marshalledResultPosition, marshalledResultOutput.getAddress());
                    scope.setObjectResult(marshalledResult);
                }
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                // On failure the result is a null array, and the pending JNI exception set just
                // above carries the error.
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) scope.getObjectResult();
        }

        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            optionDescriptorMarshaller = marshallerConfig.lookupMarshaller(OptionDescriptor.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }
    }

    /**
     * Receiving side of the process path: the lower 16 bits pick the end point method. For service
     * id 3 and NEXT_ID the id is 3 << 16 | 1 = 0x30001, and 0x30001 & 0xffff = 1 selects next.
     * Unknown methods throw with the full id.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        // The lower 16 bits hold the method id, the upper bits the service scope.
        switch (messageId & 0xffff) {
            case HAS_NEXT_ID:
                output = ProcessToProcessEndPoint.hasNext(processIsolate, binaryInput);
                break;
            case NEXT_ID:
                output = ProcessToProcessEndPoint.next(processIsolate, binaryInput);
                break;
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        return output;
    }

    /**
     * Forwards each iterator call as a message to the process that owns the iterator named by
     * peer's handle.
     */
    private static final class ProcessToProcessStartPoint extends ForeignOptionDescriptorIterator {

        /**
         * The service id is looked up once, when the class initializes, and shifted into the upper
         * 16 bits so it can be ORed with a method id.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignOptionDescriptorIterator.class) << 16;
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
            throw new UnsupportedOperationException("The definition class `ForeignOptionDescriptorIterator` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public boolean hasNext() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // 4 bytes for the int message id plus 8 bytes for the long handle, matching
                    // the two writes below.
                    int marshalledParametersSizeEstimate = 8 + 4;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | HAS_NEXT_ID);
                    marshalledParametersOutput.writeLong(this.peer.getHandle());
                    BinaryInput marshalledResult;
                    try {
                        // Blocks until the other process replies; a ForeignException carries an
                        // exception thrown there and is rebuilt and rethrown below.
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The reply holds only the boolean written by
                    // ProcessToProcessEndPoint.hasNext.
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public OptionDescriptor next() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    int marshalledParametersSizeEstimate = 8 + 4;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | NEXT_ID);
                    marshalledParametersOutput.writeLong(this.peer.getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The reply holds the descriptor written by ProcessToProcessEndPoint.next,
                    // decoded in the context of processIsolate.
                    return optionDescriptorMarshaller.read(processIsolate, marshalledResult);
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Same lookups as the native start point; the reading marshaller must match the one
         * ProcessToProcessEndPoint writes with.
         */
        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            optionDescriptorMarshaller = marshallerConfig.lookupMarshaller(OptionDescriptor.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }
    }

    /**
     * Runs in the process that owns the iterator; binaryInput is read starting at the long handle
     * the start point wrote after the message id.
     */
    private static final class ProcessToProcessEndPoint {

        static BinaryOutput hasNext(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            @SuppressWarnings("unchecked")
            Iterator<OptionDescriptor> receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Iterator.class);
            boolean endPointResult = receiverObject.hasNext();
            // The reply output is taken from the input's buffer only after the handle has been
            // read from it.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        static BinaryOutput next(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            @SuppressWarnings("unchecked")
            Iterator<OptionDescriptor> receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Iterator.class);
            OptionDescriptor endPointResult = receiverObject.next();
            // The output is claimed after next returns, so an exception from the iterator leaves
            // the input untouched and propagates out of dispatch.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            optionDescriptorMarshaller.write(binaryOutput, endPointResult);
            return binaryOutput;
        }

        /**
         * No Throwable marshaller is kept here: failures propagate as Throwable out of dispatch,
         * which declares throws Throwable.
         */
        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            optionDescriptorMarshaller = marshallerConfig.lookupMarshaller(OptionDescriptor.class);
        }
    }
}
// @formatter:on
