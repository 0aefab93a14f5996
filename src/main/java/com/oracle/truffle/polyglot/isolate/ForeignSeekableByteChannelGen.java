/*
 * Lets code in one isolate drive a SeekableByteChannel that lives in another isolate, by exposing
 * it as a ForeignSeekableByteChannel. There are two transports, chosen by the peer's type. The
 * process path writes a message id, the receiver handle and the arguments into a byte message.
 * dispatch routes that message to ProcessToProcessEndPoint, which resolves the handle and calls
 * the real channel. The JNI path calls static NativeToHSEndPoint methods in the host VM, which act
 * on the peer's JObject. ByteBuffer arguments are marshalled out and the callee's changes are
 * written back, and a failure on the far side is rethrown locally as its original exception.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.function.BooleanSupplier;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.ByteArrayBinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.CCharPointerBinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.HSIsolate;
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
import org.graalvm.word.WordFactory;

/**
 * Holds the shared message ids and the factory and dispatch entry points for four nested classes:
 * a process start and end point, and a JNI start and end point.
 */
final class ForeignSeekableByteChannelGen {

    /**
     * Checked on every create(Peer) call with an HSPeer; when it reports false, no JNI start point
     * is built through that factory and an IllegalArgumentException is thrown instead.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Method ids go in the low 16 bits of each process message. The start point ORs them with
     * SERVICE_SCOPE and dispatch masks them back out, so both sides share these constants and
     * renumbering one changes the wire format. They must stay distinct and below 0x10000.
     */
    private static final int CLOSE_ID = 0;
    private static final int IS_OPEN_ID = 1;
    private static final int POSITION_GET_ID = 2;
    private static final int POSITION_SET_ID = 3;
    private static final int READ_ID = 4;
    private static final int SIZE_ID = 5;
    private static final int TRUNCATE_ID = 6;
    private static final int WRITE_ID = 7;

    /**
     * Builds a new wrapper on every call, so two calls with the same peer give two distinct
     * objects that share one remote handle.
     */
    static ForeignSeekableByteChannel create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * env is used only if the JNIData cache is still empty, to look up the end point class and
     * method ids; later constructions ignore it.
     */
    static ForeignSeekableByteChannel create(HSPeer peer, JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Chooses a transport by the peer's runtime type. Any Peer that is neither a ProcessPeer nor
     * an HSPeer ends in the IllegalArgumentException at the bottom, as does an HSPeer when the
     * include check is off.
     */
    static ForeignSeekableByteChannel create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        } else if (peer instanceof HSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                // The isolate is entered only to get a JNIEnv for the constructor, and it is left
                // in finally, so a failing JNIData lookup still leaves the thread state balanced.
                HSIsolateThread isolateThread = ((HSPeer) peer).getIsolate().enter();
                try {
                    return create((HSPeer) peer, isolateThread.getJNIEnv());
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
     * Receiving side of the process transport. messageId carries both scope and method, and
     * binaryInput must already be positioned at the receiver handle. For example, service id 3
     * gives a scope of 0x30000, a read arrives as 0x30004, and masking with 0xffff leaves 4, which
     * selects read. The BinaryOutput returned is the reply, or null for close.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        // The low 16 bits carry the method id, the high bits the service scope.
        return switch (messageId & 0xffff) {
            case CLOSE_ID -> ProcessToProcessEndPoint.close(processIsolate, binaryInput);
            case IS_OPEN_ID -> ProcessToProcessEndPoint.isOpen(processIsolate, binaryInput);
            case POSITION_GET_ID -> ProcessToProcessEndPoint.positionGet(processIsolate, binaryInput);
            case POSITION_SET_ID -> ProcessToProcessEndPoint.positionSet(processIsolate, binaryInput);
            case READ_ID -> ProcessToProcessEndPoint.read(processIsolate, binaryInput);
            case SIZE_ID -> ProcessToProcessEndPoint.size(processIsolate, binaryInput);
            case TRUNCATE_ID -> ProcessToProcessEndPoint.truncate(processIsolate, binaryInput);
            case WRITE_ID -> ProcessToProcessEndPoint.write(processIsolate, binaryInput);
            // The message reports the full id, scope bits included, which shows which service sent
            // an unknown method.
            default -> throw new IllegalArgumentException("Unknown message id " + messageId);
        };
    }

    /**
     * Each channel operation here follows the same sequence. It enters the peer's isolate and
     * writes [int scope|id][long handle][arguments]. It then blocks in sendAndReceive, reads the
     * reply in the order the end point wrote it, and leaves the isolate in finally. A failure on
     * the other side arrives as a ForeignException, and a dead isolate arrives as an
     * IsolateDeathException, which is handed to the cancellation handler.
     */
    private static final class ProcessToProcessStartPoint extends ForeignSeekableByteChannel {

        /**
         * Service id moved into the upper 16 bits of the message int. For example, an id of 5
         * gives 0x50000, and a write message becomes 0x50007.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignSeekableByteChannel.class) << 16;

        /**
         * Looked up once from the same MarshallerConfig with the same ReadOnly and WriteOnly
         * qualifiers that ProcessToProcessEndPoint uses. ReadOnly serves read's dst and WriteOnly
         * serves write's src.
         */
        private static final BinaryMarshaller<ByteBuffer> byteBufferWithReadOnlyMarshaller;
        private static final BinaryMarshaller<ByteBuffer> byteBufferWithWriteOnlyMarshaller;
        /**
         * Decodes a Throwable sent back inside a ForeignException, so the caller sees the other
         * side's exception rather than a transport wrapper.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferWithReadOnlyMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class, PolyglotMarshallerConfig.ReadOnly.class);
            byteBufferWithWriteOnlyMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class, PolyglotMarshallerConfig.WriteOnly.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Fixed at construction; the handle it carries names the channel in the other process.
         */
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
            // Always throws, so a start point stays bound to the peer it was created with.
            throw new UnsupportedOperationException("The definition class `ForeignSeekableByteChannel` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * The end point returns no payload for close, so the reply from sendAndReceive is not
         * read.
         */
        @Override
        public void close() throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // 4 bytes for the id int plus 8 for the handle long; it is only the starting
                    // capacity of the output.
                    final int marshalledParametersSizeEstimate = 12;
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | CLOSE_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // Rebuilds and throws the exception that the remote close raised, such as
                        // an IOException, decoding it with throwableMarshaller.
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    // The thread must leave the isolate on every path, including marshalling
                    // errors and rethrown remote exceptions.
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // The handler is expected to throw; the AssertionError lets the catch block end
                // without a return value and signals if it ever returns normally.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The reply holds a single boolean written by ProcessToProcessEndPoint.isOpen.
         */
        @Override
        public boolean isOpen() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int marshalledParametersSizeEstimate = 12;
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | IS_OPEN_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // Reads the reply in the same order the end point wrote it; here that is just
                    // one boolean.
                    final boolean startPointResult = marshalledResult.readBoolean();
                    return startPointResult;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Same 12-byte request as close; the reply is one long, the remote channel's position.
         */
        @Override
        public long position() throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int marshalledParametersSizeEstimate = 12;
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | POSITION_GET_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    final long startPointResult = marshalledResult.readLong();
                    return startPointResult;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * 20 bytes: id int, handle long and the newPosition long.
         */
        @Override
        public SeekableByteChannel position(long newPosition) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int marshalledParametersSizeEstimate = 20;
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | POSITION_SET_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeLong(newPosition);
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The end point sends the returned channel as a reference handle, and 0 here
                    // becomes null. A non-zero handle is wrapped through create(Peer) as a new
                    // wrapper, so the result is not this object even when the remote call returns
                    // its own receiver.
                    final long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0L ? ForeignSeekableByteChannelGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The estimate adds the marshaller's inferred size for dst to the 12 fixed bytes. For
         * example, an inferred size of 100 starts the output at 112 bytes.
         */
        @Override
        public int read(ByteBuffer dst) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int marshalledParametersSizeEstimate = 12 + byteBufferWithReadOnlyMarshaller.inferSize(dst);
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | READ_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // dst goes after the handle because ProcessToProcessEndPoint.read resolves the
                    // handle first and then reads the buffer.
                    byteBufferWithReadOnlyMarshaller.write(marshalledParametersOutput, dst);
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The count comes first, then the buffer update, matching the order in
                    // ProcessToProcessEndPoint.read; swapping these reads would misparse the
                    // reply.
                    final int startPointResult = marshalledResult.readInt();
                    // Applies the end point's changes to the caller's own dst, since the remote
                    // read filled a copy built in the other process.
                    byteBufferWithReadOnlyMarshaller.readUpdate(processIsolate, marshalledResult, dst);
                    return startPointResult;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Same shape as the position query: a 12-byte request and a single long in reply.
         */
        @Override
        public long size() throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int marshalledParametersSizeEstimate = 12;
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SIZE_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    final long startPointResult = marshalledResult.readLong();
                    return startPointResult;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Mirrors position(long): a 20-byte request, and a reply handle where 0 maps to null and
         * any other value gets a new wrapper.
         */
        @Override
        public SeekableByteChannel truncate(long newSize) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int marshalledParametersSizeEstimate = 20;
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | TRUNCATE_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeLong(newSize);
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    final long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0L ? ForeignSeekableByteChannelGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Mirrors read, but with the WriteOnly marshaller for src; the reply is the byte count
         * followed by an update that is applied back to src.
         */
        @Override
        public int write(ByteBuffer src) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int marshalledParametersSizeEstimate = 12 + byteBufferWithWriteOnlyMarshaller.inferSize(src);
                    ByteArrayBinaryOutput marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | WRITE_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    byteBufferWithWriteOnlyMarshaller.write(marshalledParametersOutput, src);
                    final BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    final int startPointResult = marshalledResult.readInt();
                    // Brings src up to date with what the end point recorded after the remote
                    // write, so the caller's buffer reflects the call.
                    byteBufferWithWriteOnlyMarshaller.readUpdate(processIsolate, marshalledResult, src);
                    return startPointResult;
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
     * Runs in the process that owns the real channels. Each method resolves the leading handle
     * through ReferenceHandles, reads any further arguments in the start point's write order and
     * calls the channel. It then writes the result into a buffer claimed from the request.
     * Exceptions are not caught here; they propagate out of dispatch.
     */
    private static final class ProcessToProcessEndPoint {

        /**
         * Must resolve to the same marshallers the start point uses, or the buffer bytes would not
         * parse.
         */
        private static final BinaryMarshaller<ByteBuffer> byteBufferWithReadOnlyMarshaller;
        private static final BinaryMarshaller<ByteBuffer> byteBufferWithWriteOnlyMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferWithReadOnlyMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class, PolyglotMarshallerConfig.ReadOnly.class);
            byteBufferWithWriteOnlyMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class, PolyglotMarshallerConfig.WriteOnly.class);
        }

        /**
         * Returns null because close has no result; the start point ignores the reply.
         */
        static BinaryOutput close(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            SeekableByteChannel receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), SeekableByteChannel.class);
            receiverObject.close();
            return null;
        }

        static BinaryOutput isOpen(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            SeekableByteChannel receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), SeekableByteChannel.class);
            final boolean endPointResult = receiverObject.isOpen();
            // In every method, claimBuffer is called only after all parameters have been read from
            // binaryInput.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * Replies with the channel's current position as one long.
         */
        static BinaryOutput positionGet(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            SeekableByteChannel receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), SeekableByteChannel.class);
            final long endPointResult = receiverObject.position();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(endPointResult);
            return binaryOutput;
        }

        /**
         * The handle is read first, then newPosition, in the order
         * ProcessToProcessStartPoint.position(long) wrote them.
         */
        static BinaryOutput positionSet(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            SeekableByteChannel receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), SeekableByteChannel.class);
            final long newPosition = binaryInput.readLong();
            final SeekableByteChannel endPointResult = receiverObject.position(newPosition);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // Sends the returned channel back as a new reference handle; the start point treats a
            // 0 handle as null.
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        static BinaryOutput read(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            SeekableByteChannel receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), SeekableByteChannel.class);
            // Rebuilds dst locally from the marshalled form; processIsolate is passed so the
            // marshaller knows which isolate the data came from.
            final ByteBuffer dst = byteBufferWithReadOnlyMarshaller.read(processIsolate, binaryInput);
            final int endPointResult = receiverObject.read(dst);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeInt(endPointResult);
            // The update follows the int count, which is the order ProcessToProcessStartPoint.read
            // reads back.
            byteBufferWithReadOnlyMarshaller.writeUpdate(binaryOutput, dst);
            return binaryOutput;
        }

        /**
         * Replies with the channel's size as one long.
         */
        static BinaryOutput size(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            SeekableByteChannel receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), SeekableByteChannel.class);
            final long endPointResult = receiverObject.size();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(endPointResult);
            return binaryOutput;
        }

        /**
         * Same layout as positionSet: the handle, then newSize, and the result returned as a
         * handle.
         */
        static BinaryOutput truncate(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            SeekableByteChannel receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), SeekableByteChannel.class);
            final long newSize = binaryInput.readLong();
            final SeekableByteChannel endPointResult = receiverObject.truncate(newSize);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Mirrors read with the WriteOnly marshaller: it rebuilds src, writes it to the channel,
         * and replies with the count and then src's update.
         */
        static BinaryOutput write(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            SeekableByteChannel receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), SeekableByteChannel.class);
            final ByteBuffer src = byteBufferWithWriteOnlyMarshaller.read(processIsolate, binaryInput);
            final int endPointResult = receiverObject.write(src);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeInt(endPointResult);
            byteBufferWithWriteOnlyMarshaller.writeUpdate(binaryOutput, src);
            return binaryOutput;
        }

    }

    /**
     * Calls static NativeToHSEndPoint methods through JNI, using the JNIEnv of the current
     * JNIMethodScope. Scalar operations pass the peer's JObject and primitive arguments directly.
     * read and write instead pack the ByteBuffer into a Java byte array and unpack the returned
     * array. A ForeignException from any call is rethrown as the original exception.
     */
    private static final class NativeToHSStartPoint extends ForeignSeekableByteChannel {

        private static final BinaryMarshaller<ByteBuffer> byteBufferWithReadOnlyMarshaller;
        private static final BinaryMarshaller<ByteBuffer> byteBufferWithWriteOnlyMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferWithReadOnlyMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class, PolyglotMarshallerConfig.ReadOnly.class);
            byteBufferWithWriteOnlyMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class, PolyglotMarshallerConfig.WriteOnly.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final HSPeer peer;
        /**
         * Points at the class-wide cache, so every instance uses the same resolved class and
         * method ids.
         */
        final NativeToHSStartPoint.JNIData jniMethods_;

        /**
         * Resolves the end point class and method ids once. Each descriptor string must match a
         * static method of NativeToHSEndPoint exactly, and renaming or changing a parameter there
         * without updating it here makes the lookup or call fail. The two position overloads are
         * told apart only by their descriptors.
         */
        static final class JNIData {

            /**
             * Filled by the first constructor that finds it empty, then reused by all later
             * instances.
             */
            static JNIData cache_;

            final JClass endPointClass;
            final JNIMethod closeMethod;
            final JNIMethod isOpenMethod;
            final JNIMethod positionMethod2;
            final JNIMethod positionMethod3;
            final JNIMethod readMethod;
            final JNIMethod sizeMethod;
            final JNIMethod truncateMethod;
            final JNIMethod writeMethod;

            JNIData(JNIEnv jniEnv) {
                this.endPointClass = JNIClassCache.lookupClass(jniEnv, NativeToHSEndPoint.class);
                this.closeMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "close", "(Ljava/nio/channels/SeekableByteChannel;)V");
                this.isOpenMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "isOpen", "(Ljava/nio/channels/SeekableByteChannel;)Z");
                // The query overload: (channel) returning a long.
                this.positionMethod2 = JNIMethod.findMethod(jniEnv, endPointClass, true, "position", "(Ljava/nio/channels/SeekableByteChannel;)J");
                // The setter overload: (channel, long) returning a channel.
                this.positionMethod3 = JNIMethod.findMethod(jniEnv, endPointClass, true, "position", "(Ljava/nio/channels/SeekableByteChannel;J)Ljava/nio/channels/SeekableByteChannel;");
                // Both read and write take (channel, isolate address, byte[]) and return byte[],
                // so buffer data crosses the boundary only as byte arrays.
                this.readMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "read", "(Ljava/nio/channels/SeekableByteChannel;J[B)[B");
                this.sizeMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "size", "(Ljava/nio/channels/SeekableByteChannel;)J");
                this.truncateMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "truncate", "(Ljava/nio/channels/SeekableByteChannel;J)Ljava/nio/channels/SeekableByteChannel;");
                this.writeMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "write", "(Ljava/nio/channels/SeekableByteChannel;J[B)[B");
            }

        }

        /**
         * env is only used to build JNIData when the cache is still empty.
         */
        NativeToHSStartPoint(HSPeer peer, JNIEnv env) {
            this.peer = peer;
            NativeToHSStartPoint.JNIData localJNI = NativeToHSStartPoint.JNIData.cache_;
            if (localJNI == null) {
                localJNI = NativeToHSStartPoint.JNIData.cache_ = new NativeToHSStartPoint.JNIData(env);
            }
            this.jniMethods_ = localJNI;
        }

        @Override
        public HSPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            // Always throws; the peer is final.
            throw new UnsupportedOperationException("The definition class `ForeignSeekableByteChannel` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Passes a single argument, the peer's JObject, and expects no result.
         */
        @Override
        public void close() throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                // JNI call failures, including the ForeignException thrown by the end point,
                // surface as ForeignException and are caught below.
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.closeMethod, jniArgs);
            } catch (ForeignException foreignException) {
                // Rebuilds the host-side exception from the ForeignException, using the peer's
                // isolate and throwableMarshaller.
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Same single-argument call as close, returning the boolean directly.
         */
        @Override
        public boolean isOpen() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.isOpenMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Uses positionMethod2, the query overload, with just the peer's JObject.
         */
        @Override
        public long position() throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticLong(jniEnv, jniMethods_.endPointClass, jniMethods_.positionMethod2, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The returned JObject is a JNI local reference; a non-null one is wrapped as a new peer
         * before the finally block deletes the local reference. A null result gives null instead
         * of a wrapper.
         */
        @Override
        public SeekableByteChannel position(long newPosition) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                // Starts as null so the finally block has a defined reference to delete even when
                // the call throws before assigning it.
                JObject endPointResult = WordFactory.nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(newPosition);
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.positionMethod3, jniArgs);
                    return endPointResult.isNonNull() ? ForeignSeekableByteChannelGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Marshals dst into a native buffer: a 512-byte stack area, or unmanaged memory when the
         * estimate is larger. That buffer is copied into a new Java byte array, which is passed
         * with this isolate's address. The returned array is copied back into native memory and
         * decoded as the int count followed by dst's update.
         */
        @Override
        public int read(ByteBuffer dst) throws IOException {
            HSIsolate hsIsolate = peer.getIsolate();
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                CCharPointer staticMarshallBuffer = StackValue.get(512);
                // For example, an inferred size of 100 gives 104, which fits the stack buffer; an
                // inferred size of 1000 gives 1004, which exceeds 512 and is malloc'd.
                final int marshalledParametersSizeEstimate = 4 + byteBufferWithReadOnlyMarshaller.inferSize(dst);
                // Parameters that do not fit the stack buffer go to unmanaged memory.
                if (marshalledParametersSizeEstimate > 512) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 512;
                }
                JByteArray marshalledParameters = WordFactory.nullPointer();
                JByteArray endPointResult = WordFactory.nullPointer();
                try {
                    try (CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        byteBufferWithReadOnlyMarshaller.write(marshalledParametersOutput, dst);
                        final int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        // The array is at least the buffer size, even when fewer bytes were
                        // written. This lets NativeToHSEndPoint.read write its reply into the same
                        // array when it fits, instead of allocating a new one.
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, Math.max(marshalledParametersPosition, marshallBufferSize));
                        // NewByteArray yields null when the host VM cannot allocate, so that case
                        // is turned into an OutOfMemoryError here.
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        // Copies only the bytes actually written, marshalledParametersPosition of
                        // them; the rest of the array stays unused.
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // The raw address of the current isolate lets the end point look up this
                    // isolate with NativeIsolate.get and pass it to the marshaller.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    endPointResult = (JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.readMethod, jniArgs);
                    final int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, endPointResult);
                    // Grows the native buffer when the reply is longer than the current one. For
                    // example, a 512-byte stack buffer and a 700-byte reply give a new 700-byte
                    // malloc. Only a malloc'd buffer is freed first; the stack buffer is simply
                    // replaced.
                    if (marshallBufferSize < marshalledDataLength) {
                        if (marshallBuffer != staticMarshallBuffer) {
                            UnmanagedMemory.free(marshallBuffer);
                        }
                        marshallBuffer = UnmanagedMemory.malloc(marshalledDataLength);
                    }
                    JNIUtil.GetByteArrayRegion(jniEnv, endPointResult, 0, marshalledDataLength, marshallBuffer);
                    // The input covers exactly the reply length, so decoding cannot run into
                    // leftover bytes beyond it.
                    BinaryInput marshalledResultInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    final int result = marshalledResultInput.readInt();
                    // The update is read after the count, matching the order written by
                    // NativeToHSEndPoint.read.
                    byteBufferWithReadOnlyMarshaller.readUpdate(hsIsolate, marshalledResultInput, dst);
                    return result;
                } finally {
                    // Runs on success and on failure. It frees whichever unmanaged buffer is
                    // current, either the initial one or the one sized for the reply, and never
                    // the stack buffer.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    // Both local references are released here; they start as null pointers, so
                    // this runs even if allocation or the call failed early.
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(hsIsolate, throwableMarshaller);
            }
        }

        /**
         * Single-argument call returning the host channel's size as a long.
         */
        @Override
        public long size() throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticLong(jniEnv, jniMethods_.endPointClass, jniMethods_.sizeMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Same pattern as position(long): a non-null returned JObject is wrapped as a new peer
         * before its local reference is deleted in finally.
         */
        @Override
        public SeekableByteChannel truncate(long newSize) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = WordFactory.nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(newSize);
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.truncateMethod, jniArgs);
                    return endPointResult.isNonNull() ? ForeignSeekableByteChannelGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Same buffer handling as read, but it marshals src with the WriteOnly marshaller and
         * calls writeMethod. The reply is decoded as the written count followed by src's update.
         */
        @Override
        public int write(ByteBuffer src) throws IOException {
            HSIsolate hsIsolate = peer.getIsolate();
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                CCharPointer staticMarshallBuffer = StackValue.get(512);
                // Estimate is 4 plus the inferred size of src. Above 512 the buffer is malloc'd at
                // that exact size; otherwise the 512-byte stack buffer is used.
                final int marshalledParametersSizeEstimate = 4 + byteBufferWithWriteOnlyMarshaller.inferSize(src);
                // Parameters that do not fit the stack buffer go to unmanaged memory.
                if (marshalledParametersSizeEstimate > 512) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 512;
                }
                JByteArray marshalledParameters = WordFactory.nullPointer();
                JByteArray endPointResult = WordFactory.nullPointer();
                try {
                    try (CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        byteBufferWithWriteOnlyMarshaller.write(marshalledParametersOutput, src);
                        final int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        // Sized to at least the buffer size, as in read, so the end point can
                        // reuse the array for its reply.
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, Math.max(marshalledParametersPosition, marshallBufferSize));
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    endPointResult = (JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.writeMethod, jniArgs);
                    final int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, endPointResult);
                    // A reply longer than the current buffer gets a fresh unmanaged buffer of the
                    // reply's length; a malloc'd old buffer is freed first.
                    if (marshallBufferSize < marshalledDataLength) {
                        if (marshallBuffer != staticMarshallBuffer) {
                            UnmanagedMemory.free(marshallBuffer);
                        }
                        marshallBuffer = UnmanagedMemory.malloc(marshalledDataLength);
                    }
                    JNIUtil.GetByteArrayRegion(jniEnv, endPointResult, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledResultInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    final int result = marshalledResultInput.readInt();
                    byteBufferWithWriteOnlyMarshaller.readUpdate(hsIsolate, marshalledResultInput, src);
                    return result;
                } finally {
                    // Frees the current buffer if it is not the stack buffer, then drops both
                    // local references, whether or not the call succeeded.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(hsIsolate, throwableMarshaller);
            }
        }

    }

    /**
     * Host-side targets of the JNI calls; their names and signatures are what JNIData looks up.
     * Each method wraps any Throwable from the channel in a ForeignException built with
     * throwableMarshaller. The start point's JNI call then surfaces it and turns it back into the
     * original exception.
     */
    private static class NativeToHSEndPoint {

        /**
         * Looked up with the same qualifiers as NativeToHSStartPoint, so the buffer data in the
         * byte arrays parses the same way on both sides.
         */
        private static final BinaryMarshaller<ByteBuffer> byteBufferWithReadOnlyMarshaller;
        private static final BinaryMarshaller<ByteBuffer> byteBufferWithWriteOnlyMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            byteBufferWithReadOnlyMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class, PolyglotMarshallerConfig.ReadOnly.class);
            byteBufferWithWriteOnlyMarshaller = marshallerConfig.lookupMarshaller(ByteBuffer.class, PolyglotMarshallerConfig.WriteOnly.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @JNIEntryPoint
        static void close(SeekableByteChannel receiverObject) {
            try {
                receiverObject.close();
            } catch (Throwable e) {
                // Wrapping every Throwable, errors included, keeps any exception from crossing the
                // JNI boundary unencoded.
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isOpen(SeekableByteChannel receiverObject) {
            try {
                final boolean endPointResult = receiverObject.isOpen();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long position(SeekableByteChannel receiverObject) {
            try {
                final long endPointResult = receiverObject.position();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        /**
         * Returns the channel object itself; the start point wraps a non-null result as a new
         * peer.
         */
        @JNIEntryPoint
        static SeekableByteChannel position(SeekableByteChannel receiverObject, long newPosition) {
            try {
                final SeekableByteChannel endPointResult = receiverObject.position(newPosition);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        /**
         * Resolves the calling isolate from its address, decodes dst from marshalledData and reads
         * into it, then builds the reply as the int count plus dst's update. If that reply fits,
         * it is written over the incoming array, which is safe because dst has already been
         * decoded from it. For example, a 512-byte array with an update estimate of 200 needs 204
         * bytes and is reused, while an estimate of 600 needs 604 and gets a new array.
         */
        @JNIEntryPoint
        static byte[] read(SeekableByteChannel receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                ByteBuffer dst = byteBufferWithReadOnlyMarshaller.read(nativeIsolate, marshalledParametersInput);
                final int endPointResult = receiverObject.read(dst);
                // 4 bytes for the count plus the marshaller's estimate of the update for dst after
                // the read.
                final int marshalledResultSizeEstimate = 4 + byteBufferWithReadOnlyMarshaller.inferUpdateSize(dst);
                ByteArrayBinaryOutput marshalledResultOutput = marshalledResultSizeEstimate > marshalledData.length ? ByteArrayBinaryOutput.create(marshalledResultSizeEstimate)
                                : BinaryOutput.create(marshalledData);
                marshalledResultOutput.writeInt(endPointResult);
                byteBufferWithReadOnlyMarshaller.writeUpdate(marshalledResultOutput, dst);
                // The start point reads the count and then the update, in the same order they were
                // written here.
                return marshalledResultOutput.getArray();
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        /**
         * Returns the channel's size unchanged; failures go through the same ForeignException
         * wrapping.
         */
        @JNIEntryPoint
        static long size(SeekableByteChannel receiverObject) {
            try {
                final long endPointResult = receiverObject.size();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        /**
         * Returns the truncated channel object, which the start point wraps as a new peer when it
         * is not null.
         */
        @JNIEntryPoint
        static SeekableByteChannel truncate(SeekableByteChannel receiverObject, long newSize) {
            try {
                final SeekableByteChannel endPointResult = receiverObject.truncate(newSize);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        /**
         * Mirrors read with src and the WriteOnly marshaller. It decodes src, writes it to the
         * channel, and replies with the written count and src's update, reusing marshalledData
         * when the reply fits.
         */
        @JNIEntryPoint
        static byte[] write(SeekableByteChannel receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                ByteBuffer src = byteBufferWithWriteOnlyMarshaller.read(nativeIsolate, marshalledParametersInput);
                final int endPointResult = receiverObject.write(src);
                // Reply size is the 4-byte count plus the update estimate for src after the write.
                // When that exceeds marshalledData.length, a new array of that size is used.
                final int marshalledResultSizeEstimate = 4 + byteBufferWithWriteOnlyMarshaller.inferUpdateSize(src);
                ByteArrayBinaryOutput marshalledResultOutput = marshalledResultSizeEstimate > marshalledData.length ? ByteArrayBinaryOutput.create(marshalledResultSizeEstimate)
                                : BinaryOutput.create(marshalledData);
                marshalledResultOutput.writeInt(endPointResult);
                byteBufferWithWriteOnlyMarshaller.writeUpdate(marshalledResultOutput, src);
                return marshalledResultOutput.getArray();
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

    }

}
