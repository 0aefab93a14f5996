/*
 * Routes each ForeignPolyglotHostServices operation across an isolate boundary, either to another
 * process or from a native image isolate into HotSpot through JNI. create chooses a start point
 * from the peer's runtime type. Each start point encodes the arguments, makes the call, and either
 * decodes the result or rethrows the remote exception. On the receiving side, dispatch selects a
 * ProcessToProcessEndPoint method by message id, while JNI invokes the NativeToHSEndPoint methods
 * directly by name and descriptor. Both end points resolve the receiver, unmarshal arguments in
 * the order the start point wrote them, and invoke the matching PolyglotHostServices method, so
 * the two sides of every operation must change together.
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
import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.HSIsolate;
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
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;
import org.graalvm.word.WordFactory;

/**
 * Has no instance members: it exposes static factories and the process dispatcher, plus one start
 * point and one end point for each of the two transports.
 */
final class ForeignPolyglotHostServicesGen {
    /**
     * Consulted only by create(Peer) before it builds a NativeToHSStartPoint for a HotSpot peer;
     * when it reports false, that path throws IllegalArgumentException. create(HSPeer, JNIEnv)
     * does not check it.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();
    /**
     * Operation ids. A process start point ORs one into the low 16 bits of the message word next
     * to SERVICE_SCOPE, and dispatch switches on those bits. Each value must therefore be
     * distinct, fit in 16 bits, and match its case label in dispatch.
     */
    private static final int ATTACH_POLYGLOT_THREAD_ID = 0;
    private static final int DETACH_POLYGLOT_THREAD_ID = 1;
    private static final int GET_STACK_TRACE_ID = 2;
    private static final int IS_DEFAULT_PROCESS_HANDLER_ID = 3;
    private static final int IS_IN_CURRENT_ENGINE_HOST_CALLBACK_ID = 4;
    private static final int IS_INTERNAL_FILE_SYSTEM_ID = 5;
    private static final int NOTIFY_POLYGLOT_THREAD_START_ID = 6;
    private static final int RETRIEVE_HOST_STACK_OVERFLOW_LIMIT_ID = 7;

    /**
     * Binds a start point to a peer that lives in another process; every call goes out through
     * that peer's ProcessIsolate.
     */
    static ForeignPolyglotHostServices create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * Binds a start point to a HotSpot peer. env is used only when the shared JNIData cache is
     * still empty, to look up the end point class and its methods; otherwise it is ignored.
     */
    static ForeignPolyglotHostServices create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Chooses the transport from the peer's runtime type. Only ProcessPeer and HSPeer are
     * accepted; any other peer type, null included, reaches the final IllegalArgumentException.
     */
    static ForeignPolyglotHostServices create(Peer peer) {
        if (peer instanceof ProcessPeer processPeer) {
            return create(processPeer);
        } else if (peer instanceof HSPeer hSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                // No JNIEnv is supplied on this path, so the HotSpot isolate is entered just long
                // enough to borrow one for the constructor. The finally block leaves the isolate
                // even if the JNIData lookup throws.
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
     * Receiving side of a process call. Only the low 16 bits of messageId choose the handler; the
     * service scope above them is masked off. Example: with a scope of 0x30000, message 0x30002
     * masks to 2 and runs getStackTrace. The returned output carries the reply. It is null for the
     * void operations, whose start points ignore the reply.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        switch (messageId & 0xFFFF) {
            case ATTACH_POLYGLOT_THREAD_ID:
                output = ProcessToProcessEndPoint.attachPolyglotThread(processIsolate, binaryInput);
                break;
            case DETACH_POLYGLOT_THREAD_ID:
                output = ProcessToProcessEndPoint.detachPolyglotThread(processIsolate, binaryInput);
                break;
            case GET_STACK_TRACE_ID:
                output = ProcessToProcessEndPoint.getStackTrace(processIsolate, binaryInput);
                break;
            case IS_DEFAULT_PROCESS_HANDLER_ID:
                output = ProcessToProcessEndPoint.isDefaultProcessHandler(processIsolate, binaryInput);
                break;
            case IS_IN_CURRENT_ENGINE_HOST_CALLBACK_ID:
                output = ProcessToProcessEndPoint.isInCurrentEngineHostCallback(processIsolate, binaryInput);
                break;
            case IS_INTERNAL_FILE_SYSTEM_ID:
                output = ProcessToProcessEndPoint.isInternalFileSystem(processIsolate, binaryInput);
                break;
            case NOTIFY_POLYGLOT_THREAD_START_ID:
                output = ProcessToProcessEndPoint.notifyPolyglotThreadStart(processIsolate, binaryInput);
                break;
            case RETRIEVE_HOST_STACK_OVERFLOW_LIMIT_ID:
                output = ProcessToProcessEndPoint.retrieveHostStackOverflowLimit(processIsolate, binaryInput);
                break;
            // An unmatched id fails immediately. The message shows the unmasked id, so the scope
            // bits are visible when diagnosing a mismatch.
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        return output;
    }

    /**
     * Caller side of the process transport. Each method enters the peer's isolate, writes the int
     * message word, the peer handle and then the arguments, sends them with sendAndReceive, and
     * decodes the reply where there is one. The isolate thread is left in a finally block.
     */
    private static final class ProcessToProcessStartPoint extends ForeignPolyglotHostServices {
        /**
         * Places the service id from the factory in the upper 16 bits and leaves the lower 16 for
         * the operation id. Example: service id 3 gives 0x30000, and attachPolyglotThread then
         * sends 0x30000.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignPolyglotHostServices.class) << 16;
        /**
         * Looked up once when the class is initialized. The end point classes perform the same
         * three lookups on the same config, which keeps the encoding of receivers and throwables
         * symmetric across the boundary.
         */
        private static final BinaryMarshaller<Object> objectWithContextReceiverMarshaller;
        private static final BinaryMarshaller<Object> objectWithEngineReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithContextReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.ContextReceiver.class);
            objectWithEngineReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.EngineReceiver.class);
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
         * The peer is fixed at construction, so every attempt to replace it fails with
         * UnsupportedOperationException.
         */
        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignPolyglotHostServices` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void attachPolyglotThread(Object contextReceiver, long isolateThread, boolean enterContext, long polyglotThreadId) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Estimate used to size the output: 4 bytes for the message word, 8 for the
                    // handle, the receiver's inferred size, 8 for isolateThread, 1 for the boolean
                    // and 8 for polyglotThreadId. A receiver inferring 16 bytes gives 45.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + objectWithContextReceiverMarshaller.inferSize(contextReceiver) +
                                    Long.BYTES + Byte.BYTES +
                                    Long.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // Everything after this word must be read in this exact order by
                    // ProcessToProcessEndPoint.attachPolyglotThread: handle, receiver,
                    // isolateThread, enterContext, polyglotThreadId. Swapping any two fields would
                    // make the end point misread every field after them.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ATTACH_POLYGLOT_THREAD_ID);
                    // The handle lets the receiving process find its own PolyglotHostServices
                    // through ReferenceHandles; the object itself is never sent.
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                    marshalledParametersOutput.writeLong(isolateThread);
                    marshalledParametersOutput.writeBoolean(enterContext);
                    marshalledParametersOutput.writeLong(polyglotThreadId);
                    try {
                        // The reply is discarded, because the end point returns no payload for
                        // this void operation.
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // A ForeignException carries the remote failure, and
                        // throwOriginalException rebuilds it with throwableMarshaller. The
                        // surrounding throw ends the method for the compiler whether or not the
                        // call throws by itself.
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    // Runs on both success and failure, so the isolate thread is released on every
                    // path once enter has returned.
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void detachPolyglotThread(Object contextReceiver, boolean leaveContext) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Estimate covers the message word, the handle, the receiver's inferred size
                    // and one byte for leaveContext.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + objectWithContextReceiverMarshaller.inferSize(contextReceiver) +
                                    Byte.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // Order after the word must match the detach end point: handle, receiver,
                    // leaveContext.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | DETACH_POLYGLOT_THREAD_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                    marshalledParametersOutput.writeBoolean(leaveContext);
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
        public Throwable getStackTrace() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Only the message word and the handle are sent, 4 + 8 = 12 bytes.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_STACK_TRACE_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The reply holds a single marshalled Throwable, decoded with processIsolate
                    // as context by the same marshaller that also rebuilds failures.
                    return throwableMarshaller.read(processIsolate, marshalledResult);
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public boolean isDefaultProcessHandler(ProcessHandler processHandler) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // The message word plus two handles: 4 + 8 + 8 = 20 bytes.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Long.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | IS_DEFAULT_PROCESS_HANDLER_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // The handler is sent as its peer handle, not by value, so processHandler must
                    // be a non-null ForeignObject. Otherwise the cast or the getPeer call fails
                    // before anything is sent.
                    marshalledParametersOutput.writeLong(((ForeignObject) processHandler).getPeer().getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The end point writes one boolean into the reply, so a single readBoolean
                    // consumes it.
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public boolean isInCurrentEngineHostCallback(Object engineReceiver) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Size depends on the engine receiver, which uses its own marshaller rather
                    // than the context one.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + objectWithEngineReceiverMarshaller.inferSize(engineReceiver);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | IS_IN_CURRENT_ENGINE_HOST_CALLBACK_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // Uses the EngineReceiver-qualified marshaller. The end point reads the value
                    // back with the marshaller looked up under the same qualifier, and the two
                    // must agree.
                    objectWithEngineReceiverMarshaller.write(marshalledParametersOutput, engineReceiver);
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public boolean isInternalFileSystem(FileSystem fileSystem) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Same 20-byte layout as isDefaultProcessHandler: message word, own handle,
                    // file system handle.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + Long.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | IS_INTERNAL_FILE_SYSTEM_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // As with the process handler, fileSystem must be a non-null ForeignObject,
                    // because only its peer handle crosses the boundary.
                    marshalledParametersOutput.writeLong(((ForeignObject) fileSystem).getPeer().getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The reply is one boolean written by the isInternalFileSystem end point.
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void notifyPolyglotThreadStart(Object contextReceiver, long threadId) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // Estimate covers the message word, the handle, the receiver's inferred size
                    // and 8 bytes for threadId.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES + objectWithContextReceiverMarshaller.inferSize(contextReceiver) +
                                    Long.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | NOTIFY_POLYGLOT_THREAD_START_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                    // threadId follows the receiver, which matches the order the end point reads
                    // them.
                    marshalledParametersOutput.writeLong(threadId);
                    try {
                        // This void call has no result, so the reply is not read.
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
        public long retrieveHostStackOverflowLimit() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // No arguments besides the handle, so 12 bytes.
                    int marshalledParametersSizeEstimate = Integer.BYTES + Long.BYTES;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | RETRIEVE_HOST_STACK_OVERFLOW_LIMIT_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The end point writes a single long, which becomes the return value
                    // unchanged.
                    return marshalledResult.readLong();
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
     * Callee side of the process transport. Being private, it is reached only through dispatch.
     * Each method reads the sender's peer handle first, resolves it to the local
     * PolyglotHostServices, unmarshals the arguments in the start point's write order, and invokes
     * the method. Non-void operations then write the result into a buffer claimed from the
     * request.
     */
    private static final class ProcessToProcessEndPoint {
        private static final BinaryMarshaller<Object> objectWithContextReceiverMarshaller;
        private static final BinaryMarshaller<Object> objectWithEngineReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithContextReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.ContextReceiver.class);
            objectWithEngineReceiverMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.EngineReceiver.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        static BinaryOutput attachPolyglotThread(
                        ProcessIsolate processIsolate,
                        BinaryInput binaryInput) throws Throwable {
            // ReferenceHandles.resolve maps the first long, the sender's peer handle, back to the
            // object it names, typed as PolyglotHostServices.
            PolyglotHostServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotHostServices.class);
            // The receiver is decoded with processIsolate as context, using the same
            // ContextReceiver marshaller that the start point wrote it with.
            Object contextReceiver = objectWithContextReceiverMarshaller.read(processIsolate, binaryInput);
            long isolateThread = binaryInput.readLong();
            boolean enterContext = binaryInput.readBoolean();
            long polyglotThreadId = binaryInput.readLong();
            receiverObject.attachPolyglotThread(contextReceiver, isolateThread, enterContext, polyglotThreadId);
            // Null signals no reply payload; the start point ignores the reply of this void call.
            return null;
        }

        static BinaryOutput detachPolyglotThread(
                        ProcessIsolate processIsolate,
                        BinaryInput binaryInput) throws Throwable {
            PolyglotHostServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotHostServices.class);
            // Reads the receiver and then leaveContext, the reverse of nothing: exactly the order
            // detachPolyglotThread wrote them after the handle.
            Object contextReceiver = objectWithContextReceiverMarshaller.read(processIsolate, binaryInput);
            boolean leaveContext = binaryInput.readBoolean();
            receiverObject.detachPolyglotThread(contextReceiver, leaveContext);
            return null;
        }

        static BinaryOutput getStackTrace(
                        ProcessIsolate processIsolate,
                        BinaryInput binaryInput) throws Throwable {
            PolyglotHostServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotHostServices.class);
            Throwable endPointResult = receiverObject.getStackTrace();
            // Every read from binaryInput is finished before its buffer is claimed for the reply,
            // and the Throwable is then written into that buffer.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            throwableMarshaller.write(binaryOutput, endPointResult);
            return binaryOutput;
        }

        static BinaryOutput isDefaultProcessHandler(
                        ProcessIsolate processIsolate,
                        BinaryInput binaryInput) throws Throwable {
            PolyglotHostServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotHostServices.class);
            // The second long is the handle of a ProcessHandler known in this process, resolved
            // the same way as the receiver.
            ProcessHandler processHandler = ReferenceHandles.resolve(binaryInput.readLong(), ProcessHandler.class);
            boolean endPointResult = receiverObject.isDefaultProcessHandler(processHandler);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // The one boolean written here is all the start point reads back.
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        static BinaryOutput isInCurrentEngineHostCallback(
                        ProcessIsolate processIsolate,
                        BinaryInput binaryInput) throws Throwable {
            PolyglotHostServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotHostServices.class);
            // The engine receiver is read with the EngineReceiver marshaller, mirroring the start
            // point's write.
            Object engineReceiver = objectWithEngineReceiverMarshaller.read(processIsolate, binaryInput);
            boolean endPointResult = receiverObject.isInCurrentEngineHostCallback(engineReceiver);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        static BinaryOutput isInternalFileSystem(
                        ProcessIsolate processIsolate,
                        BinaryInput binaryInput) throws Throwable {
            PolyglotHostServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotHostServices.class);
            // The second long names a FileSystem in this process and is resolved through
            // ReferenceHandles.
            FileSystem fileSystem = ReferenceHandles.resolve(binaryInput.readLong(), FileSystem.class);
            boolean endPointResult = receiverObject.isInternalFileSystem(fileSystem);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        static BinaryOutput notifyPolyglotThreadStart(
                        ProcessIsolate processIsolate,
                        BinaryInput binaryInput) throws Throwable {
            PolyglotHostServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotHostServices.class);
            Object contextReceiver = objectWithContextReceiverMarshaller.read(processIsolate, binaryInput);
            // threadId is read after the receiver, matching the write order.
            long threadId = binaryInput.readLong();
            receiverObject.notifyPolyglotThreadStart(contextReceiver, threadId);
            // Void operation, so there is no reply payload.
            return null;
        }

        static BinaryOutput retrieveHostStackOverflowLimit(
                        ProcessIsolate processIsolate,
                        BinaryInput binaryInput) throws Throwable {
            PolyglotHostServices receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), PolyglotHostServices.class);
            long endPointResult = receiverObject.retrieveHostStackOverflowLimit();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // The long result is written into the claimed buffer and read back by the start point
            // with readLong.
            binaryOutput.writeLong(endPointResult);
            return binaryOutput;
        }
    }

    /**
     * Caller side when this code runs inside a native image isolate and the peer is a HotSpot
     * object. Primitive arguments travel as JNI call arguments. Only context and engine receivers
     * are marshalled, copied into a Java byte array and passed last. Unlike the process variant,
     * these methods take the JNIEnv from JNIMethodScope, do not enter an isolate, and do not catch
     * IsolateDeathException.
     */
    private static final class NativeToHSStartPoint extends ForeignPolyglotHostServices {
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
         * Holds the JNI class of NativeToHSEndPoint and the handle for each of its static methods,
         * looked up in the constructor and shared through cache_.
         */
        static final class JNIData {
            /**
             * Null until a NativeToHSStartPoint constructor finds it empty and stores a new
             * instance. Later constructors reuse the stored instance, and their env argument then
             * goes unused.
             */
            static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod attachPolyglotThreadMethod;
            final JNICalls.JNIMethod detachPolyglotThreadMethod;
            final JNICalls.JNIMethod getStackTraceMethod;
            final JNICalls.JNIMethod isDefaultProcessHandlerMethod;
            final JNICalls.JNIMethod isInCurrentEngineHostCallbackMethod;
            final JNICalls.JNIMethod isInternalFileSystemMethod;
            final JNICalls.JNIMethod notifyPolyglotThreadStartMethod;
            final JNICalls.JNIMethod retrieveHostStackOverflowLimitMethod;

            JNIData(JNI.JNIEnv jniEnv) {
                // JNIClassCache supplies the HotSpot class of NativeToHSEndPoint. Each method
                // below is found on it by name and JVM descriptor.
                this.endPointClass = JNIClassCache.lookupClass(jniEnv, NativeToHSEndPoint.class);
                // The descriptor reads as PolyglotHostServices, long, long, boolean, long, byte[]
                // returning void. It must match both the Java signature in NativeToHSEndPoint and
                // the six jniArgs slots the caller fills, or the lookup or the call goes wrong.
                this.attachPolyglotThreadMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true,
                                "attachPolyglotThread", "(Lcom/oracle/truffle/polyglot/isolate/PolyglotHostServices;JJZJ[B)V");
                this.detachPolyglotThreadMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true,
                                "detachPolyglotThread", "(Lcom/oracle/truffle/polyglot/isolate/PolyglotHostServices;JZ[B)V");
                // Takes only the receiver and returns the marshalled Throwable as a byte[] for the
                // caller to decode.
                this.getStackTraceMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true,
                                "getStackTrace", "(Lcom/oracle/truffle/polyglot/isolate/PolyglotHostServices;)[B");
                // This method and isInternalFileSystem take the HotSpot object directly, so their
                // descriptors name ProcessHandler and FileSystem instead of an isolate address and
                // a byte array.
                this.isDefaultProcessHandlerMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true,
                                "isDefaultProcessHandler", "(Lcom/oracle/truffle/polyglot/isolate/PolyglotHostServices;Lorg/graalvm/polyglot/io/ProcessHandler;)Z");
                // Carries the long isolate address and the marshalled engine receiver, and returns
                // a boolean directly.
                this.isInCurrentEngineHostCallbackMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true,
                                "isInCurrentEngineHostCallback", "(Lcom/oracle/truffle/polyglot/isolate/PolyglotHostServices;J[B)Z");
                this.isInternalFileSystemMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true,
                                "isInternalFileSystem", "(Lcom/oracle/truffle/polyglot/isolate/PolyglotHostServices;Lorg/graalvm/polyglot/io/FileSystem;)Z");
                this.notifyPolyglotThreadStartMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true,
                                "notifyPolyglotThreadStart", "(Lcom/oracle/truffle/polyglot/isolate/PolyglotHostServices;JJ[B)V");
                // Takes only the receiver and returns a long directly, with no marshalling on
                // either side.
                this.retrieveHostStackOverflowLimitMethod = JNICalls.JNIMethod.findMethod(jniEnv, endPointClass, true,
                                "retrieveHostStackOverflowLimit", "(Lcom/oracle/truffle/polyglot/isolate/PolyglotHostServices;)J");
            }
        }

        private final HSPeer peer;
        /**
         * JNIData taken at construction; this instance never reloads it, even if cache_ changes
         * later.
         */
        final JNIData jniMethods_;

        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
            this.peer = peer;
            // Reads the static into a local, so that the null check and the value kept in
            // jniMethods_ refer to the same instance.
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
            throw new UnsupportedOperationException("The definition class `ForeignPolyglotHostServices` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public void attachPolyglotThread(Object contextReceiver, long isolateThread, boolean enterContext, long polyglotThreadId) {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // A 256-byte stack buffer covers small receivers without heap allocation. It is
                // valid only for the duration of this call.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                int marshalledParametersSizeEstimate = objectWithContextReceiverMarshaller.inferSize(contextReceiver);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                // Estimates above 256 get a malloc'd buffer of exactly the estimate; for example,
                // 1000 allocates 1000 bytes. An estimate of 40 uses the stack buffer with its full
                // 256-byte capacity.
                if (marshalledParametersSizeEstimate > 256) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                // Starts as a null pointer so that the finally block has a defined reference to
                // release even if the array is never created.
                JNI.JByteArray marshalledParameters = WordFactory.nullPointer();
                try {
                    // getPosition after the write is the number of bytes actually produced, which
                    // can be smaller than the buffer. Only that many bytes are copied out.
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        objectWithContextReceiverMarshaller.write(marshalledParametersOutput, contextReceiver);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        // The end point receives a byte[], so a HotSpot array of exactly the
                        // written length is created and filled from native memory.
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            // JNI NewByteArray yields null when the array cannot be constructed,
                            // and that case is reported as OutOfMemoryError.
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Six slots in descriptor order: peer object, this isolate's raw address,
                    // isolateThread, enterContext, polyglotThreadId and the marshalled receiver.
                    // The end point passes the address to NativeIsolate.get to decode the
                    // receiver.
                    JNI.JValue jniArgs = StackValue.get(6, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setLong(isolateThread);
                    jniArgs.addressOf(3).setBoolean(enterContext);
                    jniArgs.addressOf(4).setLong(polyglotThreadId);
                    jniArgs.addressOf(5).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.attachPolyglotThreadMethod, jniArgs);
                } finally {
                    // Only a malloc'd buffer is freed; the stack buffer needs no release. The
                    // local reference is deleted so that repeated calls within one JNI frame do
                    // not pile up local references.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                // Exceptions thrown in HotSpot arrive as ForeignException and are rebuilt against
                // the peer's isolate with throwableMarshaller.
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void detachPolyglotThread(Object contextReceiver, boolean leaveContext) {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // Same stack-or-malloc buffer choice as attachPolyglotThread, driven by the
                // receiver's inferred size.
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
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Four slots matching the (PolyglotHostServices, long, boolean, byte[]) void
                    // descriptor: peer object, isolate address, leaveContext, marshalled receiver.
                    JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setBoolean(leaveContext);
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.detachPolyglotThreadMethod, jniArgs);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public Throwable getStackTrace() {
            // Read before the try so the catch can rebuild the exception against the same isolate
            // used to decode the result.
            HSIsolate hsIsolate = peer.getIsolate();
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // Holds the returned array so that the outer finally can delete its local
                // reference after decoding, on success or failure.
                JNI.JByteArray endPointResult = WordFactory.nullPointer();
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.getStackTraceMethod, jniArgs);
                    // The reply length picks the buffer. Replies of up to 256 bytes use the stack
                    // buffer, and longer ones get their own allocation; a 300-byte reply, for
                    // example, mallocs exactly 300.
                    int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, endPointResult);
                    CCharPointer marshallBuffer = marshalledDataLength <= 256 ? staticMarshallBuffer : UnmanagedMemory.malloc(marshalledDataLength);
                    try {
                        // Bytes are copied out of the Java array into native memory before
                        // decoding. The inner finally frees a malloc'd copy whether or not the
                        // read succeeds.
                        JNIUtil.GetByteArrayRegion(jniEnv, endPointResult, 0, marshalledDataLength, marshallBuffer);
                        BinaryInput marshalledResultInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                        return throwableMarshaller.read(hsIsolate, marshalledResultInput);
                    } finally {
                        if (marshallBuffer != staticMarshallBuffer) {
                            UnmanagedMemory.free(marshallBuffer);
                        }
                    }
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(hsIsolate, throwableMarshaller);
            }
        }

        @Override
        public boolean isDefaultProcessHandler(ProcessHandler processHandler) {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                // The handler travels as its HotSpot object. A non-null handler must be a
                // ForeignObject whose peer is an HSPeer, otherwise the casts throw. Null is passed
                // on as a null JNI reference.
                jniArgs.addressOf(1).setJObject(processHandler != null ? ((HSPeer) ((ForeignObject) processHandler).getPeer()).getJObject() : WordFactory.nullPointer());
                // Nothing is marshalled and no isolate address is sent, so the boolean comes
                // straight back from the static call.
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.isDefaultProcessHandlerMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public boolean isInCurrentEngineHostCallback(Object engineReceiver) {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // Buffer choice follows the engine receiver's inferred size, with the same
                // 256-byte threshold as the other marshalling calls.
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
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Three slots matching the (PolyglotHostServices, long, byte[]) boolean
                    // descriptor: peer object, isolate address, marshalled engine receiver.
                    JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.isInCurrentEngineHostCallbackMethod, jniArgs);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public boolean isInternalFileSystem(FileSystem fileSystem) {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                // Same rule as the process handler: a non-null fileSystem must wrap an HSPeer, and
                // null becomes a null JNI reference.
                jniArgs.addressOf(1).setJObject(fileSystem != null ? ((HSPeer) ((ForeignObject) fileSystem).getPeer()).getJObject() : WordFactory.nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.isInternalFileSystemMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void notifyPolyglotThreadStart(Object contextReceiver, long threadId) {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // Buffer choice follows the context receiver's inferred size.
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
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Four slots matching the (PolyglotHostServices, long, long, byte[]) void
                    // descriptor: peer object, isolate address, threadId, marshalled receiver.
                    JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setLong(threadId);
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.notifyPolyglotThreadStartMethod, jniArgs);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public long retrieveHostStackOverflowLimit() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                // Only the peer object is passed, and the end point's long is returned as is.
                return ForeignException.getJNICalls().callStaticLong(jniEnv, jniMethods_.endPointClass, jniMethods_.retrieveHostStackOverflowLimitMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
    }

    /**
     * Callee side in HotSpot, invoked through JNI with the handles in JNIData. When a receiver was
     * marshalled, an entry first resolves the reference isolate. It then invokes the
     * PolyglotHostServices method on the receiver object passed by JNI. Any Throwable is converted
     * into a ForeignException built with throwableMarshaller, which the start point's catch turns
     * back into the original exception.
     */
    private static class NativeToHSEndPoint {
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
         * referenceIsolateAddress is the caller's raw isolate address. NativeIsolate.get maps it
         * to the isolate that the context receiver is decoded against, so it must come from the
         * same call that produced marshalledData.
         */
        @JNIEntryPoint
        static void attachPolyglotThread(
                        PolyglotHostServices receiverObject, long referenceIsolateAddress,
                        long isolateThread, boolean enterContext, long polyglotThreadId,
                        byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                // marshalledData holds only the receiver; every other argument arrived as a direct
                // JNI argument.
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object contextReceiver = objectWithContextReceiverMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.attachPolyglotThread(contextReceiver, isolateThread, enterContext, polyglotThreadId);
                return;
            } catch (Throwable e) {
                // Catching Throwable, Errors included, means every failure crosses JNI as a
                // ForeignException, which the native caller reconstructs with the same marshaller.
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void detachPolyglotThread(
                        PolyglotHostServices receiverObject, long referenceIsolateAddress,
                        boolean leaveContext,
                        byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                // Decodes the receiver before invoking detach; if decoding fails, the method is
                // never called and the failure is wrapped like any other.
                Object contextReceiver = objectWithContextReceiverMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.detachPolyglotThread(contextReceiver, leaveContext);
                return;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static byte[] getStackTrace(
                        PolyglotHostServices receiverObject) {
            try {
                Throwable endPointResult = receiverObject.getStackTrace();
                // The output is sized from the Throwable's inferred size. The caller treats the
                // full length of the returned array as the marshalled data.
                int marshalledResultSizeEstimate = throwableMarshaller.inferSize(endPointResult);
                BinaryOutput.ByteArrayBinaryOutput marshalledResultOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledResultSizeEstimate);
                throwableMarshaller.write(marshalledResultOutput, endPointResult);
                return marshalledResultOutput.getArray();
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isDefaultProcessHandler(
                        PolyglotHostServices receiverObject,
                        ProcessHandler processHandler) {
            try {
                // The handler arrives as a HotSpot object, possibly null, and is passed through
                // unchanged.
                boolean endPointResult = receiverObject.isDefaultProcessHandler(processHandler);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isInCurrentEngineHostCallback(
                        PolyglotHostServices receiverObject, long referenceIsolateAddress,
                        byte[] marshalledData) {
            try {
                // Resolves the caller's isolate so that the engine receiver is decoded with the
                // EngineReceiver marshaller against it.
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object engineReceiver = objectWithEngineReceiverMarshaller.read(nativeIsolate, marshalledParametersInput);
                boolean endPointResult = receiverObject.isInCurrentEngineHostCallback(engineReceiver);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isInternalFileSystem(
                        PolyglotHostServices receiverObject,
                        FileSystem fileSystem) {
            try {
                // The file system arrives as a HotSpot object, possibly null, and is handed over
                // without conversion.
                boolean endPointResult = receiverObject.isInternalFileSystem(fileSystem);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void notifyPolyglotThreadStart(
                        PolyglotHostServices receiverObject, long referenceIsolateAddress,
                        long threadId,
                        byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                // Only the receiver is marshalled; threadId came as a direct JNI long.
                Object contextReceiver = objectWithContextReceiverMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.notifyPolyglotThreadStart(contextReceiver, threadId);
                return;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long retrieveHostStackOverflowLimit(
                        PolyglotHostServices receiverObject) {
            try {
                // The long goes back through JNI as is, so no result marshalling is needed.
                long endPointResult = receiverObject.retrieveHostStackOverflowLimit();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }
    }
}
