/*
 * Forwards ProcessHandler.start calls to a handler that lives on the other side of an isolate
 * boundary, and returns a foreign wrapper around the Process it creates. There are two routes. In
 * the process-isolate route, ProcessToProcessStartPoint serializes a message id, the peer handle
 * and the command, and sends them; on the receiving side, dispatch routes the message to
 * ProcessToProcessEndPoint, which resolves the handler and sends back a handle for the Process. In
 * the native-to-host-VM route, the command bytes are copied into a Java byte array and passed to
 * NativeToHSEndPoint.start through a static JNI call. On both routes, failures come back as
 * ForeignException and are rethrown as the original exception.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.IOException;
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
import org.graalvm.polyglot.io.ProcessHandler;
import org.graalvm.polyglot.io.ProcessHandler.ProcessCommand;
import org.graalvm.word.WordFactory;

final class ForeignProcessHandlerGen {

    /**
     * Checked only in create(Peer): when it reports false, an HSPeer is rejected with
     * IllegalArgumentException instead of getting a native-to-host start point.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();
    /**
     * Method number stored in the low 16 bits of a message id; the service id sits in the high 16
     * bits.
     */
    private static final int START_ID = 0;

    @SuppressWarnings("unused")
    static ForeignProcessHandler create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    @SuppressWarnings("unused")
    static ForeignProcessHandler create(HSPeer peer, JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Chooses the start point by the runtime type of the peer; a peer of any other type is
     * rejected.
     */
    static ForeignProcessHandler create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        if (peer instanceof HSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                HSPeer hsPeer = (HSPeer) peer;
                // The isolate is entered only to obtain a JNIEnv, which the constructor needs to
                // fill the JNI lookup cache; it is left in the finally block even if construction
                // throws.
                HSIsolateThread isolateThread = hsPeer.getIsolate().enter();
                try {
                    return create(hsPeer, isolateThread.getJNIEnv());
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
     * Masking with 0xffff drops the service scope: if the service id were 3, id (3 << 16) | 0 =
     * 196608 masks to 0 and is routed to start.
     */
    static BinaryOutput dispatch(int methodId, ProcessIsolate isolate, BinaryInput in) throws Throwable {
        switch (methodId & 0xffff) {
            case START_ID:
                return ProcessToProcessEndPoint.start(isolate, in);
            default:
                throw new IllegalArgumentException("Unknown message id " + methodId);
        }
    }

    private static final class ProcessToProcessStartPoint extends ForeignProcessHandler {

        /**
         * Shifting the service id into the upper 16 bits lets the sender combine it with a method
         * number by bitwise OR.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignProcessHandler.class) << 16;
        private static final BinaryMarshaller<ProcessCommand> processCommandMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            processCommandMarshaller = marshallerConfig.lookupMarshaller(ProcessCommand.class);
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
        public void setPeer(Peer unused) {
            throw new UnsupportedOperationException("The definition class `ForeignProcessHandler` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public Process start(ProcessCommand cmd) throws IOException {
            // Message layout is an int message id, then the long peer handle, then the marshalled
            // command; the end point reads these fields in that same order.
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread thread = isolate.enter();
                try {
                    int messageId = SERVICE_SCOPE | START_ID;
                    // Sizes the buffer up front: 4 bytes for the id, plus 8 for the handle, plus
                    // the command size, so a 100-byte command gives 112.
                    int messageSize = Integer.BYTES + Long.BYTES + processCommandMarshaller.inferSize(cmd);
                    ByteArrayBinaryOutput out = ByteArrayBinaryOutput.create(messageSize);
                    out.writeInt(messageId);
                    out.writeLong(peer.getHandle());
                    processCommandMarshaller.write(out, cmd);
                    BinaryInput in;
                    try {
                        in = thread.sendAndReceive(out);
                    } catch (ForeignException fe) {
                        // A failure on the remote side comes back as ForeignException; it is
                        // rebuilt into the original throwable with the throwable marshaller and
                        // thrown.
                        throw fe.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // A handle of 0 stands for a null Process, so no foreign wrapper is created
                    // for it.
                    long result = in.readLong();
                    return result != 0 ? ForeignProcessGen.create(Peer.create(isolate, result)) : null;
                } finally {
                    thread.leave();
                }
            } catch (IsolateDeathException ex) {
                // Isolate death is passed to the support handler, which must throw; the
                // AssertionError keeps the compiler satisfied and flags the case where it returns.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, ex);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    private static final class ProcessToProcessEndPoint {

        private static final BinaryMarshaller<ProcessCommand> processCommandMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            processCommandMarshaller = marshallerConfig.lookupMarshaller(ProcessCommand.class);
        }

        static BinaryOutput start(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            // The first long is the handle the sender wrote from its peer; it resolves to the real
            // ProcessHandler in this process.
            ProcessHandler receiver = ReferenceHandles.resolve(in.readLong(), ProcessHandler.class);
            ProcessCommand command = processCommandMarshaller.read(isolate, in);
            Process result = receiver.start(command);
            // The reply reuses the input's buffer and carries only the handle registered for the
            // new Process.
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(ReferenceHandles.create(result));
            return out;
        }
    }

    private static final class NativeToHSStartPoint extends ForeignProcessHandler {

        /**
         * Commands that marshal to at most this many bytes use a stack buffer, so no native memory
         * has to be allocated for them.
         */
        private static final int MARSHALL_BUFFER_SIZE = 256;
        private static final BinaryMarshaller<ProcessCommand> processCommandMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            processCommandMarshaller = marshallerConfig.lookupMarshaller(ProcessCommand.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final HSPeer peer;

        final JNIData jniMethods_;

        NativeToHSStartPoint(HSPeer peer, JNIEnv env) {
            this.peer = peer;
            // The JNI class and method lookup runs for the first instance only; later instances
            // reuse the static cache_.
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
            throw new UnsupportedOperationException("The definition class `ForeignProcessHandler` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public Process start(ProcessCommand cmd) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(MARSHALL_BUFFER_SIZE);
                int requiredBufferSize = processCommandMarshaller.inferSize(cmd);
                final CCharPointer marshallBuffer;
                final int marshallBufferSize;
                // A command of 300 bytes exceeds 256 and gets a malloc'd 300-byte buffer, while
                // one of 200 bytes uses the 256-byte stack buffer.
                if (requiredBufferSize > MARSHALL_BUFFER_SIZE) {
                    /* The static marshalling buffer is too small. Allocate new one. */
                    marshallBuffer = UnmanagedMemory.malloc(requiredBufferSize);
                    marshallBufferSize = requiredBufferSize;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = MARSHALL_BUFFER_SIZE;
                }
                JByteArray marshalledParameters = WordFactory.nullPointer();
                JObject endPointResult = WordFactory.nullPointer();
                try {
                    try (CCharPointerBinaryOutput out = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        processCommandMarshaller.write(out, cmd);
                        // Only the bytes actually written, up to the output's position, are copied
                        // into the new Java array.
                        int length = out.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(env, length);
                        // A null array from NewByteArray means the host VM could not allocate it,
                        // so the failure is reported as OutOfMemoryError.
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(env, marshalledParameters, 0, length, out.getAddress());
                    }
                    // The three arguments follow the descriptor of the end point's start method:
                    // the handler object, the isolate address as a long, then the byte array.
                    JValue jniCallArgs = StackValue.get(3, JValue.class);
                    jniCallArgs.addressOf(0).setJObject(peer.getJObject());
                    // The raw address of this isolate lets the end point look up the NativeIsolate
                    // it needs to unmarshal the command.
                    jniCallArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniCallArgs.addressOf(2).setJObject(marshalledParameters);
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.startMethod, jniCallArgs);
                    // A null JNI result maps to a null Process; otherwise the local reference is
                    // wrapped in a new peer.
                    return endPointResult.isNonNull() ? ForeignProcessGen.create(Peer.create(env, endPointResult), env) : null;
                } finally {
                    // Only a malloc'd buffer is freed, because the stack buffer goes away with the
                    // frame; the local references are released on both success and failure.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(env, marshalledParameters);
                    JNIUtil.DeleteLocalRef(env, endPointResult);
                }
            } catch (ForeignException fe) {
                // Exceptions thrown by the JNI entry point arrive as ForeignException and are
                // rethrown as the original throwable.
                throw fe.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        static final class JNIData {

            /**
             * Static cache shared by all NativeToHSStartPoint instances; it stays null until the
             * first constructor call.
             */
            static JNIData cache_;

            final JClass endPointClass;
            final JNIMethod startMethod;

            JNIData(JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, NativeToHSEndPoint.class);
                // The descriptor has to match the parameter and return types of
                // NativeToHSEndPoint.start.
                startMethod = JNIMethod.findMethod(env, endPointClass, true,
                                "start", "(Lorg/graalvm/polyglot/io/ProcessHandler;J[B)Ljava/lang/Process;");
            }
        }
    }

    private static class NativeToHSEndPoint {

        private static final BinaryMarshaller<ProcessCommand> processCommandMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            processCommandMarshaller = marshallerConfig.lookupMarshaller(ProcessCommand.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @JNIEntryPoint
        static Process start(ProcessHandler receiver, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                // The address comes from the caller and identifies the isolate the command bytes
                // were marshalled in.
                NativeIsolate isolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput in = BinaryInput.create(marshalledData);
                ProcessCommand command = processCommandMarshaller.read(isolate, in);
                Process result = receiver.start(command);
                return result;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }

}
