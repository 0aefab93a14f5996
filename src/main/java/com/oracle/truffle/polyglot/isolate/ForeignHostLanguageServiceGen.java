/*
 * Carries calls of the host language service across an isolate boundary over two transports:
 * messages sent between processes, and JNI calls from a native image into HotSpot. create picks a
 * start point by the peer's runtime type. Each start-point method marshals its arguments, sends
 * them together with the peer's handle or object, and decodes the reply. On the far side, dispatch
 * (for processes) or a JNI call (for HotSpot) reaches an end-point method that rebuilds the
 * receiver and arguments in the same order they were written, calls the real service and marshals
 * any result back. For every method, both halves of a transport must agree on argument order and
 * on which marshaller encodes each value. Exceptions raised on the far side come back as
 * ForeignException and are rethrown here in their original form.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.graalvm.jniutils.JNICalls.JNIMethod.findMethod;
import static org.graalvm.jniutils.JNIMethodScope.env;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.polyglot.isolate.IsolateDeathHandlerSupport.AsCancelledException;

import java.util.function.BooleanSupplier;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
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
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.word.WordFactory;

/**
 * Holds no state of its own. The static create methods and dispatch are its only entry points, and
 * each nested class looks up its own marshallers once, in a static initializer.
 */
final class ForeignHostLanguageServiceGen {

    /**
     * Consulted only when create(Peer) is given an HSPeer. If it reports false, that factory
     * builds no native-to-HotSpot start point and throws IllegalArgumentException instead.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Method ids occupy the low 16 bits of every process message. Start points OR them with
     * SERVICE_SCOPE, and dispatch masks with 0xffff to recover them. Both processes must use the
     * same numbering. For example, if the service id were 3, a findStaticClass message would carry
     * (3 << 16) | 3 = 196611, and 196611 & 0xffff gives back 3.
     */
    private static final int ADD_TO_HOST_CLASS_PATH_ID = 0;
    private static final int ALLOWS_PUBLIC_ACCESS_ID = 1;
    private static final int CREATE_HOST_ADAPTER_ID = 2;
    private static final int FIND_STATIC_CLASS_ID = 3;
    private static final int HOST_EXIT_ID = 4;
    private static final int IS_HOST_PROXY_IMPL_ID = 5;
    private static final int THROW_HOST_LANGUAGE_EXCEPTION_ID = 6;
    private static final int TO_HOST_EXCEPTION_ID = 7;

    /**
     * Only wraps the peer; nothing is sent to the other process until a service method is called.
     */
    static ForeignHostLanguageService create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * The env is used only for the JNI class and method lookup, and only while the shared JNIData
     * cache is still empty.
     */
    static ForeignHostLanguageService create(HSPeer peer, JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Chooses the transport by the peer's runtime class. A null peer fails both instanceof tests,
     * so it ends in the final IllegalArgumentException along with every other unsupported type.
     */
    static ForeignHostLanguageService create(Peer peer) {
        if (peer instanceof ProcessPeer processPeer) {
            return create(processPeer);
        }
        if (peer instanceof HSPeer hSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                // The isolate is entered only to obtain a JNIEnv for the method lookup in the
                // constructor. The finally block releases the isolate thread even if that lookup
                // throws.
                HSIsolateThread isolateThread = hSPeer.getIsolate().enter();
                try {
                    return create(hSPeer, isolateThread.getJNIEnv());
                } finally {
                    isolateThread.leave();
                }
            }
            // Reached only for an HSPeer whose native-to-HotSpot support flag reports false.
            throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", hSPeer));
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Receiving side of the process transport. The service scope in the high bits is not checked
     * here; only the low 16 bits select the end-point method. binaryInput must already be past the
     * message id, because every end-point method begins by reading the peer handle as a long. Void
     * methods return null, meaning the reply has no payload.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        switch (messageId & 0xffff) {
            case ADD_TO_HOST_CLASS_PATH_ID -> output = ProcessToProcessEndPoint.addToHostClassPath(processIsolate, binaryInput);
            case ALLOWS_PUBLIC_ACCESS_ID -> output = ProcessToProcessEndPoint.allowsPublicAccess(processIsolate, binaryInput);
            case CREATE_HOST_ADAPTER_ID -> output = ProcessToProcessEndPoint.createHostAdapter(processIsolate, binaryInput);
            case FIND_STATIC_CLASS_ID -> output = ProcessToProcessEndPoint.findStaticClass(processIsolate, binaryInput);
            case HOST_EXIT_ID -> output = ProcessToProcessEndPoint.hostExit(processIsolate, binaryInput);
            case IS_HOST_PROXY_IMPL_ID -> output = ProcessToProcessEndPoint.isHostProxyImpl(processIsolate, binaryInput);
            case THROW_HOST_LANGUAGE_EXCEPTION_ID -> output = ProcessToProcessEndPoint.throwHostLanguageException(processIsolate, binaryInput);
            case TO_HOST_EXCEPTION_ID -> output = ProcessToProcessEndPoint.toHostException(processIsolate, binaryInput);
            // The message reports the full id, including the service-scope bits, which helps when
            // the scope and the method id disagree.
            default -> throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        return output;
    }

    /**
     * Caller side of the process transport. Every method follows the same steps: enter the
     * isolate; build a byte-array message holding the scoped method id, the peer handle and then
     * the arguments; call sendAndReceive; decode the reply; leave the isolate. When the isolate
     * has died, handleIsolateDeath is expected to throw. The AssertionError after it marks that
     * such a call must never return normally.
     */
    private static final class ProcessToProcessStartPoint extends ForeignHostLanguageService {

        /**
         * The service id shifted into bits 16 and up, so the low 16 bits stay free for the method
         * ids above.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignHostLanguageService.class) << 16;
        /**
         * The second class passed to lookupMarshaller selects a marshaller specialised for host
         * contexts, interop objects or Truffle files instead of a plain Object marshaller. For
         * each argument, the end point must use the same choice to decode the bytes.
         */
        private static final BinaryMarshaller<Object> objectWithHostContextMarshaller;
        private static final BinaryMarshaller<Object> objectWithInteropObjectMarshaller;
        private static final BinaryMarshaller<Object> objectWithTruffleFileMarshaller;
        private static final BinaryMarshaller<RuntimeException> runtimeExceptionWithInteropObjectMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        /**
         * Volatile so that a peer installed by setPeer on one thread is seen by calls made on
         * other threads.
         */
        private volatile ProcessPeer peer;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithHostContextMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.HostContext.class);
            objectWithInteropObjectMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.InteropObject.class);
            objectWithTruffleFileMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.TruffleFile.class);
            runtimeExceptionWithInteropObjectMarshaller = marshallerConfig.lookupMarshaller(RuntimeException.class, PolyglotMarshallerConfig.InteropObject.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        ProcessToProcessStartPoint(ProcessPeer peer) {
            this.peer = peer;
        }

        @Override
        public ProcessPeer getPeer() {
            return peer;
        }

        /**
         * Accepts null or a ProcessPeer. Any other type is rejected before the field is written,
         * so a rejected call leaves the current peer in place.
         */
        @Override
        public void setPeer(Peer newPeer) {
            if (newPeer != null && !(newPeer instanceof ProcessPeer)) {
                throw new IllegalArgumentException(String.format("Invalid new peer type. Expected `ProcessPeer`, actual new peer `%s`.", newPeer));
            }
            this.peer = (ProcessPeer) newPeer;
        }

        @Override
        @TruffleBoundary
        public void addToHostClassPath(Object context, Object truffleFile) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // 12 bytes cover the 4-byte message id and the 8-byte peer handle. Each
                    // marshaller adds its own estimate for its argument. The sum is only the
                    // starting capacity handed to create, not a limit on what is written.
                    int marshalledParametersSizeEstimate = 12 +
                        objectWithHostContextMarshaller.inferSize(context) +
                        objectWithTruffleFileMarshaller.inferSize(truffleFile);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    // The int combines the service scope and the method id; the receiving dispatch
                    // switches on its low 16 bits.
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ADD_TO_HOST_CLASS_PATH_ID);
                    // The handle names the service object in the other process, where
                    // ReferenceHandles.resolve turns it back into the receiver.
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // Written as context, then truffleFile.
                    // ProcessToProcessEndPoint.addToHostClassPath reads them in exactly this
                    // order, so the two must change together.
                    objectWithHostContextMarshaller.write(marshalledParametersOutput, context);
                    objectWithTruffleFileMarshaller.write(marshalledParametersOutput, truffleFile);
                    try {
                        // The reply is ignored because the method is void; the end point returns
                        // no payload for it.
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // throwOriginalException decodes the exception raised in the other process
                        // with throwableMarshaller and throws it. Using it as the operand of throw
                        // tells the compiler that this branch ends here.
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    // Leaving in finally releases the isolate thread whether marshalling, sending
                    // or decoding threw. Because this sits inside the IsolateDeathException try, a
                    // death reported during leave also reaches the handler.
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // Converts the isolate's death into the cancellation handling defined by
                // AsCancelledException.
                AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        @TruffleBoundary
        public boolean allowsPublicAccess() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // No arguments beyond the receiver, so 12 bytes (id plus handle) is the whole
                    // message.
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ALLOWS_PUBLIC_ACCESS_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The reply holds only the boolean written by
                    // ProcessToProcessEndPoint.allowsPublicAccess.
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        @TruffleBoundary
        public Object createHostAdapter(Object context, Object[] types, Object classOverrides) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // 4 bytes are budgeted for the array length. The element cost is the estimate
                    // for types[0] multiplied by the length, so it assumes elements of similar
                    // size. For example, three types with the first estimated at 20 bytes add 60.
                    // A null or empty array adds only the 4.
                    int marshalledParametersSizeEstimate = 12 +
                        objectWithHostContextMarshaller.inferSize(context) +
                        4 + (types != null && types.length > 0 ? types.length * objectWithInteropObjectMarshaller.inferSize(types[0]) : 0) +
                        objectWithInteropObjectMarshaller.inferSize(classOverrides);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | CREATE_HOST_ADAPTER_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    objectWithHostContextMarshaller.write(marshalledParametersOutput, context);
                    // A null array is sent as length -1, which keeps it distinct from an empty
                    // array (length 0); the end point turns -1 back into null.
                    if (types != null) {
                        marshalledParametersOutput.writeInt(types.length);
                        for (Object typesElement : types) {
                            objectWithInteropObjectMarshaller.write(marshalledParametersOutput, typesElement);
                        }
                    } else {
                        marshalledParametersOutput.writeInt(-1);
                    }
                    objectWithInteropObjectMarshaller.write(marshalledParametersOutput, classOverrides);
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The adapter comes back encoded as an interop object and is decoded against
                    // this process isolate.
                    return objectWithInteropObjectMarshaller.read(processIsolate, marshalledResult);
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        @TruffleBoundary
        public Object findStaticClass(Object context, String classValue) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // The extra 1 + 4 bytes and one byte per character are the budget for the
                    // string written by writeString. A null string adds only the 5 fixed bytes.
                    int marshalledParametersSizeEstimate = 12 +
                        objectWithHostContextMarshaller.inferSize(context) +
                        1 +
                        4 + (classValue != null ? classValue.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | FIND_STATIC_CLASS_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    objectWithHostContextMarshaller.write(marshalledParametersOutput, context);
                    // Read back with readString in ProcessToProcessEndPoint.findStaticClass, right
                    // after the context.
                    marshalledParametersOutput.writeString(classValue);
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The class is returned as an interop object decoded against this process
                    // isolate.
                    return objectWithInteropObjectMarshaller.read(processIsolate, marshalledResult);
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void hostExit(int exitCode) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // 16 bytes is exact: a 4-byte id, an 8-byte handle and the 4-byte exit code.
                    int marshalledParametersSizeEstimate = 16;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | HOST_EXIT_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // The exit code travels as a plain int; the end point reads it with readInt.
                    marshalledParametersOutput.writeInt(exitCode);
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        @TruffleBoundary
        boolean isHostProxyImpl(Object obj) {
            // The far side answers by calling isHostProxy on the receiver, not a method named
            // isHostProxyImpl.
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    int marshalledParametersSizeEstimate = 12 +
                        objectWithInteropObjectMarshaller.inferSize(obj);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | IS_HOST_PROXY_IMPL_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    objectWithInteropObjectMarshaller.write(marshalledParametersOutput, obj);
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The reply carries only the boolean written by the end point.
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void throwHostLanguageException(String message) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // 17 is the 12-byte header plus 5 bytes for the string's fixed part. Each
                    // character of a non-null message adds one more byte to the estimate.
                    int marshalledParametersSizeEstimate = 17 +
                        (message != null ? message.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | THROW_HOST_LANGUAGE_EXCEPTION_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeString(message);
                    try {
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // Any exception raised by the remote throwHostLanguageException arrives as
                        // ForeignException and is rethrown here in its original form.
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        @TruffleBoundary
        public RuntimeException toHostException(Object hostContext, Throwable exception) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    // The exception travels through throwableMarshaller in both directions. The
                    // converted result comes back through a separate interop-object marshaller for
                    // RuntimeException.
                    int marshalledParametersSizeEstimate = 12 +
                        objectWithHostContextMarshaller.inferSize(hostContext) +
                        throwableMarshaller.inferSize(exception);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | TO_HOST_EXCEPTION_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    objectWithHostContextMarshaller.write(marshalledParametersOutput, hostContext);
                    throwableMarshaller.write(marshalledParametersOutput, exception);
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The converted exception is returned to the caller, not thrown.
                    return runtimeExceptionWithInteropObjectMarshaller.read(processIsolate, marshalledResult);
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    /**
     * Receiving side of the process transport, reached only through dispatch. Each method resolves
     * the receiver from the leading handle, then reads its arguments in the order the start point
     * wrote them. It returns null for a void result, or a BinaryOutput holding the encoded reply.
     */
    private static final class ProcessToProcessEndPoint {

        /**
         * Looked up with the same type and annotation pairs as in ProcessToProcessStartPoint, so
         * that bytes written there decode here.
         */
        private static final BinaryMarshaller<Object> objectWithHostContextMarshaller;
        private static final BinaryMarshaller<Object> objectWithInteropObjectMarshaller;
        private static final BinaryMarshaller<Object> objectWithTruffleFileMarshaller;
        private static final BinaryMarshaller<RuntimeException> runtimeExceptionWithInteropObjectMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithHostContextMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.HostContext.class);
            objectWithInteropObjectMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.InteropObject.class);
            objectWithTruffleFileMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.TruffleFile.class);
            runtimeExceptionWithInteropObjectMarshaller = marshallerConfig.lookupMarshaller(RuntimeException.class, PolyglotMarshallerConfig.InteropObject.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        static BinaryOutput addToHostClassPath(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // resolve maps the handle sent by the start point back to the service object, typed as
            // AbstractHostLanguageService.
            AbstractPolyglotImpl.AbstractHostLanguageService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractHostLanguageService.class);
            Object context = objectWithHostContextMarshaller.read(processIsolate, binaryInput);
            Object truffleFile = objectWithTruffleFileMarshaller.read(processIsolate, binaryInput);
            receiverObject.addToHostClassPath(context, truffleFile);
            // null tells the transport that there is no reply payload; the start point ignores the
            // reply for this void method.
            return null;
        }

        static BinaryOutput allowsPublicAccess(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractHostLanguageService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractHostLanguageService.class);
            boolean endPointResult = receiverObject.allowsPublicAccess();
            // The reply is built on the buffer claimed from binaryInput, which is why every
            // argument is read before this call.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        static BinaryOutput createHostAdapter(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractHostLanguageService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractHostLanguageService.class);
            Object context = objectWithHostContextMarshaller.read(processIsolate, binaryInput);
            // A length of -1 restores a null array. Any other value allocates an array of that
            // length and reads that many interop objects. For example, a length of 2 reads two
            // elements and then classOverrides.
            int typesLength = binaryInput.readInt();
            Object[] types;
            if (typesLength != -1) {
                types = new Object[typesLength];
                for (int typesIndex = 0; typesIndex < typesLength; typesIndex++) {
                    Object typesElement = objectWithInteropObjectMarshaller.read(processIsolate, binaryInput);
                    types[typesIndex] = typesElement;
                }
            } else {
                types = null;
            }
            Object classOverrides = objectWithInteropObjectMarshaller.read(processIsolate, binaryInput);
            Object endPointResult = receiverObject.createHostAdapter(context, types, classOverrides);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            objectWithInteropObjectMarshaller.write(binaryOutput, endPointResult);
            return binaryOutput;
        }

        static BinaryOutput findStaticClass(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractHostLanguageService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractHostLanguageService.class);
            Object context = objectWithHostContextMarshaller.read(processIsolate, binaryInput);
            // Mirrors writeString on the start point; the string follows the context in the
            // message.
            String classValue = binaryInput.readString();
            Object endPointResult = receiverObject.findStaticClass(context, classValue);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            objectWithInteropObjectMarshaller.write(binaryOutput, endPointResult);
            return binaryOutput;
        }

        static BinaryOutput hostExit(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractHostLanguageService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractHostLanguageService.class);
            // Read with readInt, matching the writeInt of the exit code after the handle.
            int exitCode = binaryInput.readInt();
            receiverObject.hostExit(exitCode);
            return null;
        }

        static BinaryOutput isHostProxyImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractHostLanguageService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractHostLanguageService.class);
            Object obj = objectWithInteropObjectMarshaller.read(processIsolate, binaryInput);
            // The id is IS_HOST_PROXY_IMPL_ID, but the service method called is isHostProxy.
            boolean endPointResult = receiverObject.isHostProxy(obj);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        static BinaryOutput throwHostLanguageException(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractHostLanguageService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractHostLanguageService.class);
            // The message string is the only argument after the handle.
            String message = binaryInput.readString();
            receiverObject.throwHostLanguageException(message);
            return null;
        }

        static BinaryOutput toHostException(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            AbstractPolyglotImpl.AbstractHostLanguageService receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), AbstractPolyglotImpl.AbstractHostLanguageService.class);
            Object hostContext = objectWithHostContextMarshaller.read(processIsolate, binaryInput);
            // Decoded with throwableMarshaller, matching how
            // ProcessToProcessStartPoint.toHostException wrote it.
            Throwable exception = throwableMarshaller.read(processIsolate, binaryInput);
            RuntimeException endPointResult = receiverObject.toHostException(hostContext, exception);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // The returned RuntimeException is written with the interop-object marshaller that the
            // start point reads it with.
            runtimeExceptionWithInteropObjectMarshaller.write(binaryOutput, endPointResult);
            return binaryOutput;
        }
    }

    /**
     * Caller side of the native-to-HotSpot transport. Methods with object arguments marshal into a
     * stack buffer when the estimate fits, and into malloc'd memory otherwise. They copy the bytes
     * into a new Java byte[] and call a static NativeToHSEndPoint method with the peer's JObject,
     * the current isolate address and that array. A byte[] reply is copied back into native memory
     * and decoded. Methods whose only arguments are ints or strings pass them directly as JNI
     * arguments, with no byte array.
     */
    private static final class NativeToHSStartPoint extends ForeignHostLanguageService {

        /**
         * Same type and annotation pairs as NativeToHSEndPoint, so the bytes marshalled here
         * decode there.
         */
        private static final BinaryMarshaller<Object> objectWithHostContextMarshaller;
        private static final BinaryMarshaller<Object> objectWithInteropObjectMarshaller;
        private static final BinaryMarshaller<Object> objectWithTruffleFileMarshaller;
        private static final BinaryMarshaller<RuntimeException> runtimeExceptionWithInteropObjectMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithHostContextMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.HostContext.class);
            objectWithInteropObjectMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.InteropObject.class);
            objectWithTruffleFileMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.TruffleFile.class);
            runtimeExceptionWithInteropObjectMarshaller = marshallerConfig.lookupMarshaller(RuntimeException.class, PolyglotMarshallerConfig.InteropObject.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Holds the resolved end-point class and method handles. Each descriptor must match the
         * Java signature of the NativeToHSEndPoint method of the same name. For example,
         * (L…AbstractHostLanguageService;J[B)[B means receiver, long isolate address and byte[]
         * in, byte[] out.
         */
        static final class JNIData {

            /**
             * Filled by the first NativeToHSStartPoint constructor and reused by later ones. After
             * that, the env passed to later constructors is not used for lookup.
             */
            static JNIData cache_;
            final JClass endPointClass;
            final JNIMethod addToHostClassPathMethod;
            final JNIMethod allowsPublicAccessMethod;
            final JNIMethod createHostAdapterMethod;
            final JNIMethod findStaticClassMethod;
            final JNIMethod hostExitMethod;
            final JNIMethod isHostProxyImplMethod;
            final JNIMethod throwHostLanguageExceptionMethod;
            final JNIMethod toHostExceptionMethod;

            JNIData(JNIEnv env) {
                // Resolves the class of the end point, on which every method below is looked up.
                endPointClass = JNIClassCache.lookupClass(env, NativeToHSEndPoint.class);
                addToHostClassPathMethod = findMethod(env, endPointClass, true, "addToHostClassPath", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractHostLanguageService;J[B)V");
                allowsPublicAccessMethod = findMethod(env, endPointClass, true, "allowsPublicAccess", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractHostLanguageService;)Z");
                createHostAdapterMethod = findMethod(env, endPointClass, true, "createHostAdapter", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractHostLanguageService;J[B)[B");
                // The only descriptor with a String argument: classValue is passed as a Java
                // string rather than marshalled into the byte array.
                findStaticClassMethod = findMethod(env, endPointClass, true, "findStaticClass", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractHostLanguageService;JLjava/lang/String;[B)[B");
                hostExitMethod = findMethod(env, endPointClass, true, "hostExit", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractHostLanguageService;I)V");
                isHostProxyImplMethod = findMethod(env, endPointClass, true, "isHostProxyImpl", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractHostLanguageService;J[B)Z");
                throwHostLanguageExceptionMethod = findMethod(env, endPointClass, true, "throwHostLanguageException", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractHostLanguageService;Ljava/lang/String;)V");
                toHostExceptionMethod = findMethod(env, endPointClass, true, "toHostException", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$AbstractHostLanguageService;J[B)[B");
            }
        }

        /**
         * Volatile so that a peer installed by setPeer is seen by calls made on other threads.
         */
        private volatile HSPeer peer;
        /**
         * Taken from the shared cache at construction, so later changes to cache_ do not affect
         * this instance.
         */
        final JNIData jniMethods_;

        NativeToHSStartPoint(HSPeer peer, JNIEnv env) {
            this.peer = peer;
            // Reads cache_ into a local once, so the null check and the value stored in
            // jniMethods_ are the same object.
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

        /**
         * Accepts null or an HSPeer. Any other type is rejected before the field is written,
         * leaving the current peer unchanged.
         */
        @Override
        public void setPeer(Peer newPeer) {
            if (newPeer != null && !(newPeer instanceof HSPeer)) {
                throw new IllegalArgumentException(String.format("Invalid new peer type. Expected `HSPeer`, actual new peer `%s`.", newPeer));
            }
            this.peer = (HSPeer) newPeer;
        }

        @Override
        @TruffleBoundary
        public void addToHostClassPath(Object context, Object truffleFile) {
            try {
                // The JNIEnv comes from the enclosing JNIMethodScope through the static import
                // env.
                JNIEnv jniEnv = env();
                // A 512-byte stack buffer is used when the estimate fits; otherwise exactly the
                // estimate is malloc'd. For example, a context estimated at 300 and a file at 400
                // give 700 > 512, so 700 bytes are malloc'd and freed in finally. Unlike the
                // process transport, there is no 12-byte header, because the peer and the isolate
                // travel as separate JNI arguments.
                CCharPointer staticMarshallBuffer = StackValue.get(512);
                CCharPointer marshallBuffer = WordFactory.nullPointer();
                int marshallBufferSize = 0;
                int marshalledParametersSizeEstimate = objectWithHostContextMarshaller.inferSize(context) +
                    objectWithTruffleFileMarshaller.inferSize(truffleFile);
                if (marshalledParametersSizeEstimate > 512) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 512;
                }
                JByteArray marshalledParameters = WordFactory.nullPointer();
                try {
                    // Try-with-resources closes the native output as soon as its bytes have been
                    // copied into the Java array.
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        objectWithHostContextMarshaller.write(marshalledParametersOutput, context);
                        objectWithTruffleFileMarshaller.write(marshalledParametersOutput, truffleFile);
                        // The position is the number of bytes actually written, which can differ
                        // from the estimate; the Java array is sized to exactly this count.
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        // NewByteArray returns a null reference when HotSpot cannot allocate the
                        // array. This is reported as OutOfMemoryError rather than passed on to the
                        // end point.
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        // Copies the marshalled bytes from native memory into the Java array that
                        // the end point will read.
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // The three JNI arguments follow the descriptor: receiver object, long isolate
                    // address, byte[] parameters.
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // The raw address of this isolate lets the end point recover the matching
                    // NativeIsolate with NativeIsolate.get, which its marshallers need for
                    // decoding.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    // Exceptions raised on the HotSpot side reach this method as ForeignException
                    // and are handled by the outer catch.
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.addToHostClassPathMethod, jniArgs);
                } finally {
                    // Only memory from malloc is freed; the stack buffer must never be passed to
                    // free. Deleting the local reference keeps repeated calls within one JNI scope
                    // from piling up references.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                // This catch is outside the inner try, so the buffer and reference cleanup has
                // already run when the original exception is rethrown.
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        @TruffleBoundary
        public boolean allowsPublicAccess() {
            try {
                JNIEnv jniEnv = env();
                // The receiver is the only argument, so nothing is marshalled; HotSpot returns the
                // boolean directly as a JNI value.
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.allowsPublicAccessMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        @TruffleBoundary
        public Object createHostAdapter(Object context, Object[] types, Object classOverrides) {
            // The isolate is read once, so decoding the reply and rethrowing a foreign exception
            // both use the same isolate even if setPeer runs meanwhile.
            HSIsolate hsIsolate = peer.getIsolate();
            try {
                JNIEnv jniEnv = env();
                // The stack buffer here is 768 bytes; the estimate decides between it and a malloc
                // of exactly the estimated size, as in addToHostClassPath.
                CCharPointer staticMarshallBuffer = StackValue.get(768);
                CCharPointer marshallBuffer = WordFactory.nullPointer();
                int marshallBufferSize = 0;
                // The 4 is the array-length int. The element estimate is types[0]'s size times the
                // count, and a null or empty array contributes nothing beyond the 4.
                int marshalledParametersSizeEstimate = objectWithHostContextMarshaller.inferSize(context) +
                    4 + (types != null && types.length > 0 ? types.length * objectWithInteropObjectMarshaller.inferSize(types[0]) : 0) +
                    objectWithInteropObjectMarshaller.inferSize(classOverrides);
                if (marshalledParametersSizeEstimate > 768) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 768;
                }
                JByteArray marshalledParameters = WordFactory.nullPointer();
                JByteArray endPointResult = WordFactory.nullPointer();
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        objectWithHostContextMarshaller.write(marshalledParametersOutput, context);
                        // -1 encodes a null array, which NativeToHSEndPoint.createHostAdapter
                        // turns back into null; an empty array is sent as 0.
                        if (types != null) {
                            marshalledParametersOutput.writeInt(types.length);
                            for (Object typesElement : types) {
                                objectWithInteropObjectMarshaller.write(marshalledParametersOutput, typesElement);
                            }
                        } else {
                            marshalledParametersOutput.writeInt(-1);
                        }
                        objectWithInteropObjectMarshaller.write(marshalledParametersOutput, classOverrides);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    // The end point returns its marshalled reply as a new Java byte array, held as
                    // a local reference until finally.
                    endPointResult = (JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.createHostAdapterMethod, jniArgs);
                    int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, endPointResult);
                    // If the reply is larger than the current buffer, that buffer is replaced: the
                    // old one is freed only if it was malloc'd, and exactly the reply length is
                    // malloc'd. For example, a 768-byte stack buffer and a 1000-byte reply lead to
                    // a 1000-byte malloc, which finally frees because it is no longer the stack
                    // buffer. A reply that fits reuses the parameter buffer.
                    if (marshallBufferSize < marshalledDataLength) {
                        if (marshallBuffer != staticMarshallBuffer) {
                            UnmanagedMemory.free(marshallBuffer);
                        }
                        marshallBuffer = UnmanagedMemory.malloc(marshalledDataLength);
                    }
                    // Copies the whole reply into native memory so it can be decoded without
                    // holding the Java array.
                    JNIUtil.GetByteArrayRegion(jniEnv, endPointResult, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledResultInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    // Decodes against the HotSpot isolate of the peer, read once at the top of the
                    // method.
                    return objectWithInteropObjectMarshaller.read(hsIsolate, marshalledResultInput);
                } finally {
                    // Frees either the malloc'd parameter buffer or its larger replacement. The
                    // stack buffer is never freed.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                    // Both Java arrays created during the call are released; a reference that was
                    // never assigned is still the null pointer it started as.
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(hsIsolate, throwableMarshaller);
            }
        }

        @Override
        @TruffleBoundary
        public Object findStaticClass(Object context, String classValue) {
            HSIsolate hsIsolate = peer.getIsolate();
            try {
                JNIEnv jniEnv = env();
                // Only the context is marshalled, so a 256-byte stack buffer is the default. The
                // class name does not count toward the estimate, because it travels as a separate
                // Java string.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                CCharPointer marshallBuffer = WordFactory.nullPointer();
                int marshallBufferSize = 0;
                int marshalledParametersSizeEstimate = objectWithHostContextMarshaller.inferSize(context);
                if (marshalledParametersSizeEstimate > 256) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                JByteArray marshalledParameters = WordFactory.nullPointer();
                JByteArray endPointResult = WordFactory.nullPointer();
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        objectWithHostContextMarshaller.write(marshalledParametersOutput, context);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // The four JNI arguments follow the findStaticClass descriptor: receiver, long
                    // isolate address, String class name, byte[] parameters.
                    JValue jniArgs = StackValue.get(4, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // createHSString builds a HotSpot string from classValue; the end point
                    // receives it already as a String.
                    jniArgs.addressOf(2).setJObject(JNIUtil.createHSString(jniEnv, classValue));
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    endPointResult = (JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.findStaticClassMethod, jniArgs);
                    int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, endPointResult);
                    // Grows the buffer for a large reply in the same way as createHostAdapter: it
                    // frees a malloc'd buffer, never the stack one, and mallocs the exact reply
                    // length.
                    if (marshallBufferSize < marshalledDataLength) {
                        if (marshallBuffer != staticMarshallBuffer) {
                            UnmanagedMemory.free(marshallBuffer);
                        }
                        marshallBuffer = UnmanagedMemory.malloc(marshalledDataLength);
                    }
                    JNIUtil.GetByteArrayRegion(jniEnv, endPointResult, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledResultInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    // The found class comes back encoded as an interop object and is decoded
                    // against the peer's HotSpot isolate.
                    return objectWithInteropObjectMarshaller.read(hsIsolate, marshalledResultInput);
                } finally {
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

        @Override
        public void hostExit(int exitCode) {
            try {
                JNIEnv jniEnv = env();
                // The exit code is passed as a JNI int next to the receiver, with no marshalling
                // buffer.
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setInt(exitCode);
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.hostExitMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        @TruffleBoundary
        boolean isHostProxyImpl(Object obj) {
            try {
                JNIEnv jniEnv = env();
                // Only obj is marshalled, and a 256-byte stack buffer holds it unless its estimate
                // is larger.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                CCharPointer marshallBuffer = WordFactory.nullPointer();
                int marshallBufferSize = 0;
                int marshalledParametersSizeEstimate = objectWithInteropObjectMarshaller.inferSize(obj);
                if (marshalledParametersSizeEstimate > 256) {
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                JByteArray marshalledParameters = WordFactory.nullPointer();
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        objectWithInteropObjectMarshaller.write(marshalledParametersOutput, obj);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    // The boolean comes back as a JNI value, so no reply array has to be copied or
                    // freed.
                    return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.isHostProxyImplMethod, jniArgs);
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
        public void throwHostLanguageException(String message) {
            try {
                JNIEnv jniEnv = env();
                // The message is passed as a HotSpot string created by createHSString rather than
                // as marshalled bytes.
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject(JNIUtil.createHSString(jniEnv, message));
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.throwHostLanguageExceptionMethod, jniArgs);
            } catch (ForeignException foreignException) {
                // What the HotSpot side throws comes back as ForeignException and is rethrown here
                // in its original form.
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        @TruffleBoundary
        public RuntimeException toHostException(Object hostContext, Throwable exception) {
            HSIsolate hsIsolate = peer.getIsolate();
            try {
                JNIEnv jniEnv = env();
                // The estimate covers both the host context and the exception; the 512-byte stack
                // buffer is used when it fits.
                CCharPointer staticMarshallBuffer = StackValue.get(512);
                CCharPointer marshallBuffer = WordFactory.nullPointer();
                int marshallBufferSize = 0;
                int marshalledParametersSizeEstimate = objectWithHostContextMarshaller.inferSize(hostContext) +
                    throwableMarshaller.inferSize(exception);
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
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        // Written as hostContext, then exception, matching the read order in
                        // NativeToHSEndPoint.toHostException.
                        objectWithHostContextMarshaller.write(marshalledParametersOutput, hostContext);
                        throwableMarshaller.write(marshalledParametersOutput, exception);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    endPointResult = (JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.toHostExceptionMethod, jniArgs);
                    int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, endPointResult);
                    // Replaces the buffer when the encoded RuntimeException is larger than it,
                    // using the same free-then-malloc rule as createHostAdapter.
                    if (marshallBufferSize < marshalledDataLength) {
                        if (marshallBuffer != staticMarshallBuffer) {
                            UnmanagedMemory.free(marshallBuffer);
                        }
                        marshallBuffer = UnmanagedMemory.malloc(marshalledDataLength);
                    }
                    JNIUtil.GetByteArrayRegion(jniEnv, endPointResult, 0, marshalledDataLength, marshallBuffer);
                    BinaryInput marshalledResultInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                    // The converted exception is decoded with the interop-object marshaller for
                    // RuntimeException and returned, not thrown.
                    return runtimeExceptionWithInteropObjectMarshaller.read(hsIsolate, marshalledResultInput);
                } finally {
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
     * HotSpot side of the native transport. Its static methods are reached only through JNI using
     * the handles in JNIData, so their names and signatures must stay in step with those
     * descriptors. Each method catches every Throwable and turns it into a ForeignException with
     * throwableMarshaller, so the native caller can rebuild the original exception.
     */
    private static class NativeToHSEndPoint {

        /**
         * Same type and annotation pairs as NativeToHSStartPoint, so the bytes written there
         * decode here.
         */
        private static final BinaryMarshaller<Object> objectWithHostContextMarshaller;
        private static final BinaryMarshaller<Object> objectWithInteropObjectMarshaller;
        private static final BinaryMarshaller<Object> objectWithTruffleFileMarshaller;
        private static final BinaryMarshaller<RuntimeException> runtimeExceptionWithInteropObjectMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            objectWithHostContextMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.HostContext.class);
            objectWithInteropObjectMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.InteropObject.class);
            objectWithTruffleFileMarshaller = marshallerConfig.lookupMarshaller(Object.class, PolyglotMarshallerConfig.TruffleFile.class);
            runtimeExceptionWithInteropObjectMarshaller = marshallerConfig.lookupMarshaller(RuntimeException.class, PolyglotMarshallerConfig.InteropObject.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @JNIEntryPoint
        static void addToHostClassPath(AbstractPolyglotImpl.AbstractHostLanguageService receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object context = objectWithHostContextMarshaller.read(nativeIsolate, marshalledParametersInput);
                // Read in the order the start point wrote them: context first, then truffleFile.
                Object truffleFile = objectWithTruffleFileMarshaller.read(nativeIsolate, marshalledParametersInput);
                receiverObject.addToHostClassPath(context, truffleFile);
            } catch (Throwable e) {
                // Catching Throwable also covers errors, so nothing escapes to JNI except the
                // ForeignException the start point knows how to decode.
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean allowsPublicAccess(AbstractPolyglotImpl.AbstractHostLanguageService receiverObject) {
            try {
                boolean endPointResult = receiverObject.allowsPublicAccess();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static byte[] createHostAdapter(AbstractPolyglotImpl.AbstractHostLanguageService receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object context = objectWithHostContextMarshaller.read(nativeIsolate, marshalledParametersInput);
                // -1 restores a null array; any other length reads that many interop objects
                // before classOverrides.
                int typesLength = marshalledParametersInput.readInt();
                Object[] types;
                if (typesLength != -1) {
                    types = new Object[typesLength];
                    for (int typesIndex = 0; typesIndex < typesLength; typesIndex++) {
                        Object typesElement = objectWithInteropObjectMarshaller.read(nativeIsolate, marshalledParametersInput);
                        types[typesIndex] = typesElement;
                    }
                } else {
                    types = null;
                }
                Object classOverrides = objectWithInteropObjectMarshaller.read(nativeIsolate, marshalledParametersInput);
                Object endPointResult = receiverObject.createHostAdapter(context, types, classOverrides);
                int marshalledResultSizeEstimate = objectWithInteropObjectMarshaller.inferSize(endPointResult);
                // The reply reuses the incoming marshalledData array when the estimate fits in it,
                // and otherwise gets a new array of the estimated size. For example, a 40-byte
                // input with a 64-byte estimate gets a new array, while a 30-byte estimate writes
                // over the input. Overwriting is possible because every parameter has already been
                // read.
                BinaryOutput.ByteArrayBinaryOutput marshalledResultOutput = marshalledResultSizeEstimate > marshalledData.length ? BinaryOutput.ByteArrayBinaryOutput.create(marshalledResultSizeEstimate) : BinaryOutput.create(marshalledData);
                objectWithInteropObjectMarshaller.write(marshalledResultOutput, endPointResult);
                // The returned array is what the start point measures with GetArrayLength and
                // copies into native memory.
                return marshalledResultOutput.getArray();
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static byte[] findStaticClass(AbstractPolyglotImpl.AbstractHostLanguageService receiverObject, long referenceIsolateAddress, String classValue, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object context = objectWithHostContextMarshaller.read(nativeIsolate, marshalledParametersInput);
                Object endPointResult = receiverObject.findStaticClass(context, classValue);
                int marshalledResultSizeEstimate = objectWithInteropObjectMarshaller.inferSize(endPointResult);
                // Chooses between reusing the input array and allocating a new one with the same
                // size rule as createHostAdapter.
                BinaryOutput.ByteArrayBinaryOutput marshalledResultOutput = marshalledResultSizeEstimate > marshalledData.length ? BinaryOutput.ByteArrayBinaryOutput.create(marshalledResultSizeEstimate)
                    : BinaryOutput.create(marshalledData);
                objectWithInteropObjectMarshaller.write(marshalledResultOutput, endPointResult);
                return marshalledResultOutput.getArray();
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void hostExit(AbstractPolyglotImpl.AbstractHostLanguageService receiverObject, int exitCode) {
            try {
                receiverObject.hostExit(exitCode);
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isHostProxyImpl(AbstractPolyglotImpl.AbstractHostLanguageService receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object obj = objectWithInteropObjectMarshaller.read(nativeIsolate, marshalledParametersInput);
                boolean endPointResult = receiverObject.isHostProxy(obj);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void throwHostLanguageException(AbstractPolyglotImpl.AbstractHostLanguageService receiverObject, String message) {
            try {
                receiverObject.throwHostLanguageException(message);
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static byte[] toHostException(AbstractPolyglotImpl.AbstractHostLanguageService receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Object hostContext = objectWithHostContextMarshaller.read(nativeIsolate, marshalledParametersInput);
                Throwable exception = throwableMarshaller.read(nativeIsolate, marshalledParametersInput);
                RuntimeException endPointResult = receiverObject.toHostException(hostContext, exception);
                int marshalledResultSizeEstimate = runtimeExceptionWithInteropObjectMarshaller.inferSize(endPointResult);
                // The converted exception is written into marshalledData when its estimate fits,
                // and into a new array otherwise, as in createHostAdapter.
                BinaryOutput.ByteArrayBinaryOutput marshalledResultOutput = marshalledResultSizeEstimate > marshalledData.length ? BinaryOutput.ByteArrayBinaryOutput.create(marshalledResultSizeEstimate)
                    : BinaryOutput.create(marshalledData);
                runtimeExceptionWithInteropObjectMarshaller.write(marshalledResultOutput, endPointResult);
                return marshalledResultOutput.getArray();
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }
    }

}
