/*
 * Forwards java.lang.Process calls to an object that lives on the other side of an isolate
 * boundary, over either of two transports. Over a process isolate, a start point writes a binary
 * request (an int message id, the long handle of the remote Process, then any arguments) and sends
 * it through an entered ProcessIsolateThread. On the far side, dispatch routes on the id to
 * ProcessToProcessEndPoint, which resolves the handle, calls the Process and writes the reply.
 * From native code into HotSpot, a start point makes JNI static calls to NativeToHSEndPoint, using
 * method ids cached once in JNIData. On both paths a remote Process or stream comes back as a
 * handle or JNI object and is wrapped by a create factory, and a failure comes back as a
 * ForeignException that is rethrown locally.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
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
import org.graalvm.word.WordFactory;

/**
 * Holds the shared message ids, the factories that pick a start point for a peer, and the
 * process-side dispatcher, plus the four nested start point and end point classes.
 */
final class ForeignProcessGen {

    /**
     * Consulted only by create(Peer); when it reports false, an HSPeer handed to that method is
     * rejected instead of being wrapped.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Method ids shared by both process-side classes: each start point ORs its id into
     * SERVICE_SCOPE and dispatch switches on it, so a value changed on one side alone sends
     * requests to the wrong end point method. All twelve fit in the low 16 bits that dispatch
     * keeps.
     */
    private static final int DESTROY_ID = 0;
    private static final int DESTROY_FORCIBLY_ID = 1;
    private static final int EXIT_VALUE_ID = 2;
    private static final int GET_ERROR_STREAM_ID = 3;
    private static final int GET_INPUT_STREAM_ID = 4;
    private static final int GET_OUTPUT_STREAM_ID = 5;
    private static final int IS_ALIVE_ID = 6;
    private static final int PID_ID = 7;
    private static final int SUPPORTS_NORMAL_TERMINATION_ID = 8;
    private static final int TO_HANDLE_ID = 9;
    private static final int WAIT_FOR$1_ID = 10;
    private static final int WAIT_FOR$2_ID = 11;

    /**
     * Wraps a process-isolate peer; each call made on the result is sent as a message through that
     * peer's ProcessIsolate.
     */
    static ForeignProcess create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * Wraps a HotSpot peer; env is used only when the JNIData cache is still empty, to look up the
     * end point class and its methods.
     */
    static ForeignProcess create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Picks the start point from the peer's runtime type. A null peer matches neither instanceof
     * test and ends in the final IllegalArgumentException.
     */
    @SuppressWarnings("unused")
    static ForeignProcess create(Peer peer) {
        if (peer instanceof ProcessPeer processPeer) {
            return create(processPeer);
        }
        if (peer instanceof HSPeer hSPeer) {
            // This check exists only here; create(HSPeer, JNIEnv) builds a native-to-HotSpot start
            // point without consulting the feature supplier.
            if (!INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, " + //
                        "native to hotspot start points are disabled by the factory include attribute.", hSPeer));
            }
            // A JNIEnv is needed to fill the JNIData cache, so the HotSpot isolate is entered just
            // long enough to build the wrapper, and it is left in finally even if the lookup
            // throws.
            HSIsolateThread isolateThread = hSPeer.getIsolate().enter();
            try {
                JNI.JNIEnv env = isolateThread.getJNIEnv();
                return create(hSPeer, env);
            } finally {
                isolateThread.leave();
            }
        }
        // Reached for any peer that is neither a ProcessPeer nor an HSPeer.
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Receiving side of the process path. binaryInput is positioned after the message id, so each
     * end point reads the receiver handle first. The result is the reply body, or null for
     * destroy, which returns nothing.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        // Only the low 16 bits name the method; the high bits carry the service scope. For
        // example, if the service id were 3, a timed waitFor request would carry (3 << 16) | 11 =
        // 0x3000B, and 0x3000B & 0xffff = 11 selects waitFor$2.
        BinaryOutput output = switch (messageId & 0xffff) {
            case DESTROY_ID -> ProcessToProcessEndPoint.destroy(processIsolate, binaryInput);
            case DESTROY_FORCIBLY_ID -> ProcessToProcessEndPoint.destroyForcibly(processIsolate, binaryInput);
            case EXIT_VALUE_ID -> ProcessToProcessEndPoint.exitValue(processIsolate, binaryInput);
            case GET_ERROR_STREAM_ID -> ProcessToProcessEndPoint.getErrorStream(processIsolate, binaryInput);
            case GET_INPUT_STREAM_ID -> ProcessToProcessEndPoint.getInputStream(processIsolate, binaryInput);
            case GET_OUTPUT_STREAM_ID -> ProcessToProcessEndPoint.getOutputStream(processIsolate, binaryInput);
            case IS_ALIVE_ID -> ProcessToProcessEndPoint.isAlive(processIsolate, binaryInput);
            case PID_ID -> ProcessToProcessEndPoint.pid(processIsolate, binaryInput);
            case SUPPORTS_NORMAL_TERMINATION_ID -> ProcessToProcessEndPoint.supportsNormalTermination(processIsolate, binaryInput);
            case TO_HANDLE_ID -> ProcessToProcessEndPoint.toHandle(processIsolate, binaryInput);
            case WAIT_FOR$1_ID -> ProcessToProcessEndPoint.waitFor$1(processIsolate, binaryInput);
            case WAIT_FOR$2_ID -> ProcessToProcessEndPoint.waitFor$2(processIsolate, binaryInput);
            // The unmasked id is reported, so both the scope and the method part of a bad id show
            // in the message.
            default -> throw new IllegalArgumentException("Unknown message id " + messageId);
        };
        return output;
    }

    /**
     * Process-side proxy. Each method follows the same pattern: enter the isolate, write the id
     * and receiver handle, call sendAndReceive, decode the reply, and leave the isolate in
     * finally.
     */
    private static final class ProcessToProcessStartPoint extends ForeignProcess {

        /**
         * Service id placed in the upper 16 bits of every message id, so dispatch can split a
         * message id back into service and method by masking.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignProcess.class) << 16;
        /**
         * Looked up once per class from the shared marshaller configuration. toHandle uses the
         * ProcessHandle marshaller to read its reply, the timed waitFor uses the TimeUnit
         * marshaller to write its unit, and every method uses the Throwable marshaller to rethrow
         * remote failures.
         */
        private static final BinaryMarshaller<ProcessHandle> processHandleMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<TimeUnit> timeUnitMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            processHandleMarshaller = marshallerConfig.lookupMarshaller(ProcessHandle.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            timeUnitMarshaller = marshallerConfig.lookupMarshaller(TimeUnit.class);
        }

        /**
         * Fixed for the proxy's lifetime; setPeer refuses to replace it.
         */
        private final ProcessPeer peer;

        ProcessToProcessStartPoint(ProcessPeer peer) {
            this.peer = peer;
        }

        public ProcessPeer getPeer() {
            return peer;
        }

        /**
         * The peer is final, so replacing it is always rejected.
         */
        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignProcess` does not support mutable peer." +
                    " To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Sends a request with no arguments and reads no reply body; the call is made only for its
         * effect on the remote Process and for any exception it carries back.
         */
        public void destroy() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // 4 bytes for the int message id plus 8 bytes for the long receiver handle.
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    // Combines the scope in the high bits with the method id in the low bits.
                    int messageId = SERVICE_SCOPE | DESTROY_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        // Blocks until the far side replies. A failure there arrives as a
                        // ForeignException instead of a reply.
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // The original exception is decoded with throwableMarshaller and thrown
                        // here; the throw keyword only marks the branch as ending.
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    return;
                } finally {
                    // Leaving in finally keeps the enter/leave calls paired when the send or the
                    // decoding throws.
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // Dispatches on the death of the remote isolate. Control continues past this catch
                // only if the handler returns instead of throwing, and then the AssertionError
                // below is thrown.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * The reply is a single long handle for the Process returned remotely.
         */
        public Process destroyForcibly() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | DESTROY_FORCIBLY_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // A zero handle is read as a null result.
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    // The handle is wrapped through create(Peer), which picks the start point from
                    // the runtime type of the new peer.
                    return startPointResultForeignObjectHandle != 0 ? ForeignProcessGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * The reply body is one int, the remote exit value; any exception thrown by the remote
         * exitValue is rethrown here.
         */
        public int exitValue() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | EXIT_VALUE_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // Decodes the body written by the end point's writeInt.
                    return marshalledResult.readInt();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * The remote stream stays in the other isolate; only its handle crosses, and it is wrapped
         * as an InputStream proxy.
         */
        public InputStream getErrorStream() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | GET_ERROR_STREAM_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    // Zero maps to null; any other handle becomes a new peer in the same process
                    // isolate.
                    return startPointResultForeignObjectHandle != 0 ? ForeignInputStreamGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * Same reply shape as getErrorStream: one long handle of a remote InputStream.
         */
        public InputStream getInputStream() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | GET_INPUT_STREAM_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? ForeignInputStreamGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * The reply is the handle of the remote OutputStream, wrapped by the output stream
         * factory.
         */
        public OutputStream getOutputStream() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | GET_OUTPUT_STREAM_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? ForeignOutputStreamGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * The reply body is one boolean.
         */
        public boolean isAlive() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | IS_ALIVE_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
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
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * Returns the pid as reported by the remote Process, read from an 8-byte reply.
         */
        public long pid() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | PID_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    return marshalledResult.readLong();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * The reply body is one boolean read with readBoolean.
         */
        public boolean supportsNormalTermination() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | SUPPORTS_NORMAL_TERMINATION_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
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
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * Unlike the other getters, the ProcessHandle is returned by value: it is written with the
         * marshaller on the far side and read back here, with no handle.
         */
        public ProcessHandle toHandle() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | TO_HANDLE_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // Reads with the same marshaller type that the end point used to write, so
                    // both sides must look up the same ProcessHandle marshaller.
                    return processHandleMarshaller.read(processIsolate, marshalledResult);
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * Blocks until the remote waitFor returns; an InterruptedException thrown remotely reaches
         * the caller through throwOriginalException.
         */
        public int waitFor() throws InterruptedException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    final int expectedMarshalledParametersSize = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | WAIT_FOR$1_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult = null;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    return marshalledResult.readInt();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
            }
            throw new AssertionError("Should not reach here.");
        }

        /**
         * The only process-side call with arguments: the timeout is written as a raw long and the
         * unit through its marshaller.
         */
        public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // 4-byte id + 8-byte handle + 8-byte timeout = 20, plus the size the
                    // marshaller predicts for the unit.
                    final int expectedMarshalledParametersSize = 20 + timeUnitMarshaller.inferSize(unit);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(expectedMarshalledParametersSize);
                    int messageId = SERVICE_SCOPE | WAIT_FOR$2_ID;
                    marshalledParametersOutput.writeInt(messageId);
                    // The order handle, timeout, unit must match the order of the reads in
                    // waitFor$2.
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeLong(timeout);
                    timeUnitMarshaller.write(marshalledParametersOutput, unit);
                    BinaryInput marshalledResult = null;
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
            }
            throw new AssertionError("Should not reach here.");
        }
    }

    /**
     * Runs in the isolate that owns the real Process objects. Each method reads the receiver
     * handle, calls the matching Process method, and writes the result in the shape its start
     * point expects.
     */
    private static final class ProcessToProcessEndPoint {

        private static final BinaryMarshaller<ProcessHandle> processHandleMarshaller;
        private static final BinaryMarshaller<TimeUnit> timeUnitMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            processHandleMarshaller = marshallerConfig.lookupMarshaller(ProcessHandle.class);
            timeUnitMarshaller = marshallerConfig.lookupMarshaller(TimeUnit.class);
        }

        /**
         * Returns null because the caller reads no reply body.
         */
        static BinaryOutput destroy(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // Turns the handle written by the start point back into the local Process; the first
            // long in every request is this handle.
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            receiverObject.destroy();
            return null;
        }

        /**
         * The returned Process crosses back as a new handle, so the caller receives a proxy, not a
         * copy.
         */
        static BinaryOutput destroyForcibly(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            Process endPointResult = receiverObject.destroyForcibly();
            // All arguments are read before the reply buffer is claimed from the request input, so
            // nothing is read from binaryInput after this point.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // The start side reads a zero handle as null.
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * The reply is one int holding the exit value; an exception thrown by exitValue propagates
         * out of dispatch to the caller.
         */
        static BinaryOutput exitValue(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            int endPointResult = receiverObject.exitValue();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeInt(endPointResult);
            return binaryOutput;
        }

        /**
         * Exposes the local error stream by handle; the start point wraps it in an InputStream
         * proxy.
         */
        static BinaryOutput getErrorStream(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            InputStream endPointResult = receiverObject.getErrorStream();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Same as getErrorStream, but for the process's standard output, seen from here as an
         * InputStream.
         */
        static BinaryOutput getInputStream(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            InputStream endPointResult = receiverObject.getInputStream();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Exposes the process's standard input, an OutputStream, as a handle.
         */
        static BinaryOutput getOutputStream(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            OutputStream endPointResult = receiverObject.getOutputStream();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * The reply is one boolean, read by isAlive on the start side.
         */
        static BinaryOutput isAlive(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            boolean endPointResult = receiverObject.isAlive();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * The reply is the 8-byte pid.
         */
        static BinaryOutput pid(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            long endPointResult = receiverObject.pid();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(endPointResult);
            return binaryOutput;
        }

        /**
         * The reply is one boolean, read by supportsNormalTermination on the start side.
         */
        static BinaryOutput supportsNormalTermination(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            boolean endPointResult = receiverObject.supportsNormalTermination();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * The only reply written with a marshaller rather than a primitive or a handle; the start
         * point reads it back with the same marshaller.
         */
        static BinaryOutput toHandle(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            ProcessHandle endPointResult = receiverObject.toHandle();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            processHandleMarshaller.write(binaryOutput, endPointResult);
            return binaryOutput;
        }

        /**
         * The reply is the int returned once the local waitFor returns.
         */
        static BinaryOutput waitFor$1(@SuppressWarnings("unused") ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            int endPointResult = receiverObject.waitFor();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeInt(endPointResult);
            return binaryOutput;
        }

        /**
         * Reads in the order the start point wrote: handle, timeout, then the marshalled unit.
         */
        static BinaryOutput waitFor$2(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Process receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Process.class);
            long timeout = binaryInput.readLong();
            // Decoding the unit may depend on the calling isolate, so processIsolate is passed to
            // the marshaller.
            TimeUnit unit = timeUnitMarshaller.read(processIsolate, binaryInput);
            boolean endPointResult = receiverObject.waitFor(timeout, unit);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }
    }

    /**
     * Native-side proxy for a Process object held in HotSpot. Each call passes the peer's JNI
     * object as the first argument of a static JNI call into NativeToHSEndPoint.
     */
    private static final class NativeToHSStartPoint extends ForeignProcess {

        private static final BinaryMarshaller<ProcessHandle> processHandleMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<TimeUnit> timeUnitMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            processHandleMarshaller = marshallerConfig.lookupMarshaller(ProcessHandle.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            timeUnitMarshaller = marshallerConfig.lookupMarshaller(TimeUnit.class);
        }

        private final HSPeer peer;
        /**
         * Shared JNI class and method ids, taken from JNIData.cache_ at construction.
         */
        final JNIData jniMethods_;

        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
            this.peer = peer;
            // Reads the cache once into a local so the null check and the assignment use the same
            // value. If several instances are built before the cache is set, each may build a
            // JNIData, and each keeps the one it built.
            JNIData localJNI = JNIData.cache_;
            if (localJNI == null) {
                localJNI = JNIData.cache_ = new JNIData(env);
            }
            this.jniMethods_ = localJNI;
        }

        public HSPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignProcess` does not support mutable peer." +
                    " To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * A void JNI call. There is no result to decode; only a ForeignException is handled.
         */
        public void destroy() {
            try {
                // The JNIEnv of the current JNI method scope; the calls below need the caller to
                // be inside such a scope.
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // Stack-allocated argument array with one slot for the receiver; it is valid only
                // until this method returns.
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                // Goes through the JNICalls from ForeignException, so a Java exception raised in
                // HotSpot surfaces here as a ForeignException.
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.destroyMethod, jniArgs);
            } catch (ForeignException foreignException) {
                // Rethrows the HotSpot exception locally, decoded with throwableMarshaller against
                // the peer's isolate.
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Returns a new proxy around the Process returned by HotSpot, or null when the JNI result
         * is null.
         */
        public Process destroyForcibly() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // Starts as the null pointer so the finally can delete it even if the call throws
                // before assigning it.
                JNI.JObject endPointResult = WordFactory.nullPointer();
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.destroyForciblyMethod, jniArgs);
                    // The wrapper is built from the local reference while it is still valid; it is
                    // deleted right after, in finally.
                    return endPointResult.isNonNull() ? ForeignProcessGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    // Frees the JNI local reference on both the return path and the exception
                    // path, so repeated calls do not accumulate references in the current frame.
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Primitive int result, so no local reference is created and no cleanup is needed.
         */
        public int exitValue() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                return ForeignException.getJNICalls().callStaticInt(jniEnv, jniMethods_.endPointClass, jniMethods_.exitValueMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * A null result from HotSpot maps to null; otherwise the stream is wrapped as a
         * native-to-HotSpot InputStream proxy.
         */
        public InputStream getErrorStream() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JObject endPointResult = WordFactory.nullPointer();
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.getErrorStreamMethod, jniArgs);
                    return endPointResult.isNonNull() ? ForeignInputStreamGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Same as getErrorStream, but for the process's standard output stream.
         */
        public InputStream getInputStream() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JObject endPointResult = WordFactory.nullPointer();
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.getInputStreamMethod, jniArgs);
                    return endPointResult.isNonNull() ? ForeignInputStreamGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Wraps the returned OutputStream with the output stream factory; the same local reference
         * cleanup applies.
         */
        public OutputStream getOutputStream() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JObject endPointResult = WordFactory.nullPointer();
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.getOutputStreamMethod, jniArgs);
                    return endPointResult.isNonNull() ? ForeignOutputStreamGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Primitive boolean result taken directly from the JNI call.
         */
        public boolean isAlive() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.isAliveMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The pid is returned as a jlong, with no marshalling.
         */
        public long pid() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                return ForeignException.getJNICalls().callStaticLong(jniEnv, jniMethods_.endPointClass, jniMethods_.pidMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Primitive boolean result, so no reference cleanup.
         */
        public boolean supportsNormalTermination() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                return ForeignException.getJNICalls()
                                .callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.supportsNormalTerminationMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The end point marshals the ProcessHandle into a byte[]; this method copies those bytes
         * into native memory and reads them with the marshaller.
         */
        public ProcessHandle toHandle() {
            HSIsolate hsIsolate = getPeer().getIsolate();
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // Replies up to 256 bytes are decoded from the stack; only larger ones need a heap
                // allocation.
                final int staticMarshallBufferSize = 256;
                CCharPointer staticMarshallBuffer = StackValue.get(staticMarshallBufferSize);
                JNI.JByteArray endPointResult = WordFactory.nullPointer();
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                    // The cast reflects the end point's byte[] return type, declared by the "[B"
                    // in toHandle's descriptor.
                    endPointResult = (JNI.JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.toHandleMethod, jniArgs);
                    int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, endPointResult);
                    CCharPointer marshallBuffer;
                    // For example, a 100-byte reply uses the 256-byte stack buffer, while a
                    // 300-byte reply gets a 300-byte malloc that is freed below.
                    if (marshalledDataLength <= staticMarshallBufferSize) {
                        marshallBuffer = staticMarshallBuffer;
                    } else {
                        marshallBuffer = UnmanagedMemory.malloc(marshalledDataLength);
                    }
                    try {
                        // Copies the whole Java array into the native buffer before decoding, so
                        // the marshaller reads plain native memory.
                        JNIUtil.GetByteArrayRegion(jniEnv, endPointResult, /* start */ 0, marshalledDataLength, marshallBuffer);
                        BinaryInput marshalledResultInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                        return processHandleMarshaller.read(hsIsolate, marshalledResultInput);
                    } finally {
                        // Only memory from malloc is freed; the stack buffer is released when the
                        // method returns.
                        if (marshallBuffer != staticMarshallBuffer) {
                            UnmanagedMemory.free(marshallBuffer);
                        }
                    }
                } finally {
                    // Runs after the inner finally, so the byte array's local reference is
                    // released even when decoding fails.
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(hsIsolate, throwableMarshaller);
            }
        }

        /**
         * The no-timeout wait; it maps to the one-parameter end point through waitForMethod2.
         */
        public int waitFor() throws InterruptedException {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                return ForeignException.getJNICalls().callStaticInt(jniEnv, jniMethods_.endPointClass, jniMethods_.waitForMethod2, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Passes the timeout as a jlong and the unit as a marshalled byte[], together with the
         * current isolate address, which the end point uses to decode the unit.
         */
        public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                final int staticMarshallBufferSize = 256;
                CCharPointer staticMarshallBuffer = StackValue.get(staticMarshallBufferSize);
                // Only the unit is marshalled, so the buffer needs just its predicted size; the
                // timeout travels as a separate JNI argument.
                int marshalledParametersSizeEstimate = timeUnitMarshaller.inferSize(unit);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                // Uses the 256-byte stack buffer unless the prediction exceeds it. In that case
                // exactly the predicted size is allocated and freed in the outer finally.
                if (marshalledParametersSizeEstimate > staticMarshallBufferSize) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = staticMarshallBufferSize;
                }

                JNI.JByteArray marshalledParameters = WordFactory.nullPointer();
                try {
                    // The try-with-resources closes the output before the JNI call, once its bytes
                    // have been copied into the Java array.
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        timeUnitMarshaller.write(marshalledParametersOutput, unit);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        // The Java array is sized to the bytes actually written (the position),
                        // not to the buffer size.
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        // A null array means HotSpot could not allocate it; this is turned into an
                        // OutOfMemoryError before any call is made.
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, /* start */ 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Four slots matching the end point's (Process, long, long, byte[])
                    // parameters, in the same order.
                    JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getPeer().getJObject());
                    // The raw address of the current isolate; the end point passes it to
                    // NativeIsolate.get to get the isolate for decoding the unit.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setLong(timeout);
                    // The marshalled unit, read on the HotSpot side with BinaryInput.create.
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.waitForMethod3, jniArgs);
                } finally {
                    // Frees the heap buffer only when one was allocated; this runs whether the
                    // call returns or throws.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    // Deleted even when NewByteArray returned null; in that case the variable
                    // still holds the null pointer.
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(getPeer().getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Class and static method ids of NativeToHSEndPoint, resolved once with a JNIEnv and then
         * reused by every native-to-HotSpot proxy.
         */
        static final class JNIData {

            /**
             * Every method id below is resolved against this class, so the end point's static
             * methods must keep the names and signatures given in the descriptors.
             */
            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod destroyMethod;
            final JNICalls.JNIMethod destroyForciblyMethod;
            final JNICalls.JNIMethod exitValueMethod;
            final JNICalls.JNIMethod getErrorStreamMethod;
            final JNICalls.JNIMethod getInputStreamMethod;
            final JNICalls.JNIMethod getOutputStreamMethod;
            final JNICalls.JNIMethod isAliveMethod;
            final JNICalls.JNIMethod pidMethod;
            final JNICalls.JNIMethod supportsNormalTerminationMethod;
            final JNICalls.JNIMethod toHandleMethod;
            final JNICalls.JNIMethod waitForMethod2;
            final JNICalls.JNIMethod waitForMethod3;

            /**
             * Filled by the first NativeToHSStartPoint constructor that finds it null; later
             * constructions reuse it.
             */
            static JNIData cache_;

            JNIData(JNI.JNIEnv env) {
                // Resolved through JNIClassCache rather than by a name lookup in the constructor
                // itself.
                this.endPointClass = JNIClassCache.lookupClass(env, NativeToHSEndPoint.class);
                // Descriptors use JNI syntax: "(Ljava/lang/Process;)V" takes a Process and returns
                // void. A change to an end point method's parameters or return type needs the
                // matching change here, or the lookup finds nothing.
                this.destroyMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "destroy", "(Ljava/lang/Process;)V");
                this.destroyForciblyMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "destroyForcibly", "(Ljava/lang/Process;)Ljava/lang/Process;");
                this.exitValueMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "exitValue", "(Ljava/lang/Process;)I");
                this.getErrorStreamMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "getErrorStream", "(Ljava/lang/Process;)Ljava/io/InputStream;");
                this.getInputStreamMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "getInputStream", "(Ljava/lang/Process;)Ljava/io/InputStream;");
                this.getOutputStreamMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "getOutputStream", "(Ljava/lang/Process;)Ljava/io/OutputStream;");
                this.isAliveMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "isAlive", "(Ljava/lang/Process;)Z");
                this.pidMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "pid", "(Ljava/lang/Process;)J");
                this.supportsNormalTerminationMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "supportsNormalTermination", "(Ljava/lang/Process;)Z");
                // "[B" marks the byte[] return that carries the marshalled ProcessHandle.
                this.toHandleMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "toHandle", "(Ljava/lang/Process;)[B");
                // Binds the one-parameter waitFor, which returns an int ("I").
                this.waitForMethod2 = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "waitFor", "(Ljava/lang/Process;)I");
                // Binds the four-parameter overload: Process, two jlongs (isolate address and
                // timeout), and the byte[] holding the unit; it returns a boolean ("Z").
                this.waitForMethod3 = JNICalls.JNIMethod.findMethod(env, this.endPointClass, /* isStatic */ true, "waitFor", "(Ljava/lang/Process;JJ[B)Z");
            }
        }
    }

    /**
     * HotSpot side of the native path. Each static method is called through JNI with a Process
     * argument, forwards to it, and converts any Throwable into a ForeignException for the native
     * caller.
     */
    private static class NativeToHSEndPoint {

        private static final BinaryMarshaller<ProcessHandle> processHandleMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<TimeUnit> timeUnitMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            processHandleMarshaller = marshallerConfig.lookupMarshaller(ProcessHandle.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            timeUnitMarshaller = marshallerConfig.lookupMarshaller(TimeUnit.class);
        }

        /**
         * Marked as a JNI entry point; JNIData finds it by the name "destroy" and the descriptor
         * "(Ljava/lang/Process;)V".
         */
        @JNIEntryPoint
        static void destroy(Process receiverObject) {
            try {
                receiverObject.destroy();
            } catch (Throwable t) {
                // Catching Throwable means every failure, including errors, reaches the native
                // caller as a ForeignException encoded with throwableMarshaller.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Returns the Process object itself; the native caller receives it as a local reference
         * and wraps it.
         */
        @JNIEntryPoint
        static Process destroyForcibly(Process receiverObject) {
            try {
                Process endPointResult = receiverObject.destroyForcibly();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int exitValue(Process receiverObject) {
            try {
                int endPointResult = receiverObject.exitValue();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static InputStream getErrorStream(Process receiverObject) {
            try {
                InputStream endPointResult = receiverObject.getErrorStream();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static InputStream getInputStream(Process receiverObject) {
            try {
                InputStream endPointResult = receiverObject.getInputStream();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static OutputStream getOutputStream(Process receiverObject) {
            try {
                OutputStream endPointResult = receiverObject.getOutputStream();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isAlive(Process receiverObject) {
            try {
                boolean endPointResult = receiverObject.isAlive();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long pid(Process receiverObject) {
            try {
                long endPointResult = receiverObject.pid();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean supportsNormalTermination(Process receiverObject) {
            try {
                boolean endPointResult = receiverObject.supportsNormalTermination();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Returns a marshalled byte[] instead of an object, matching the "[B" descriptor; the
         * native caller decodes it.
         */
        @JNIEntryPoint
        static byte[] toHandle(Process receiverObject) {
            try {
                ProcessHandle endPointResult = receiverObject.toHandle();
                // The array is pre-sized from the marshaller's estimate of the encoded size of
                // this handle.
                int marshalledResultSizeEstimate = processHandleMarshaller.inferSize(endPointResult);
                BinaryOutput.ByteArrayBinaryOutput marshalledResultOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledResultSizeEstimate);
                processHandleMarshaller.write(marshalledResultOutput, endPointResult);
                // Returns the bytes held by the output after the write.
                return marshalledResultOutput.getArray();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Matches the "(Ljava/lang/Process;)I" descriptor bound to waitForMethod2.
         */
        @JNIEntryPoint
        static int waitFor(Process receiverObject) {
            try {
                int endPointResult = receiverObject.waitFor();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Receives the four arguments packed by the native timed waitFor: the receiver, the
         * caller's isolate address, the timeout, and the marshalled unit.
         */
        @JNIEntryPoint
        static boolean waitFor(Process receiverObject, long referenceIsolateAddress, long timeout, byte[] marshalledData) {
            try {
                // Maps the raw isolate address from the caller back to a NativeIsolate, which the
                // unit marshaller is given when it reads.
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                // Wraps the Java byte array directly; the unit is the only value it holds.
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                TimeUnit unit = timeUnitMarshaller.read(nativeIsolate, marshalledParametersInput);
                boolean endPointResult = receiverObject.waitFor(timeout, unit);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
