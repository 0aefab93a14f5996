/*
 * Forwards java.io.InputStream calls from one side of an isolate boundary to a stream object that
 * lives on the other side. There are three directions: HotSpot into a native isolate through JNI
 * native methods bound to C entry points, native code into HotSpot through cached JNI method ids,
 * and process to process through binary request and reply messages. Each start point subclasses
 * ForeignInputStream and sends every call to its peer. The matching end point resolves the peer's
 * handle or JNI object to a real InputStream and invokes the same method. Exceptions thrown on the
 * far side are marshalled and rethrown on the calling side as the original Throwable.
 */
package com.oracle.truffle.polyglot.isolate;

import static com.oracle.truffle.polyglot.isolate.PolyglotIsolateForeignFactoryGen.lookupServiceId;
import static org.graalvm.jniutils.JNICalls.JNIMethod.findMethod;
import static org.graalvm.jniutils.JNIUtil.NewByteArray;
import static org.graalvm.jniutils.JNIUtil.arrayCopy;
import static org.graalvm.jniutils.JNIUtil.createArray;
import static org.graalvm.jniutils.JNIUtil.createHSArray;
import static org.graalvm.nativebridge.JNIClassCache.lookupClass;
import static org.graalvm.nativebridge.ReferenceHandles.resolve;
import static org.graalvm.word.WordFactory.nullPointer;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import com.oracle.truffle.polyglot.isolate.IsolateDeathHandlerSupport.AsCancelledOrPolyglotException;
import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.ByteArrayBinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.HSIsolateThread;
import org.graalvm.nativebridge.HSPeer;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativePeer;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateThread;
import org.graalvm.nativebridge.ProcessPeer;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;

/**
 * Groups the factories, a start point and an end point for each transport, and the process message
 * dispatcher. Start points in one direction must agree with their end points on method names, JNI
 * signatures, message ids and field order. A change to one side of a pair has to be made on the
 * other side too.
 */
final class ForeignInputStreamGen {

    /**
     * Uses the same PolyglotIsolateGuestFeatureEnabled class that gates the C entry points below.
     * The factory therefore builds native-to-HotSpot start points only when that feature is on.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Used on the HotSpot side. Every call on the returned stream enters the peer's native isolate
     * and calls a native method that lands in HSToNativeEndPoint.
     */
    static ForeignInputStream create(NativePeer peer) {
        return new com.oracle.truffle.polyglot.isolate.ForeignInputStreamGen.HSToNativeStartPoint(peer);
    }

    /**
     * Every call on the returned stream is encoded as a message whose id is later decoded by
     * dispatch in the other process.
     */
    static ForeignInputStream create(ProcessPeer peer) {
        return new com.oracle.truffle.polyglot.isolate.ForeignInputStreamGen.ProcessToProcessStartPoint(peer);
    }

    /**
     * The JNIEnv is needed only so that the first construction can look up and cache the HotSpot
     * end point class and its method ids. Later calls on the stream take the environment from the
     * current JNIMethodScope instead.
     */
    static ForeignInputStream create(HSPeer peer, JNIEnv env) {
        return new com.oracle.truffle.polyglot.isolate.ForeignInputStreamGen.NativeToHSStartPoint(peer, env);
    }

    /**
     * Picks the start point from the runtime class of the peer, checking NativePeer, then
     * ProcessPeer, then HSPeer. Any other peer type, including null, falls through to the final
     * IllegalArgumentException.
     */
    static ForeignInputStream create(Peer peer) {
        if (peer instanceof NativePeer) {
            return create((NativePeer) peer);
        }
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        if (peer instanceof HSPeer) {
            // When the guest feature is off, the JNI entry points for this direction are not built
            // in, so the factory refuses an HSPeer rather than returning a stream whose calls
            // could not be bound.
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                HSPeer hsPeer = (HSPeer) peer;
                // The HotSpot isolate is entered only to obtain a JNIEnv for the constructor. The
                // finally block leaves it again even if the JNI class or method lookup throws.
                HSIsolateThread hsIsolateThread = hsPeer.getIsolate().enter();
                try {
                    return create(hsPeer, hsIsolateThread.getJNIEnv());
                } finally {
                    hsIsolateThread.leave();
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
            }
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Start point used from HotSpot. Each stream method enters the native isolate owning the peer
     * and calls a static native method with the isolate thread id and the peer handle. It then
     * leaves the isolate again on every path. The peer is fixed at construction.
     */
    private static final class HSToNativeStartPoint extends ForeignInputStream {

        /**
         * Each nested class looks up its own Throwable marshaller from the shared
         * PolyglotMarshallerConfig instance when the class is initialised. It is used to rebuild
         * exceptions that come back from the other side.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * Supplies both the isolate to enter and the long handle that the native end point
         * resolves back to the target InputStream.
         */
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
            // The peer field is final and cannot be replaced, so every call to setPeer fails
            // whatever argument is passed.
            throw new UnsupportedOperationException("The definition class `ForeignInputStream` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Shows the shape that every method of this class repeats. Enter the isolate, call the
         * matching native method, and turn a ForeignException into the original exception. The
         * finally block leaves the isolate, and the outer catch handles death of the isolate,
         * whether it happens on entry or during the call.
         */
        @Override
        public int available() throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                // enter can itself throw IsolateDeathException. That is why the outer try wraps
                // the enter call, and why no leave runs for a thread that was never entered.
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        return available0(isolateThread.getIsolateThreadId(), peer.getHandle());
                    } catch (ForeignException foreignException) {
                        // throwOriginalException rethrows the exception that was raised on the
                        // native side, rebuilt with the marshaller. The throw keyword only tells
                        // the compiler that this path does not return normally.
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    // The thread leaves the isolate both after a normal return and after the
                    // rethrown exception, so a failing stream call does not leave the thread
                    // inside the isolate.
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // handleIsolateDeath is relied on to throw the exception that is reported for a
                // dead isolate. The AssertionError only stops execution from falling off the end
                // if it ever returned.
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void close() throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        close0(isolateThread.getIsolateThreadId(), peer.getHandle());
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * mark and markSupported declare no IOException, but any unchecked exception thrown by the
         * remote stream still reaches the caller through the same throwOriginalException path.
         */
        @Override
        public void mark(int readlimit) {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        mark0(isolateThread.getIsolateThreadId(), peer.getHandle(), readlimit);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public boolean markSupported() {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        return markSupported0(isolateThread.getIsolateThreadId(), peer.getHandle());
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public int read() throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        return read0(isolateThread.getIsolateThreadId(), peer.getHandle());
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The caller's array goes straight to the native method. The end point reads into its own
         * buffer and writes back only the bytes it read, starting at off, so the rest of b is left
         * untouched.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        return read0(isolateThread.getIsolateThreadId(), peer.getHandle(), b, off, len);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The returned array is built by the end point with createHSArray, so the caller receives
         * an ordinary HotSpot byte array.
         */
        @Override
        public byte[] readAllBytes() throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        return readAllBytes0(isolateThread.getIsolateThreadId(), peer.getHandle());
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public byte[] readNBytes(int len) throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        return readNBytes0(isolateThread.getIsolateThreadId(), peer.getHandle(), len);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Unlike readNBytes(int), this overload fills the caller's array in place and returns the
         * count. The end point does the copy into b at off.
         */
        @Override
        public int readNBytes(byte[] b, int off, int len) throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        return readNBytes0(isolateThread.getIsolateThreadId(), peer.getHandle(), b, off, len);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void reset() throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        reset0(isolateThread.getIsolateThreadId(), peer.getHandle());
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * skip returns the count reported by the remote stream unchanged. skipNBytes below returns
         * nothing and reports problems only through exceptions.
         */
        @Override
        public long skip(long n) throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        return skip0(isolateThread.getIsolateThreadId(), peer.getHandle(), n);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void skipNBytes(long n) throws IOException {
            NativeIsolate isolate = peer.getIsolate();
            try {
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    try {
                        skipNBytes0(isolateThread.getIsolateThreadId(), peer.getHandle(), n);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * These native methods are bound by JNI name to the C entry points in HSToNativeEndPoint.
         * The first argument selects the isolate thread to run on, and the second is the peer
         * handle. Renaming a method here or on the entry point breaks that binding.
         */
        private static native int available0(long isolateThread, long objectId) throws IOException;

        private static native void close0(long isolateThread, long objectId) throws IOException;

        private static native void mark0(long isolateThread, long objectId, int readlimit);

        private static native boolean markSupported0(long isolateThread, long objectId);

        private static native int read0(long isolateThread, long objectId) throws IOException;

        /**
         * read0 and readNBytes0 are overloaded. Their entry point names therefore carry the JNI
         * argument-signature suffix, such as __JJ and __JJ_3BII, to tell the overloads apart.
         */
        private static native int read0(long isolateThread, long objectId, byte[] b, int off, int len) throws IOException;

        private static native byte[] readAllBytes0(long isolateThread, long objectId) throws IOException;

        private static native byte[] readNBytes0(long isolateThread, long objectId, int len) throws IOException;

        private static native int readNBytes0(long isolateThread, long objectId, byte[] b, int off, int len) throws IOException;

        private static native void reset0(long isolateThread, long objectId) throws IOException;

        private static native long skip0(long isolateThread, long objectId, long n) throws IOException;

        private static native void skipNBytes0(long isolateThread, long objectId, long n) throws IOException;
    }

    /**
     * Native-isolate side of the HotSpot-to-native direction. Each C entry point resolves the
     * handle to an InputStream, calls the requested method, and returns the result as a JNI value.
     * A Throwable is caught and raised as a pending exception in the calling HotSpot thread
     * through JNI.
     */
    private static final class HSToNativeEndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        /**
         * The entry point name is the JNI name of HSToNativeStartPoint.available0. In it, _00024
         * encodes the $ of the nested class name, which is how HotSpot finds this function. The
         * include attribute builds it only when the guest feature is enabled.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_available0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int available(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId) {
            // The outer try puts the catch outside the try-with-resources, so the JNI method scope
            // is already closed when the exception is converted. The void entry points below get
            // the same order from a single try, because resources close before a catch block runs.
            try {
                try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::available", jniEnv)) {
                    // resolve maps the long handle passed from HotSpot back to the InputStream
                    // registered under it in this isolate. A handle for another type, or an
                    // unknown handle, fails here and is reported like any other Throwable.
                    InputStream receiverObject = resolve(objectId, InputStream.class);
                    int endPointResult = receiverObject.available();
                    return endPointResult;
                }
            } catch (Throwable e) {
                // throwUsingJNI raises the marshalled exception in the calling HotSpot thread,
                // where the start point catches it as a ForeignException. The method still has to
                // return an int, hence the 0 that follows.
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_close0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void close(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::close", jniEnv)) {
                InputStream receiverObject = resolve(objectId, InputStream.class);
                receiverObject.close();
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_mark0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void mark(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId, int readlimit) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::mark", jniEnv)) {
                InputStream receiverObject = resolve(objectId, InputStream.class);
                receiverObject.mark(readlimit);
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_markSupported0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean markSupported(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId) {
            try {
                try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::markSupported", jniEnv)) {
                    InputStream receiverObject = resolve(objectId, InputStream.class);
                    boolean endPointResult = receiverObject.markSupported();
                    return endPointResult;
                }
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                return false;
            }
        }

        /**
         * The __JJ suffix selects the read0(long, long) overload, the single-byte read. Its -1
         * end-of-stream result is returned unchanged.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_read0__JJ", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int read(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId) {
            try {
                try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::read", jniEnv)) {
                    InputStream receiverObject = resolve(objectId, InputStream.class);
                    int endPointResult = receiverObject.read();
                    return endPointResult;
                }
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        /**
         * b is the caller's HotSpot array, passed as a JByteArray. The stream reads into a native
         * buffer first, and only the bytes actually read are copied across.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_read0__JJ_3BII", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int read(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId, JByteArray b, int off, int len) {
            try {
                try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::read", jniEnv)) {
                    InputStream receiverObject = resolve(objectId, InputStream.class);
                    // The buffer holds exactly len bytes and the stream writes from index 0. A
                    // negative len throws NegativeArraySizeException here, which goes back to the
                    // caller like any stream exception.
                    byte[] bOut = new byte[len];
                    int endPointResult = receiverObject.read(bOut, 0, len);
                    // Only a positive count is copied. For example, with off 4 and len 10, a
                    // stream that yields 6 bytes fills native bOut[0..6) and HotSpot b[4..10). A
                    // result of -1 or 0 copies nothing.
                    if (endPointResult > 0) {
                        arrayCopy(jniEnv, bOut, 0, b, off, endPointResult);
                    }
                    return endPointResult;
                }
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        /**
         * The returned array is an object reference, so the result is stored on the JNI method
         * scope and read back after the try closes that scope. The success and failure paths then
         * share the single return statement.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_readAllBytes0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JByteArray readAllBytes(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId) {
            JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::readAllBytes", jniEnv);
            try (JNIMethodScope sc = scope) {
                InputStream receiverObject = resolve(objectId, InputStream.class);
                byte[] endPointResult = receiverObject.readAllBytes();
                // createHSArray turns the native byte[] into a new HotSpot array, and that array
                // becomes the value returned to the native method's caller.
                scope.setObjectResult(createHSArray(jniEnv, endPointResult));
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                // On failure the scope result is set to a null pointer, so the method returns null
                // alongside the pending exception instead of whatever was stored earlier.
                scope.setObjectResult(nullPointer());
            }
            return (JByteArray) scope.getObjectResult();
        }

        /**
         * __JJI selects the readNBytes0(long, long, int) overload, which returns a fresh array, as
         * opposed to the array-filling overload below.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_readNBytes0__JJI", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JByteArray readNBytes(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId, int len) {
            JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::readNBytes", jniEnv);
            try (JNIMethodScope sc = scope) {
                InputStream receiverObject = resolve(objectId, InputStream.class);
                byte[] endPointResult = receiverObject.readNBytes(len);
                scope.setObjectResult(createHSArray(jniEnv, endPointResult));
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(nullPointer());
            }
            return (JByteArray) scope.getObjectResult();
        }

        /**
         * Mirrors the array read above: the stream fills a fresh native buffer from index 0, and
         * the result count of bytes is copied into HotSpot b at off. The existing contents of b
         * are never read.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_readNBytes0__JJ_3BII", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int readNBytes(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId, JByteArray b, int off, int len) {
            try {
                try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::readNBytes", jniEnv)) {
                    InputStream receiverObject = resolve(objectId, InputStream.class);
                    byte[] bOut = new byte[len];
                    // readNBytes keeps reading until len bytes arrive or the stream ends. With len
                    // 8 and only 5 bytes left, it returns 5, and those 5 bytes land in
                    // b[off..off+5).
                    int endPointResult = receiverObject.readNBytes(bOut, 0, len);
                    if (endPointResult > 0) {
                        arrayCopy(jniEnv, bOut, 0, b, off, endPointResult);
                    }
                    return endPointResult;
                }
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_reset0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void reset(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::reset", jniEnv)) {
                InputStream receiverObject = resolve(objectId, InputStream.class);
                receiverObject.reset();
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_skip0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long skip(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId, long n) {
            try {
                try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::skip", jniEnv)) {
                    InputStream receiverObject = resolve(objectId, InputStream.class);
                    long endPointResult = receiverObject.skip(n);
                    return endPointResult;
                }
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_isolate_ForeignInputStreamGen_00024HSToNativeStartPoint_skipNBytes0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void skipNBytes(JNIEnv jniEnv, @SuppressWarnings("unused") JClass jniClazz, @IsolateThreadContext long isolateThread, long objectId, long n) {
            try (JNIMethodScope scope = ForeignException.openJNIMethodScope("ForeignInputStreamGen::skipNBytes", jniEnv)) {
                InputStream receiverObject = resolve(objectId, InputStream.class);
                receiverObject.skipNBytes(n);
            } catch (Throwable e) {
                ForeignException.forThrowable(e, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }
    }

    /**
     * Start point used from native code to reach a stream that lives in HotSpot. Each method takes
     * the JNIEnv of the current JNIMethodScope, puts the peer's JNI object and the arguments in a
     * stack-allocated JValue array, and makes a static JNI call into NativeToHSEndPoint.
     */
    private static final class NativeToHSStartPoint extends ForeignInputStream {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final HSPeer peer;
        /**
         * Points at the shared JNIData cache, so the construction that fills the cache pays for
         * the class and method lookups once, and later instances reuse them.
         */
        final NativeToHSStartPoint.JNIData jniMethods_;

        static final class JNIData {

            /**
             * Filled by the first NativeToHSStartPoint constructor and read by every later one. It
             * is static, so one cache serves all instances in this isolate.
             */
            static NativeToHSStartPoint.JNIData cache_;

            final JClass endPointClass;
            final JNIMethod availableMethod;
            final JNIMethod closeMethod;
            final JNIMethod markMethod;
            final JNIMethod markSupportedMethod;
            final JNIMethod readMethod2;
            final JNIMethod readMethod3;
            final JNIMethod readAllBytesMethod;
            final JNIMethod readNBytesMethod2;
            final JNIMethod readNBytesMethod3;
            final JNIMethod resetMethod;
            final JNIMethod skipMethod;
            final JNIMethod skipNBytesMethod;

            JNIData(JNIEnv jniEnv) {
                // lookupClass resolves the end point class through JNI with the given environment.
                // Every findMethod call below depends on that class.
                endPointClass = lookupClass(jniEnv, com.oracle.truffle.polyglot.isolate.ForeignInputStreamGen.NativeToHSEndPoint.class);
                // read and readNBytes each appear twice because they are overloaded. Only the
                // descriptor separates the single-byte read from the array read, and the count
                // form of readNBytes from the array form.
                availableMethod = findMethod(jniEnv, endPointClass, true, "available", "(Ljava/io/InputStream;)I");
                closeMethod = findMethod(jniEnv, endPointClass, true, "close", "(Ljava/io/InputStream;)V");
                markMethod = findMethod(jniEnv, endPointClass, true, "mark", "(Ljava/io/InputStream;I)V");
                markSupportedMethod = findMethod(jniEnv, endPointClass, true, "markSupported", "(Ljava/io/InputStream;)Z");
                readMethod2 = findMethod(jniEnv, endPointClass, true, "read", "(Ljava/io/InputStream;)I");
                readMethod3 = findMethod(jniEnv, endPointClass, true, "read", "(Ljava/io/InputStream;[BII)I");
                readAllBytesMethod = findMethod(jniEnv, endPointClass, true, "readAllBytes", "(Ljava/io/InputStream;)[B");
                readNBytesMethod2 = findMethod(jniEnv, endPointClass, true, "readNBytes", "(Ljava/io/InputStream;I)[B");
                readNBytesMethod3 = findMethod(jniEnv, endPointClass, true, "readNBytes", "(Ljava/io/InputStream;[BII)I");
                resetMethod = findMethod(jniEnv, endPointClass, true, "reset", "(Ljava/io/InputStream;)V");
                skipMethod = findMethod(jniEnv, endPointClass, true, "skip", "(Ljava/io/InputStream;J)J");
                skipNBytesMethod = findMethod(jniEnv, endPointClass, true, "skipNBytes", "(Ljava/io/InputStream;J)V");
            }
        }

        /**
         * Reuses the cached JNIData when one exists. Otherwise it builds one with env and stores
         * it in cache_ before keeping it in this instance.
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
            throw new UnsupportedOperationException("The definition class `ForeignInputStream` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Shows the pattern shared by all methods here. Argument 0 of the JValue array is always
         * the peer's jobject, and a ForeignException from the HotSpot end point is turned back
         * into the original exception. The JNI environment comes from the active JNIMethodScope,
         * so calls must run inside one.
         */
        @Override
        public int available() throws IOException {
            try {
                // JNIMethodScope.env() returns the environment of the scope open on this thread.
                // It is not the JNIEnv the constructor received.
                JNIEnv jniEnv = JNIMethodScope.env();
                // StackValue allocates the JValue slots on the native stack. The count must equal
                // the number of Java parameters of the target method, receiver included: 1 here,
                // and 4 for the array reads.
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticInt(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.availableMethod, jniArgs);
            } catch (ForeignException foreignException) {
                // The isolate passed here comes from the HSPeer, and the marshaller rebuilds the
                // HotSpot-side exception as a Throwable in this isolate.
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                ForeignException.getJNICalls().callStaticVoid(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.closeMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void mark(int readlimit) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setInt(readlimit);
                ForeignException.getJNICalls().callStaticVoid(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.markMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public boolean markSupported() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.markSupportedMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public int read() throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticInt(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.readMethod2, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Data travels through a temporary HotSpot array instead of the caller's native array.
         * HotSpot reads into bOut at offset 0 for len bytes, and then the positive count is copied
         * into b at off.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                // NewByteArray creates a HotSpot array of len bytes. Because offset 0 is passed
                // below, bOut never needs to be as large as off + len.
                JByteArray bOut = NewByteArray(jniEnv, len);
                JValue jniArgs = StackValue.get(4, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject(bOut);
                jniArgs.addressOf(2).setInt(0);
                jniArgs.addressOf(3).setInt(len);
                int result = ForeignException.getJNICalls().callStaticInt(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.readMethod3, jniArgs);
                // For example, off 3 and len 8 with 5 bytes read: HotSpot fills bOut[0..5), and
                // arrayCopy moves those bytes into b[3..8). A result of -1 at end of stream copies
                // nothing.
                if (result > 0) {
                    arrayCopy(jniEnv, bOut, 0, b, off, result);
                }
                return result;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * callStaticJObject returns a HotSpot byte array, and createArray copies it into a new
         * native byte[] that is returned to the caller.
         */
        @Override
        public byte[] readAllBytes() throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return createArray(jniEnv, (JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.readAllBytesMethod, jniArgs));
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The count form sends len as a second JNI argument and converts the returned HotSpot
         * array the same way as readAllBytes.
         */
        @Override
        public byte[] readNBytes(int len) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setInt(len);
                return createArray(jniEnv, (JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.readNBytesMethod2, jniArgs));
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Unlike read(byte[], int, int) above, this copies all of b to HotSpot and passes the
         * caller's off. The bytes read are then copied back from bOut[off] into b[off], so both
         * arrays use the same indices.
         */
        @Override
        public int readNBytes(byte[] b, int off, int len) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(4, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                // createHSArray copies the whole caller array, so bOut is b.length long and off
                // and len keep the meaning they have for b.
                JByteArray bOut = createHSArray(jniEnv, b);
                jniArgs.addressOf(1).setJObject(bOut);
                jniArgs.addressOf(2).setInt(off);
                jniArgs.addressOf(3).setInt(len);
                int result = ForeignException.getJNICalls().callStaticInt(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.readNBytesMethod3, jniArgs);
                if (result > 0) {
                    // For example, off 2 and len 4 with all 4 bytes read: HotSpot fills
                    // bOut[2..6), and the same range is copied into b[2..6).
                    arrayCopy(jniEnv, bOut, off, b, off, result);
                }
                return result;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void reset() throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                ForeignException.getJNICalls().callStaticVoid(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.resetMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * n is passed as a JNI long in slot 1, and the long count returned by HotSpot is returned
         * unchanged.
         */
        @Override
        public long skip(long n) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setLong(n);
                return ForeignException.getJNICalls().callStaticLong(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.skipMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        @Override
        public void skipNBytes(long n) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setLong(n);
                ForeignException.getJNICalls().callStaticVoid(jniEnv, this.jniMethods_.endPointClass, this.jniMethods_.skipNBytesMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }
    }

    private static class NativeToHSEndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @JNIEntryPoint
        static int available(InputStream receiverObject) {
            try {
                int endPointResult = receiverObject.available();
                return endPointResult;
            } catch (Throwable e) {
                // The marshaller packs the caught exception into the ForeignException that crosses
                // back over JNI. The start point then unpacks it with throwOriginalException.
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void close(InputStream receiverObject) {
            try {
                receiverObject.close();
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void mark(InputStream receiverObject, int readlimit) {
            try {
                receiverObject.mark(readlimit);
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean markSupported(InputStream receiverObject) {
            try {
                boolean endPointResult = receiverObject.markSupported();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int read(InputStream receiverObject) {
            try {
                int endPointResult = receiverObject.read();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        /**
         * b is the temporary HotSpot array made by the start point, so off is 0 and len equals
         * b.length in the calls that the start point makes.
         */
        @JNIEntryPoint
        static int read(InputStream receiverObject, byte[] b, int off, int len) {
            try {
                int endPointResult = receiverObject.read(b, off, len);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static byte[] readAllBytes(InputStream receiverObject) {
            try {
                byte[] endPointResult = receiverObject.readAllBytes();
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static byte[] readNBytes(InputStream receiverObject, int len) {
            try {
                byte[] endPointResult = receiverObject.readNBytes(len);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        /**
         * Here b is a full copy of the native caller's array. off and len are the caller's own
         * values, and the native side copies back the same range that is filled here.
         */
        @JNIEntryPoint
        static int readNBytes(InputStream receiverObject, byte[] b, int off, int len) {
            try {
                int endPointResult = receiverObject.readNBytes(b, off, len);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void reset(InputStream receiverObject) {
            try {
                receiverObject.reset();
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long skip(InputStream receiverObject, long n) {
            try {
                long endPointResult = receiverObject.skip(n);
                return endPointResult;
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void skipNBytes(InputStream receiverObject, long n) {
            try {
                receiverObject.skipNBytes(n);
            } catch (Throwable e) {
                throw ForeignException.forThrowable(e, throwableMarshaller);
            }
        }
    }

    /**
     * Start point for a stream in another process. Each method writes a message id, the peer
     * handle and the arguments into a byte buffer, exchanges it with sendAndReceive, and decodes
     * the reply in the order that ProcessToProcessEndPoint writes it.
     */
    private static final class ProcessToProcessStartPoint extends ForeignInputStream {

        /**
         * Puts the service id for ForeignInputStream in the upper 16 bits, so that method ids can
         * be ORed into the lower 16. For example, if the service id were 3, SERVICE_SCOPE is
         * 0x30000 and a read with READ_ARRAY_ID is sent as 0x30005.
         */
        private static final int SERVICE_SCOPE = (lookupServiceId(ForeignInputStream.class)) << Short.SIZE;

        /**
         * The ids are local to this service and must stay below 65536, because dispatch keeps only
         * the low 16 bits. Each one must equal the matching case label in dispatch.
         */
        private static final int AVAILABLE_ID = 0;
        private static final int CLOSE_ID = 1;
        private static final int MARK_ID = 2;
        private static final int MARK_SUPPORTED_ID = 3;
        private static final int READ_SINGLE_ID = 4;
        private static final int READ_ARRAY_ID = 5;
        private static final int READ_ALL_BYTES_ID = 6;
        private static final int READ_N_BYTES_COUNT_ID = 7;
        private static final int READ_N_BYTES_ARRAY_ID = 8;
        private static final int RESET_ID = 9;
        private static final int SKIP_ID = 10;
        private static final int SKIP_N_BYTES_ID = 11;

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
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
            throw new UnsupportedOperationException("The definition class `ForeignInputStream` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Message layout is a 4-byte id followed by the 8-byte handle. The reply carries one int,
         * the value of available on the remote stream.
         */
        @Override
        public int available() throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    BinaryInput marshalledResult;
                    // The estimate is the starting size of the output buffer: 4 + 8 = 12 bytes for
                    // a call whose only parameter is the handle.
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES; // receiver id
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | AVAILABLE_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        // sendAndReceive blocks for the reply. A ForeignException means the remote
                        // method threw, and the exception is rebuilt locally with the same
                        // marshaller as the other transports.
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    return marshalledResult.readInt();
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Void calls send the same id and handle layout but ignore the reply entirely.
         */
        @Override
        public void close() throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES; // receiver id
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | CLOSE_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // Call to void method, no result to decode
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void mark(int readlimit) {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    // The id, the handle and readlimit make 4 + 8 + 4 = 16 bytes, which is exactly
                    // what is written.
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES + // receiver id
                                    Integer.BYTES;
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | MARK_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeInt(readlimit);
                    try {
                        isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // Call to void method, no result to decode
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public boolean markSupported() {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    BinaryInput marshalledResult;
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES; // receiver id
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | MARK_SUPPORTED_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // The end point writes the remote result with writeBoolean, so it must be read
                    // back with readBoolean.
                    return marshalledResult.readBoolean();
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The single-byte read uses READ_SINGLE_ID. The reply int is the byte value, or -1 at end
         * of stream, returned as it is.
         */
        @Override
        public int read() throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    BinaryInput marshalledResult;
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES; // receiver id
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | READ_SINGLE_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    return marshalledResult.readInt();
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    BinaryInput marshalledResult;
                    // Reserves space as if len bytes of data were sent. For len 100 this is 4 + 8
                    // + 1 + 100 + 4 + 4 = 121 bytes, although only the id, handle, off, len and
                    // one flag byte are written below.
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES + // receiver id
                                    Byte.BYTES + len * Byte.BYTES + Integer.BYTES + Integer.BYTES;
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | READ_ARRAY_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // The end point reads off, len and then the flag in this same order.
                    // Reordering these writes on one side only would misread every later field.
                    marshalledParametersOutput.writeInt(off);
                    marshalledParametersOutput.writeInt(len);
                    // Only whether b is null is sent, never its contents. The far side reads into
                    // a fresh buffer of len bytes, or passes null to the stream when the flag is
                    // false.
                    if (b != null) {
                        marshalledParametersOutput.writeBoolean(true);
                    } else {
                        marshalledParametersOutput.writeBoolean(false);
                    }
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // The reply is the count followed by that many bytes. For example, off 4 with
                    // a reply of 6 reads the 6 data bytes into b[4..10). A count of -1 or 0 reads
                    // nothing more.
                    int result = marshalledResult.readInt();
                    if (b != null && result > 0) {
                        marshalledResult.read(b, off, result);
                    }
                    return result;
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The reply is an int length followed by that many bytes. A length of -1 encodes a null
         * array, so both an empty array and null round-trip distinctly.
         */
        @Override
        public byte[] readAllBytes() throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    BinaryInput marshalledResult;
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES; // receiver id
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | READ_ALL_BYTES_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    byte[] result;
                    // For example, a reply length of 3 allocates a 3-byte array and reads 3 bytes.
                    // A reply of -1 skips allocation and returns null.
                    int length1 = marshalledResult.readInt();
                    if (length1 != -1) {
                        result = new byte[length1];
                        marshalledResult.read(result, 0, length1);
                    } else {
                        result = null;
                    }
                    return result;
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Sends len as an extra int after the handle. The reply uses the same length-prefixed
         * array format as readAllBytes, including -1 for null.
         */
        @Override
        public byte[] readNBytes(int len) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    BinaryInput marshalledResult;
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES + // receiver id
                                    Integer.BYTES;
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | READ_N_BYTES_COUNT_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeInt(len);
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    byte[] result;
                    int length1 = marshalledResult.readInt();
                    if (length1 != -1) {
                        result = new byte[length1];
                        marshalledResult.read(result, 0, length1);
                    } else {
                        result = null;
                    }
                    return result;
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Sends the full contents of b, because readNBytes on the far side writes into that copy
         * at off. The reply is the count followed by the bytes from that range.
         */
        @Override
        public int readNBytes(byte[] b, int off, int len) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    BinaryInput marshalledResult;
                    // For b.length 10 the estimate is 4 + 8 + (10 + 4) + 4 + 4 = 34 bytes, which
                    // equals what is written: the id, the handle, the length, ten data bytes, off
                    // and len. A null b counts as zero data bytes.
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES + // receiver id
                                    ((b != null ? b.length : 0) * Byte.BYTES + Integer.BYTES) + Integer.BYTES + Integer.BYTES;
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | READ_N_BYTES_ARRAY_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    // A length prefix of -1 marks a null array. The end point then passes null to
                    // readNBytes, just as a local call with null would.
                    if (b != null) {
                        marshalledParametersOutput.writeInt(b.length);
                        marshalledParametersOutput.write(b, 0, b.length);
                    } else {
                        marshalledParametersOutput.writeInt(-1);
                    }
                    marshalledParametersOutput.writeInt(off);
                    marshalledParametersOutput.writeInt(len);
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    int result = marshalledResult.readInt();
                    // Bytes are copied back to the same offset they were read into remotely. With
                    // off 2 and a result of 5, the reply data fills b[2..7).
                    if (b != null && result > 0) {
                        marshalledResult.read(b, off, result);
                    }
                    return result;
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        @Override
        public void reset() throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES; // receiver id
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | RESET_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    try {
                        isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // Call to void method, no result to decode
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * n goes out as a long after the handle, and the long the remote skip returns is the
         * result.
         */
        @Override
        public long skip(long n) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    BinaryInput marshalledResult;
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES + // receiver id
                                    Long.BYTES;
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SKIP_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeLong(n);
                    try {
                        marshalledResult = isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    return marshalledResult.readLong();
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Uses the same request layout as skip but expects no reply data. A failure surfaces only
         * as the rebuilt exception.
         */
        @Override
        public void skipNBytes(long n) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                ProcessIsolateThread isolateThread = isolate.enter();
                try {
                    BinaryOutput marshalledParametersOutput;
                    int marshalledParametersSizeEstimate = Integer.BYTES + // message id
                                    Long.BYTES + // receiver id
                                    Long.BYTES;
                    marshalledParametersOutput = ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SKIP_N_BYTES_ID);
                    // Skipped parameter: this
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    marshalledParametersOutput.writeLong(n);
                    try {
                        isolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(isolate, throwableMarshaller);
                    }
                    // Call to void method, no result to decode
                } finally {
                    isolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                AsCancelledOrPolyglotException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    /**
     * Receiving side of the process transport, reached through dispatch. Each method reads the
     * handle and the parameters in the order the start point wrote them, calls the stream, and
     * writes any result into a reply buffer. The message id is not in the input it reads, since
     * dispatch already received it separately.
     */
    private static final class ProcessToProcessEndPoint {

        /**
         * The first field each handler reads is the 8-byte handle, which resolve maps to the
         * InputStream registered in this process.
         */
        static BinaryOutput available(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            int endPointResult = receiverObject.available();
            // The reply reuses the buffer of the parameter input, so every handler claims it only
            // after it has read all of its parameters.
            BinaryOutput marshalledResultOutput = BinaryOutput.claimBuffer(marshalledParametersInput);
            marshalledResultOutput.writeInt(endPointResult);
            return marshalledResultOutput;
        }

        static BinaryOutput close(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            receiverObject.close();
            // Returning null means the reply has no payload. The start points of void methods
            // never decode one.
            return null;
        }

        static BinaryOutput mark(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            int readlimit = marshalledParametersInput.readInt();
            receiverObject.mark(readlimit);
            return null;
        }

        static BinaryOutput markSupported(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            boolean endPointResult = receiverObject.markSupported();
            BinaryOutput marshalledResultOutput = BinaryOutput.claimBuffer(marshalledParametersInput);
            marshalledResultOutput.writeBoolean(endPointResult);
            return marshalledResultOutput;
        }

        static BinaryOutput readSingle(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            int endPointResult = receiverObject.read();
            BinaryOutput marshalledResultOutput = BinaryOutput.claimBuffer(marshalledParametersInput);
            marshalledResultOutput.writeInt(endPointResult);
            return marshalledResultOutput;
        }

        /**
         * Decodes off, len and the null flag, then reads into a local buffer instead of an array
         * at off. The reply holds the count and then the count bytes taken from index 0 of that
         * buffer.
         */
        static BinaryOutput readArray(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            int off = marshalledParametersInput.readInt();
            int len = marshalledParametersInput.readInt();
            byte[] b;
            // A true flag allocates len bytes, and a negative len fails here with
            // NegativeArraySizeException. A false flag passes null on to the stream.
            if (marshalledParametersInput.readBoolean()) {
                b = new byte[len];
            } else {
                b = null;
            }
            // The local buffer holds only len bytes; the caller applies off when copying back.
            int endPointResult = receiverObject.read(b, 0, len);
            BinaryOutput marshalledResultOutput = BinaryOutput.claimBuffer(marshalledParametersInput);
            marshalledResultOutput.writeInt(endPointResult);
            // Data is written only for a positive count, matching the start point, which reads
            // bytes only when the count it decodes is positive.
            if (b != null && endPointResult > 0) {
                marshalledResultOutput.write(b, 0, endPointResult);
            }
            return marshalledResultOutput;
        }

        /**
         * Writes the length and the bytes of the array, or -1 when the stream returned null, which
         * is the form the start point decodes.
         */
        static BinaryOutput readAllBytes(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            byte[] endPointResult = receiverObject.readAllBytes();
            BinaryOutput marshalledResultOutput = BinaryOutput.claimBuffer(marshalledParametersInput);
            if (endPointResult != null) {
                marshalledResultOutput.writeInt(endPointResult.length);
                marshalledResultOutput.write(endPointResult, 0, endPointResult.length);
            } else {
                marshalledResultOutput.writeInt(-1);
            }
            return marshalledResultOutput;
        }

        /**
         * len is read after the handle, the same order in which the start point wrote it.
         */
        static BinaryOutput readNBytesCount(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            int len = marshalledParametersInput.readInt();
            byte[] endPointResult = receiverObject.readNBytes(len);
            BinaryOutput marshalledResultOutput = BinaryOutput.claimBuffer(marshalledParametersInput);
            if (endPointResult != null) {
                marshalledResultOutput.writeInt(endPointResult.length);
                marshalledResultOutput.write(endPointResult, 0, endPointResult.length);
            } else {
                marshalledResultOutput.writeInt(-1);
            }
            return marshalledResultOutput;
        }

        /**
         * Rebuilds the caller's array from its length prefix and contents, lets readNBytes fill it
         * at off, and replies with the count and only the bytes of that range.
         */
        static BinaryOutput readNBytesArray(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            // -1 is the null marker written by the start point. Any other value is the number of
            // array bytes that follow.
            int bLength = marshalledParametersInput.readInt();
            byte[] b;
            if (bLength != -1) {
                b = new byte[bLength];
                marshalledParametersInput.read(b, 0, bLength);
            } else {
                b = null;
            }
            int off = marshalledParametersInput.readInt();
            int len = marshalledParametersInput.readInt();
            int endPointResult = receiverObject.readNBytes(b, off, len);
            BinaryOutput marshalledResultOutput = BinaryOutput.claimBuffer(marshalledParametersInput);
            marshalledResultOutput.writeInt(endPointResult);
            if (b != null && endPointResult > 0) {
                // The bytes written start at off, not at 0, because this buffer is a full copy of
                // the caller's array and the caller reads them back into the same offset.
                marshalledResultOutput.write(b, off, endPointResult);
            }
            return marshalledResultOutput;
        }

        static BinaryOutput reset(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            receiverObject.reset();
            return null;
        }

        /**
         * n is read as a long after the handle. The count skip returns is sent back as a long.
         */
        static BinaryOutput skip(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            long n = marshalledParametersInput.readLong();
            long endPointResult = receiverObject.skip(n);
            BinaryOutput marshalledResultOutput = BinaryOutput.claimBuffer(marshalledParametersInput);
            marshalledResultOutput.writeLong(endPointResult);
            return marshalledResultOutput;
        }

        static BinaryOutput skipNBytes(@SuppressWarnings("unused") ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
            InputStream receiverObject = resolve(marshalledParametersInput.readLong(), InputStream.class);
            long n = marshalledParametersInput.readLong();
            receiverObject.skipNBytes(n);
            return null;
        }
    }

    /**
     * Routes a process message to its end point handler. methodId carries the service scope in its
     * upper bits, which are ignored here. Any exception from a handler propagates out of dispatch
     * unchanged.
     */
    static BinaryOutput dispatch(int methodId, ProcessIsolate isolate, BinaryInput marshalledParametersInput) throws Throwable {
        BinaryOutput marshalledResult;
        // Masking with 0xFFFF drops the service scope. For example, 0x30005 becomes 5, which
        // selects readArray.
        switch (methodId & 0xFFFF) {
            case ProcessToProcessStartPoint.AVAILABLE_ID:
                marshalledResult = ProcessToProcessEndPoint.available(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.CLOSE_ID:
                marshalledResult = ProcessToProcessEndPoint.close(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.MARK_ID:
                marshalledResult = ProcessToProcessEndPoint.mark(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.MARK_SUPPORTED_ID:
                marshalledResult = ProcessToProcessEndPoint.markSupported(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.READ_SINGLE_ID:
                marshalledResult = ProcessToProcessEndPoint.readSingle(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.READ_ARRAY_ID:
                marshalledResult = ProcessToProcessEndPoint.readArray(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.READ_ALL_BYTES_ID:
                marshalledResult = ProcessToProcessEndPoint.readAllBytes(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.READ_N_BYTES_COUNT_ID:
                marshalledResult = ProcessToProcessEndPoint.readNBytesCount(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.READ_N_BYTES_ARRAY_ID:
                marshalledResult = ProcessToProcessEndPoint.readNBytesArray(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.RESET_ID:
                marshalledResult = ProcessToProcessEndPoint.reset(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.SKIP_ID:
                marshalledResult = ProcessToProcessEndPoint.skip(isolate, marshalledParametersInput);
                break;
            case ProcessToProcessStartPoint.SKIP_N_BYTES_ID:
                marshalledResult = ProcessToProcessEndPoint.skipNBytes(isolate, marshalledParametersInput);
                break;
            default:
                // The message includes the full unmasked id, service bits included, which shows
                // which service the stray message was sent for.
                throw new IllegalArgumentException("Unknown message id " + methodId);
        }
        return marshalledResult;
    }
}
