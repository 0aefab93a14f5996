/*
 * Forwards the `hasNext`, `next` and `remove` calls of a `ForeignPathIterator` to an
 * `Iterator<Path>` held by another isolate. It does this either over a process-isolate message
 * channel or through JNI calls from a native image into HotSpot. On the process path, the start
 * point writes an int message id and the receiver's long handle and sends them. `dispatch` on the
 * receiving side then selects a `ProcessToProcessEndPoint` method by the low 16 bits of that id,
 * and the method writes its result back into the claimed buffer. On the JNI path, the start point
 * calls the static entry points of `NativeToHSEndPoint`, using class and method ids cached once in
 * `JNIData`. On both paths an exception raised by the real iterator is carried back as a
 * `ForeignException` and rebuilt with the `Throwable` marshaller, and a `Path` result comes back
 * wrapped by `ForeignPathGen`, or as null.
 */
package com.oracle.truffle.polyglot.isolate;

import java.nio.file.Path;
import java.util.Iterator;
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
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateThread;
import org.graalvm.nativebridge.ProcessPeer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.word.WordFactory;

final class ForeignPathIteratorGen {

    /**
     * Read on every `create(Peer)` call that receives an `HSPeer`; when it yields false, that
     * overload rejects HotSpot peers instead of building a `NativeToHSStartPoint`.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Method ids occupy the low 16 bits of a message id, and `dispatch` switches on exactly these
     * values, so each id must stay unique and below 65536.
     */
    private static final int HAS_NEXT_ID = 0;
    private static final int NEXT_ID = 1;
    private static final int REMOVE_ID = 2;

    static ForeignPathIterator create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * The `env` must belong to a thread currently entered in the HotSpot isolate, because the
     * first instance uses it to resolve and cache the JNI class and method ids.
     */
    static ForeignPathIterator create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Selects the start point by the runtime type of `peer`. An `HSPeer` needs a `JNIEnv`, so the
     * code enters its isolate just long enough to build the object; any other peer type is
     * rejected with `IllegalArgumentException`.
     */
    static ForeignPathIterator create(Peer peer) {
        if (peer instanceof ProcessPeer process) {
            return ForeignPathIteratorGen.create(process);
        } else if (peer instanceof HSPeer hSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                HSIsolateThread thread = hSPeer.getIsolate().enter();
                try {
                    return ForeignPathIteratorGen.create(hSPeer, thread.getJNIEnv());
                } finally {
                    // The thread leaves in `finally`, so it is detached even if the constructor
                    // throws.
                    thread.leave();
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", hSPeer));
            }
        } else {
            throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
        }
    }

    static BinaryOutput dispatch(int messageId, ProcessIsolate isolate, BinaryInput input) throws Throwable {
        BinaryOutput output;
        // Masking drops the service scope held in the upper 16 bits. For example, with a service
        // id of 3 the scope is 3 << 16 = 196608, a `next` message is 196609, and 196609 & 0xFFFF =
        // 1 selects `NEXT_ID`.
        switch (messageId & 0xFFFF) {
            case HAS_NEXT_ID:
                output = ProcessToProcessEndPoint.hasNext(isolate, input);
                break;
            case NEXT_ID:
                output = ProcessToProcessEndPoint.next(isolate, input);
                break;
            case REMOVE_ID:
                output = ProcessToProcessEndPoint.remove(isolate, input);
                break;
            default:
                // The message keeps the full id, scope bits included, which helps tell which
                // service sent it.
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        return output;
    }

    /**
     * Marshaller based implementation of ForeignPathIterator used when the peer lives in a process
     * isolate. This class uses Marshallers to marshall the input arguments and unmarshall the
     * result.
     */
    private static final class ProcessToProcessStartPoint extends ForeignPathIterator {

        /**
         * The service id is shifted into the upper 16 bits so that it can be ORed with a method id
         * without overlapping it; `dispatch` relies on this split.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignPathIterator.class) << 16;
        /**
         * Used by `throwOriginalException` to unmarshal the exception the other process raised, so
         * callers see that exception rather than a transport wrapper.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Holds the isolate and the long handle of the remote iterator; every call sends this
         * handle as the receiver.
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
            // The peer is fixed at construction, so replacing it is refused.
            throw new UnsupportedOperationException("The definition class `ForeignPathIterator` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public boolean hasNext() {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread t = isolate.enter();
                try {
                    // 12 bytes are exactly the 4-byte message id plus the 8-byte receiver handle
                    // written next, so the buffer needs no growth.
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | HAS_NEXT_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult;
                    try {
                        // Blocks until the other process replies. A `ForeignException` here means
                        // the remote iterator threw; it does not signal a transport failure.
                        marshalledResult = t.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // The remote exception is rebuilt with `throwableMarshaller` and rethrown;
                        // the `throw` keyword lets the compiler see that this path ends.
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // The reply holds only the boolean written by
                    // `ProcessToProcessEndPoint.hasNext`.
                    return marshalledResult.readBoolean();
                } finally {
                    // Leaving in `finally` releases the entered thread on success, on rethrown
                    // remote exceptions and on isolate death alike.
                    t.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // Isolate death is passed to the handler, which is expected to throw; the
                // following `AssertionError` only keeps the method from falling through without a
                // value.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public Path next() {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread t = isolate.enter();
                try {
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | NEXT_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = t.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // The reply is a handle created by `ReferenceHandles.create` in the other
                    // process. For example, 0 maps to a null `Path`, while a value such as 42 is
                    // wrapped as a `ForeignPath` peer bound to this same isolate.
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0L ? ForeignPathGen.create(Peer.create(isolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    t.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void remove() {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread t = isolate.enter();
                try {
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | REMOVE_ID);
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        // The reply carries no payload, because the end point's `remove` produces
                        // no output; only a possible `ForeignException` matters.
                        t.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    t.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    /**
     * The end point of the {@link ForeignPathIteratorGen.ProcessToProcessStartPoint}.
     */
    private static final class ProcessToProcessEndPoint {

        /**
         * `dispatch` receives the message id separately, so the input is positioned at the
         * receiver handle the start point wrote after it.
         */
        static BinaryOutput hasNext(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Iterator<Path> receiverObject = ReferenceHandles.resolve(input.readLong(), Iterator.class);
            boolean endPointResult = receiverObject.hasNext();
            // The reply reuses the request's buffer rather than allocating a new one.
            BinaryOutput output = BinaryOutput.claimBuffer(input);
            output.writeBoolean(endPointResult);
            return output;
        }

        static BinaryOutput next(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Iterator<Path> receiverObject = ReferenceHandles.resolve(input.readLong(), Iterator.class);
            Path endPointResult = receiverObject.next();
            BinaryOutput output = BinaryOutput.claimBuffer(input);
            // The `Path` is registered and only its long handle is sent, which the start point
            // turns back into a `ForeignPath` or into null for 0.
            output.writeLong(ReferenceHandles.create(endPointResult));
            return output;
        }

        static BinaryOutput remove(ProcessIsolate isolate, BinaryInput input) throws Throwable {
            Iterator<Path> receiverObject = ReferenceHandles.resolve(input.readLong(), Iterator.class);
            receiverObject.remove();
            // Returns no output, matching the start point, which ignores the reply to `remove`.
            return null;
        }
    }

    /**
     * JNI native calls based implementation of ForeignPathIterator used when a native image calls
     * into its HotSpot host.
     */
    private static final class NativeToHSStartPoint extends ForeignPathIterator {

        /**
         * Rebuilds exceptions thrown by the HotSpot-side iterator, which `NativeToHSEndPoint`
         * wraps with its own marshaller.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final HSPeer peer;
        /**
         * Points to the process-wide `JNIData` cache, so each instance avoids repeating the class
         * and method lookups.
         */
        final JNIData jniMethods_;

        static final class JNIData {

            /**
             * Filled by the first constructor call and reused by every later instance.
             */
            static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod hasNextMethod;
            final JNICalls.JNIMethod nextMethod;
            final JNICalls.JNIMethod removeMethod;

            JNIData(JNI.JNIEnv env) {
                // The descriptors below must match the parameter and return types of the
                // `NativeToHSEndPoint` static methods; changing either side alone makes
                // `findMethod` resolve nothing.
                this.endPointClass = JNIClassCache.lookupClass(env, ForeignPathIteratorGen.NativeToHSEndPoint.class);
                hasNextMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "hasNext", "(Ljava/util/Iterator;)Z");
                nextMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "next", "(Ljava/util/Iterator;)Ljava/nio/file/Path;");
                removeMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "remove", "(Ljava/util/Iterator;)V");
            }
        }

        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
            this.peer = peer;
            JNIData localJNI = JNIData.cache_;
            // The first instance resolves the ids with the caller's env, and later instances copy
            // the cached object.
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
            throw new UnsupportedOperationException("The definition class `ForeignPathIterator` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public boolean hasNext() {
            try {
                // Uses the env of the current JNI method scope, so these calls must run on a
                // thread that has such a scope active.
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // A one-slot argument array on the native stack holds the iterator object
                // reference passed to the static entry point.
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                // The `JNICalls` from `ForeignException` turn a Java exception pending in HotSpot
                // into a `ForeignException`, which is caught below.
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.hasNextMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public Path next() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                // Starts as null so that the `finally` block has a defined reference to release
                // even when the call throws before assigning it.
                JNI.JObject endPointResult = WordFactory.nullPointer();
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.nextMethod, jniArgs);
                    // A null reference means the iterator returned null; otherwise the reference
                    // is wrapped as a `ForeignPath` peer.
                    return endPointResult.isNonNull() ? ForeignPathGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    // Releases the local reference returned by the call once the wrapper is built,
                    // freeing its local-reference slot in this scope.
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void remove() {
            try {
                JNI.JNIEnv jniEnv = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.removeMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
    }

    /**
     * The end point of the {@link ForeignPathIteratorGen.NativeToHSStartPoint}. Delegates calls
     * directly to the real peer object.
     */
    private static class NativeToHSEndPoint {

        /**
         * Marshals the `Throwable` caught in HotSpot so that the native start point can rebuild it
         * with its own marshaller.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Any `Throwable`, errors included, is wrapped into a `ForeignException` so that it
         * crosses JNI in a form the native caller can rethrow.
         */
        @JNIEntryPoint
        static boolean hasNext(Iterator<Path> receiverObject) {
            try {
                boolean endPointResult = receiverObject.hasNext();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path next(Iterator<Path> receiverObject) {
            try {
                Path endPointResult = receiverObject.next();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void remove(Iterator<Path> receiverObject) {
            try {
                receiverObject.remove();
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }
    }
}
