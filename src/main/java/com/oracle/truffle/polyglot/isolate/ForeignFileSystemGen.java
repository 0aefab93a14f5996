/*
 * Carries the polyglot FileSystem interface across an isolate boundary over two transports. With a
 * process isolate, ProcessToProcessStartPoint writes each call as one message, SERVICE_SCOPE |
 * method id, then the receiver handle, path handles and marshalled arguments; on the far side
 * dispatch routes by the low 16 bits to ProcessToProcessEndPoint, which resolves the handles,
 * calls the real FileSystem and answers with a handle for any result. With an HSPeer,
 * NativeToHSStartPoint packs only the non-object arguments into a Java byte array and calls the
 * static entry methods of NativeToHSEndPoint through method ids cached in JNIData. Path and
 * channel results come back as wrappers on the same isolate, a 0 handle or null reference as null,
 * and far-side exceptions are rethrown as the originals.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.graalvm.word.WordFactory.nullPointer;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Set;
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
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.ForeignObject;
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
import org.graalvm.nativebridge.TypeLiteral;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.polyglot.io.FileSystem;

/**
 * Holds the factories, which pick a start point by peer type, and dispatch, which routes incoming
 * process-isolate messages to ProcessToProcessEndPoint.
 */
final class ForeignFileSystemGen {

    /**
     * Gates the HSPeer start point; create(Peer) asks it anew on each call with an HSPeer rather
     * than keeping a boolean.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * A process peer needs no isolate entry; the start point only keeps the peer.
     */
    static ForeignFileSystem create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * The env is used only while JNIData is still empty, to look up the endpoint class and its
     * methods.
     */
    static ForeignFileSystem create(HSPeer peer, JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Picks the transport by the peer's runtime class.
     */
    static ForeignFileSystem create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        if (peer instanceof HSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                // Entering the HotSpot isolate provides the JNIEnv the constructor needs for a
                // first JNIData lookup; leave runs in finally even if that lookup throws.
                HSIsolateThread isolateThread = ((HSPeer) peer).getIsolate().enter();
                try {
                    return create((HSPeer) peer, isolateThread.getJNIEnv());
                } finally {
                    isolateThread.leave();
                }
            } else {
                // HSPeers are refused whenever the include supplier answers false.
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
            }
        }
        // Reached for any other peer type and for null, which instanceof never matches; the
        // message then names the peer as `null`.
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Method ids fill the low 16 bits of a message id, and start point and dispatch read the same
     * constants, so both sides always agree. PARSE_PATH$1 is parsePath(String), PARSE_PATH$2 is
     * parsePath(URI).
     */
    private static final int CHECK_ACCESS_ID = 0;
    private static final int CREATE_DIRECTORY_ID = 1;
    private static final int DELETE_ID = 2;
    private static final int NEW_BYTE_CHANNEL_ID = 3;
    private static final int PARSE_PATH$1_ID = 4;
    private static final int PARSE_PATH$2_ID = 5;
    private static final int TO_ABSOLUTE_PATH_ID = 6;
    private static final int TO_REAL_PATH_ID = 7;

    /**
     * Called on the side that owns the real file system; the handler it picks reads the rest of
     * the message and returns the reply, or null for a void method.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        // Masks off the service scope in the upper bits: with a service id of 3, parsePath(String)
        // sends (3 << 16) | 4 = 196612, and 196612 & 0xffff = 4 selects parsePath$1.
        switch (messageId & 0xffff) {
            case CHECK_ACCESS_ID: {
                output = ProcessToProcessEndPoint.checkAccess(processIsolate, binaryInput);
                break;
            }
            case CREATE_DIRECTORY_ID: {
                output = ProcessToProcessEndPoint.createDirectory(processIsolate, binaryInput);
                break;
            }
            case DELETE_ID: {
                output = ProcessToProcessEndPoint.delete(processIsolate, binaryInput);
                break;
            }
            case NEW_BYTE_CHANNEL_ID: {
                output = ProcessToProcessEndPoint.newByteChannel(processIsolate, binaryInput);
                break;
            }
            case PARSE_PATH$1_ID: {
                output = ProcessToProcessEndPoint.parsePath$1(processIsolate, binaryInput);
                break;
            }
            case PARSE_PATH$2_ID: {
                output = ProcessToProcessEndPoint.parsePath$2(processIsolate, binaryInput);
                break;
            }
            case TO_ABSOLUTE_PATH_ID: {
                output = ProcessToProcessEndPoint.toAbsolutePath(processIsolate, binaryInput);
                break;
            }
            case TO_REAL_PATH_ID: {
                output = ProcessToProcessEndPoint.toRealPath(processIsolate, binaryInput);
                break;
            }
            default:
                // The error shows the full id, scope bits included.
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        // Void methods leave output null, meaning no reply body.
        return output;
    }

    /**
     * Caller side over a process isolate: each FileSystem call becomes one request sent through
     * the peer's isolate and one awaited reply.
     */
    private static final class ProcessToProcessStartPoint extends ForeignFileSystem {

        /**
         * The service id is placed in bits 16 and up, leaving the low 16 bits for the method ids;
         * it is looked up once when the class initializes.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignFileSystem.class) << 16;

        /**
         * Marshallers for the argument types that are not sent as handles, looked up once from
         * PolyglotMarshallerConfig; throwableMarshaller decodes exceptions raised on the far side.
         */
        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Set<? extends AccessMode>> setOfAccessModeMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> setOfOpenOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            fileAttributeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<FileAttribute<?>>() {}, new Class[0]);
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class);
            setOfAccessModeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {}, new Class[0]);
            setOfOpenOptionMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {}, new Class[0]);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        /**
         * Fixed at construction; setPeer refuses any change.
         */
        private final ProcessPeer peer;

        ProcessToProcessStartPoint(final ProcessPeer peer) {
            this.peer = peer;
        }

        @Override
        public ProcessPeer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            throw new UnsupportedOperationException("The definition class `ForeignFileSystem` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Each method of this class follows one pattern: enter the isolate, write id, receiver
         * handle and arguments, send and wait, leave in finally, and pass isolate death to the
         * cancellation handler.
         */
        @Override
        public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                // enter attaches this thread; the resource warning is suppressed because leave in
                // the finally below, not close, ends the attachment.
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 24 + setOfAccessModeMarshaller.inferSize(modes) + (linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0);
                    // The size is an initial capacity: 24 = 4 (message id) + 8 (receiver) + 8
                    // (path handle) + 4 (array count), plus the set's inferred size and the first
                    // link option's size times the count, so 2 options of n bytes each give 24 +
                    // modes + 2n.
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | CHECK_ACCESS_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: path */
                    marshalledParametersOutput.writeLong(((ForeignObject) path).getPeer().getHandle());
                    /* Parameter: modes */
                    setOfAccessModeMarshaller.write(marshalledParametersOutput, modes);
                    /* Parameter: linkOptions */
                    if (linkOptions != null) {
                        // The count comes first so the endpoint knows how many options to read
                        // back.
                        marshalledParametersOutput.writeInt(linkOptions.length);
                        for (LinkOption e : linkOptions) {
                            linkOptionMarshaller.write(marshalledParametersOutput, e);
                        }
                    } else {
                        // -1 stands for a null array, kept apart from a count of 0 for an empty
                        // one; the endpoint turns -1 back into null.
                        marshalledParametersOutput.writeInt(-1);
                    }
                    /* Send request and wait for response */
                    try {
                        // Blocks until the far side answers; checkAccess has no result, so the
                        // reply is not read.
                        processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        // Rethrows what the far side raised, decoded with throwableMarshaller, so
                        // callers see for example the original IOException.
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                } finally {
                    // Runs on success and failure alike, so the thread never stays attached.
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // Isolate death, such as after the isolate was closed, goes to the cancellation
                // handler of IsolateDeathHandlerSupport instead of escaping as
                // IsolateDeathException.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                // Only reached if the handler returns normally.
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Same pattern as checkAccess, with the directory sent as a handle and the attributes
         * marshalled.
         */
        @Override
        public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 24 + (attrs != null && attrs.length > 0 ? attrs.length * fileAttributeMarshaller.inferSize(attrs[0]) : 0);
                    // 24 = 4 (id) + 8 (receiver) + 8 (dir handle) + 4 (attribute count); there is
                    // no set argument here.
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | CREATE_DIRECTORY_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: dir */
                    marshalledParametersOutput.writeLong(((ForeignObject) dir).getPeer().getHandle());
                    /* Parameter: attrs */
                    if (attrs != null) {
                        marshalledParametersOutput.writeInt(attrs.length);
                        for (FileAttribute<?> e : attrs) {
                            fileAttributeMarshaller.write(marshalledParametersOutput, e);
                        }
                    } else {
                        marshalledParametersOutput.writeInt(-1);
                    }
                    /* Send request and wait for response */
                    try {
                        // No result is read; a successful reply only confirms the directory was
                        // made.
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

        /**
         * Both arguments are objects, so the message carries handles only.
         */
        @Override
        public void delete(Path path) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    // 20 = 4 (id) + 8 (receiver) + 8 (path handle), with nothing marshalled.
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | DELETE_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: path */
                    marshalledParametersOutput.writeLong(((ForeignObject) path).getPeer().getHandle());
                    /* Send request and wait for response */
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

        /**
         * Same pattern as checkAccess, but the reply carries a channel handle.
         */
        @Override
        public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 24 + setOfOpenOptionMarshaller.inferSize(options) + (attrs != null && attrs.length > 0 ? attrs.length * fileAttributeMarshaller.inferSize(attrs[0]) : 0);
                    // 24 = 4 + 8 + 8 + 4, plus the options set's size and the attribute sizes
                    // estimated from the first one.
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | NEW_BYTE_CHANNEL_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: path */
                    marshalledParametersOutput.writeLong(((ForeignObject) path).getPeer().getHandle());
                    /* Parameter: options */
                    setOfOpenOptionMarshaller.write(marshalledParametersOutput, options);
                    /* Parameter: attrs */
                    if (attrs != null) {
                        marshalledParametersOutput.writeInt(attrs.length);
                        for (FileAttribute<?> e : attrs) {
                            fileAttributeMarshaller.write(marshalledParametersOutput, e);
                        }
                    } else {
                        marshalledParametersOutput.writeInt(-1);
                    }
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        // Unlike the void methods, the reply is kept to read the result handle.
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    // The channel itself stays on the far side; only its handle travels.
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    // A 0 handle means the far side returned null; otherwise the wrapper forwards
                    // channel calls to the same isolate.
                    return startPointResultForeignObjectHandle != 0 ? ForeignSeekableByteChannelGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                // In methods that return a value this throw also ends the path, so no return is
                // needed after the handler call.
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The path string is sent as text; the far side parses it and answers with a Path handle.
         */
        @Override
        public Path parsePath(String path) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 17 + (path != null ? path.length() : 0);
                    // 17 plus the string's char count, 0 for null; for example "notes" gives an
                    // estimate of 22.
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | PARSE_PATH$1_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: path */
                    marshalledParametersOutput.writeString(path);
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    // A non-zero handle becomes a Path wrapper; later calls such as resolve or
                    // delete pass that wrapper's handle back.
                    return startPointResultForeignObjectHandle != 0 ? ForeignPathGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The URI is marshalled rather than sent as a handle.
         */
        @Override
        public Path parsePath(URI uri) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12 + uRIMarshaller.inferSize(uri);
                    // 12 = 4 (id) + 8 (receiver), plus the URI's inferred size; there is no count
                    // field.
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | PARSE_PATH$2_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: uri */
                    uRIMarshaller.write(marshalledParametersOutput, uri);
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? ForeignPathGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Sends the path handle and wraps the absolute Path that comes back.
         */
        @Override
        public Path toAbsolutePath(Path path) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    // 20 = 4 (id) + 8 (receiver) + 8 (path handle).
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | TO_ABSOLUTE_PATH_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: path */
                    marshalledParametersOutput.writeLong(((ForeignObject) path).getPeer().getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? ForeignPathGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Like checkAccess without the access modes, returning the real Path as a handle.
         */
        @Override
        public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 24 + (linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0);
                    // 24 = 4 + 8 + 8 + 4, plus the link options.
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | TO_REAL_PATH_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: path */
                    marshalledParametersOutput.writeLong(((ForeignObject) path).getPeer().getHandle());
                    /* Parameter: linkOptions */
                    if (linkOptions != null) {
                        marshalledParametersOutput.writeInt(linkOptions.length);
                        for (LinkOption e : linkOptions) {
                            linkOptionMarshaller.write(marshalledParametersOutput, e);
                        }
                    } else {
                        marshalledParametersOutput.writeInt(-1);
                    }
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    // The same 0-to-null rule as the other Path results.
                    return startPointResultForeignObjectHandle != 0 ? ForeignPathGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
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
     * Runs in the process that owns the real FileSystem; each handler reads the request in exactly
     * the order its start point wrote it. binaryInput arrives after the message id, so the first
     * long is the receiver handle.
     */
    private static final class ProcessToProcessEndPoint {

        /**
         * No throwable marshaller here: the handlers declare throws Throwable and leave exceptions
         * to whoever called dispatch.
         */
        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Set<? extends AccessMode>> setOfAccessModeMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> setOfOpenOptionMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            fileAttributeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<FileAttribute<?>>() {}, new Class[0]);
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class);
            setOfAccessModeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {}, new Class[0]);
            setOfOpenOptionMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {}, new Class[0]);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        static BinaryOutput checkAccess(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            // Resolves handles back to the objects ReferenceHandles.create registered, checked as
            // FileSystem and Path.
            FileSystem receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            // Reading order mirrors the start point: receiver, path, modes, then the link option
            // count and items.
            Set<? extends AccessMode> modes = setOfAccessModeMarshaller.read(processIsolate, binaryInput);
            /* Parameter: linkOptions */
            LinkOption[] linkOptions;
            // -1 restores a null array; any other count, 0 included, builds an array of that size.
            int linkoptionscount = binaryInput.readInt();
            if (linkoptionscount != -1) {
                linkOptions = new LinkOption[linkoptionscount];
                for (int i = 0; i < linkoptionscount; i++) {
                    LinkOption e = linkOptionMarshaller.read(processIsolate, binaryInput);
                    linkOptions[i] = e;
                }
            } else {
                linkOptions = null;
            }
            // Exceptions from the real file system leave here unchanged.
            receiverObject.checkAccess(path, modes, linkOptions);
            // null: there is no reply body for a void method.
            return null;
        }

        /**
         * Reads receiver, directory handle and attributes, in the start point's order.
         */
        static BinaryOutput createDirectory(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            FileSystem receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), FileSystem.class);
            Path dir = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            /* Parameter: attrs */
            FileAttribute<?>[] attrs;
            int attrscount = binaryInput.readInt();
            if (attrscount != -1) {
                attrs = new FileAttribute<?>[attrscount];
                for (int i = 0; i < attrscount; i++) {
                    FileAttribute<?> e = fileAttributeMarshaller.read(processIsolate, binaryInput);
                    attrs[i] = e;
                }
            } else {
                attrs = null;
            }
            // The attribute array may be null when the caller passed null.
            receiverObject.createDirectory(dir, attrs);
            return null;
        }

        /**
         * Only two handles to resolve; nothing else is in the message.
         */
        static BinaryOutput delete(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            FileSystem receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            receiverObject.delete(path);
            return null;
        }

        /**
         * Reads receiver, path, options set and attributes, then answers with a handle to the new
         * channel.
         */
        static BinaryOutput newByteChannel(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            FileSystem receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Set<? extends OpenOption> options = setOfOpenOptionMarshaller.read(processIsolate, binaryInput);
            /* Parameter: attrs */
            FileAttribute<?>[] attrs;
            int attrscount = binaryInput.readInt();
            if (attrscount != -1) {
                attrs = new FileAttribute<?>[attrscount];
                for (int i = 0; i < attrscount; i++) {
                    FileAttribute<?> e = fileAttributeMarshaller.read(processIsolate, binaryInput);
                    attrs[i] = e;
                }
            } else {
                attrs = null;
            }
            // The channel stays here and keeps the file open until the caller closes it through
            // its wrapper.
            SeekableByteChannel endPointResult = receiverObject.newByteChannel(path, options, attrs);
            // The reply output comes from the request input through claimBuffer.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            // Only the channel's handle goes back; the start point turns a 0 handle into null.
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * The path arrives as a string, read with readString to match writeString on the sending
         * side.
         */
        static BinaryOutput parsePath$1(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            FileSystem receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), FileSystem.class);
            String path = binaryInput.readString();
            // The Path is parsed by this side's file system and kept here; the reply holds its
            // handle.
            Path endPointResult = receiverObject.parsePath(path);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * The URI is read with the same marshaller type the start point wrote it with.
         */
        static BinaryOutput parsePath$2(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            FileSystem receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), FileSystem.class);
            URI uri = uRIMarshaller.read(processIsolate, binaryInput);
            Path endPointResult = receiverObject.parsePath(uri);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Resolves the path handle and answers with a handle to the absolute path.
         */
        static BinaryOutput toAbsolutePath(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            FileSystem receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path endPointResult = receiverObject.toAbsolutePath(path);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Reads the path handle and link options, with -1 again standing for null.
         */
        static BinaryOutput toRealPath(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            FileSystem receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            /* Parameter: linkOptions */
            LinkOption[] linkOptions;
            int linkoptionscount = binaryInput.readInt();
            if (linkoptionscount != -1) {
                linkOptions = new LinkOption[linkoptionscount];
                for (int i = 0; i < linkoptionscount; i++) {
                    LinkOption e = linkOptionMarshaller.read(processIsolate, binaryInput);
                    linkOptions[i] = e;
                }
            } else {
                linkOptions = null;
            }
            // The real path stays on this side; the reply holds its handle.
            Path endPointResult = receiverObject.toRealPath(path, linkOptions);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }
    }

    /**
     * Caller side over JNI into HotSpot: receiver and Path arguments go as Java object references,
     * and the other arguments are marshalled into one byte array.
     */
    private static final class NativeToHSStartPoint extends ForeignFileSystem {

        /**
         * Method ids for the endpoint calls, shared with every other instance through
         * JNIData.cache_.
         */
        final JNIData jniMethods_;

        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Set<? extends AccessMode>> setOfAccessModeMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> setOfOpenOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            fileAttributeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<FileAttribute<?>>() {}, new Class[0]);
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class);
            setOfAccessModeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {}, new Class[0]);
            setOfOpenOptionMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {}, new Class[0]);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        private final HSPeer peer;

        /**
         * The env is needed only while the cache is empty.
         */
        NativeToHSStartPoint(final HSPeer peer, JNIEnv env) {
            this.peer = peer;
            // Reads the static cache once into a local so the check and the assignment use the
            // same value.
            JNIData localJNI = JNIData.cache_;
            if (localJNI == null) {
                // The first constructor that finds the cache empty fills it; later instances reuse
                // it.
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
            throw new UnsupportedOperationException("The definition class `ForeignFileSystem` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Same shape as the other marshalling methods here: pick a buffer, marshal, copy into a
         * Java byte array, make the static call, then free and delete in finally.
         */
        @Override
        public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
            try {
                // Taken from the current JNIMethodScope, so the call must run inside one.
                JNIEnv jniEnv = JNIMethodScope.env();
                // Reserves 256 bytes in this method's frame, valid only until the method returns.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // 4 is the link option count; the receiver and path are JNI arguments, not bytes,
                // so unlike the process path there are no id or handle bytes.
                int marshalledParametersSizeEstimate = 4 + setOfAccessModeMarshaller.inferSize(modes) + (linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                // An estimate of 300 mallocs exactly 300 bytes, freed in the finally; an estimate
                // of 40 uses the stack buffer with its full 256 bytes as capacity.
                if (marshalledParametersSizeEstimate > 256) {
                    /* Too large for cache, use UnmanagedMemory */
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    /* Use static stack allocated cache buffer */
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                // Starts as null so the finally can delete it even when allocation never happened;
                // deleting a null local reference does nothing.
                JByteArray marshalledParameters = nullPointer();
                try {
                    /* Marshall parameters */
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        /* Parameter: modes */
                        setOfAccessModeMarshaller.write(marshalledParametersOutput, modes);
                        /* Parameter: linkOptions */
                        if (linkOptions != null) {
                            // Count then items, the order the endpoint reads them in.
                            marshalledParametersOutput.writeInt(linkOptions.length);
                            for (LinkOption e : linkOptions) {
                                linkOptionMarshaller.write(marshalledParametersOutput, e);
                            }
                        } else {
                            marshalledParametersOutput.writeInt(-1);
                        }
                        // The bytes actually written, which can be less than the buffer size.
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        // The Java array is sized to exactly the bytes written.
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        /* Defensive null check */
                        if (marshalledParameters.isNull()) {
                            // A null array means HotSpot could not allocate it.
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        // Copies the marshalled bytes from native memory into the Java array.
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // The four values must follow the endpoint's descriptor order: receiver,
                    // isolate address, path, bytes.
                    JValue jniArgs = StackValue.get(4, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // The calling isolate's raw address goes as a long, the J in the descriptor,
                    // so the endpoint can find the NativeIsolate its marshallers read with.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // A null path becomes a null reference; a non-null path must be a
                    // ForeignObject with an HSPeer, or the casts throw ClassCastException.
                    jniArgs.addressOf(2).setJObject((path != null) ? ((HSPeer) ((ForeignObject) path).getPeer()).getJObject() : nullPointer());
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    // A ForeignException thrown by the endpoint reaches the outer catch below.
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.checkAccessMethod, jniArgs);
                } finally {
                    // Only a malloc'd buffer is freed; the stack buffer ends with the frame.
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    /* parameter cleanup */
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                // Rebuilds the throwable the endpoint encoded and throws it to the caller.
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Marshals only the attributes; the directory goes as a Java object.
         */
        @Override
        public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // 4 is the attribute count, plus the first attribute's size times the count.
                int marshalledParametersSizeEstimate = 4 + (attrs != null && attrs.length > 0 ? attrs.length * fileAttributeMarshaller.inferSize(attrs[0]) : 0);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                if (marshalledParametersSizeEstimate > 256) {
                    /* Too large for cache, use UnmanagedMemory */
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    /* Use static stack allocated cache buffer */
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                JByteArray marshalledParameters = nullPointer();
                try {
                    /* Marshall parameters */
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        /* Parameter: attrs */
                        if (attrs != null) {
                            marshalledParametersOutput.writeInt(attrs.length);
                            for (FileAttribute<?> e : attrs) {
                                fileAttributeMarshaller.write(marshalledParametersOutput, e);
                            }
                        } else {
                            marshalledParametersOutput.writeInt(-1);
                        }
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        /* Defensive null check */
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(4, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject((dir != null) ? ((HSPeer) ((ForeignObject) dir).getPeer()).getJObject() : nullPointer());
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    // Calls the createDirectory entry through its cached method id.
                    ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.createDirectoryMethod, jniArgs);
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    /* parameter cleanup */
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Both arguments are objects, so there is no byte array and no isolate address, matching
         * the two-parameter descriptor.
         */
        @Override
        public void delete(Path path) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                // Two JNI values: receiver and path.
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject((path != null) ? ((HSPeer) ((ForeignObject) path).getPeer()).getJObject() : nullPointer());
                ForeignException.getJNICalls().callStaticVoid(jniEnv, jniMethods_.endPointClass, jniMethods_.deleteMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Like checkAccess, but the static call returns an object that is wrapped as a channel.
         */
        @Override
        public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // 4 is the attribute count, plus the options set and the attribute sizes.
                int marshalledParametersSizeEstimate = 4 + setOfOpenOptionMarshaller.inferSize(options) + (attrs != null && attrs.length > 0 ? attrs.length * fileAttributeMarshaller.inferSize(attrs[0]) : 0);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                if (marshalledParametersSizeEstimate > 256) {
                    /* Too large for cache, use UnmanagedMemory */
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    /* Use static stack allocated cache buffer */
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                JByteArray marshalledParameters = nullPointer();
                // Starts as null so the finally can delete it whether or not the call returned.
                JObject endPointResult = nullPointer();
                try {
                    /* Marshall parameters */
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        /* Parameter: options */
                        setOfOpenOptionMarshaller.write(marshalledParametersOutput, options);
                        /* Parameter: attrs */
                        if (attrs != null) {
                            marshalledParametersOutput.writeInt(attrs.length);
                            for (FileAttribute<?> e : attrs) {
                                fileAttributeMarshaller.write(marshalledParametersOutput, e);
                            }
                        } else {
                            marshalledParametersOutput.writeInt(-1);
                        }
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        /* Defensive null check */
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(4, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject((path != null) ? ((HSPeer) ((ForeignObject) path).getPeer()).getJObject() : nullPointer());
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    // Returns a local reference to the HotSpot channel, or a null reference.
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.newByteChannelMethod, jniArgs);
                    // A null reference becomes null; otherwise the wrapper forwards later calls to
                    // that HotSpot channel.
                    return endPointResult.isNonNull() ? ForeignSeekableByteChannelGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    /* parameter cleanup */
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                    // Deleted after the wrapper is built, so the wrapper keeps the channel through
                    // whatever reference Peer.create took, not this local one.
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Needs no marshalling buffer: the string goes as a HotSpot String object.
         */
        @Override
        public Path parsePath(String path) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // Builds a HotSpot String from the argument and passes it directly.
                    jniArgs.addressOf(1).setJObject(JNIUtil.createHSString(jniEnv, path));
                    // parsePathMethod2 is the two-parameter (FileSystem, String) entry.
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.parsePathMethod2, jniArgs);
                    return endPointResult.isNonNull() ? ForeignPathGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    // Runs on both the return and the exception path.
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The URI is marshalled into bytes, so this overload needs the isolate address as well.
         */
        @Override
        public Path parsePath(URI uri) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // 0 + the URI's size: the URI is the only marshalled value, with no count prefix.
                int marshalledParametersSizeEstimate = 0 + uRIMarshaller.inferSize(uri);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                if (marshalledParametersSizeEstimate > 256) {
                    /* Too large for cache, use UnmanagedMemory */
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    /* Use static stack allocated cache buffer */
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                JByteArray marshalledParameters = nullPointer();
                JObject endPointResult = nullPointer();
                try {
                    /* Marshall parameters */
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        /* Parameter: uri */
                        uRIMarshaller.write(marshalledParametersOutput, uri);
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        /* Defensive null check */
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    // Three JNI values: receiver, isolate address, bytes.
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    // parsePathMethod3 is the three-parameter entry carrying a marshalled URI.
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.parsePathMethod3, jniArgs);
                    return endPointResult.isNonNull() ? ForeignPathGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    /* parameter cleanup */
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Both arguments are objects, so the call has just two JNI values and no byte array.
         */
        @Override
        public Path toAbsolutePath(Path path) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setJObject((path != null) ? ((HSPeer) ((ForeignObject) path).getPeer()).getJObject() : nullPointer());
                    // The absolute path comes back as a local reference and is wrapped like
                    // parsePath's result.
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.toAbsolutePathMethod, jniArgs);
                    return endPointResult.isNonNull() ? ForeignPathGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Marshals only the link options; the path goes as a Java object.
         */
        @Override
        public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // 4 is the link option count, plus the first option's size times the count.
                int marshalledParametersSizeEstimate = 4 + (linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                if (marshalledParametersSizeEstimate > 256) {
                    /* Too large for cache, use UnmanagedMemory */
                    marshallBuffer = UnmanagedMemory.malloc(marshalledParametersSizeEstimate);
                    marshallBufferSize = marshalledParametersSizeEstimate;
                } else {
                    /* Use static stack allocated cache buffer */
                    marshallBuffer = staticMarshallBuffer;
                    marshallBufferSize = 256;
                }
                JByteArray marshalledParameters = nullPointer();
                JObject endPointResult = nullPointer();
                try {
                    /* Marshall parameters */
                    try (BinaryOutput.CCharPointerBinaryOutput marshalledParametersOutput = BinaryOutput.create(marshallBuffer, marshallBufferSize, false)) {
                        /* Parameter: linkOptions */
                        if (linkOptions != null) {
                            marshalledParametersOutput.writeInt(linkOptions.length);
                            for (LinkOption e : linkOptions) {
                                linkOptionMarshaller.write(marshalledParametersOutput, e);
                            }
                        } else {
                            marshalledParametersOutput.writeInt(-1);
                        }
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        /* Defensive null check */
                        if (marshalledParameters.isNull()) {
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(4, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject((path != null) ? ((HSPeer) ((ForeignObject) path).getPeer()).getJObject() : nullPointer());
                    jniArgs.addressOf(3).setJObject(marshalledParameters);
                    // Calls the toRealPath entry, which unmarshals the options and returns the
                    // real path.
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.toRealPathMethod, jniArgs);
                    return endPointResult.isNonNull() ? ForeignPathGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    if (marshallBuffer != staticMarshallBuffer) {
                        UnmanagedMemory.free(marshallBuffer);
                    }
                    /* parameter cleanup */
                    JNIUtil.DeleteLocalRef(jniEnv, marshalledParameters);
                    // The result's local reference is dropped on every path out of the method.
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Resolved method ids for NativeToHSEndPoint, built once from a JNIEnv and then reused.
         */
        static final class JNIData {

            /**
             * Found through JNIClassCache rather than a fresh lookup each time.
             */
            final JClass endPointClass;
            final JNIMethod checkAccessMethod;
            /**
             * Filled by the first NativeToHSStartPoint constructor that finds it null.
             */
            static JNIData cache_;
            final JNIMethod createDirectoryMethod;
            final JNIMethod deleteMethod;
            final JNIMethod newByteChannelMethod;
            final JNIMethod parsePathMethod2;
            final JNIMethod parsePathMethod3;
            final JNIMethod toAbsolutePathMethod;
            final JNIMethod toRealPathMethod;

            /**
             * Every entry method is looked up at once, so the first start point pays for all
             * eight.
             */
            JNIData(JNIEnv jniEnv) {
                endPointClass = JNIClassCache.lookupClass(jniEnv, NativeToHSEndPoint.class);
                // Descriptors must match the entry methods' parameter lists exactly: FileSystem
                // receiver, J for the isolate address, the Path, and [B for the marshalled bytes;
                // a mismatch makes the lookup fail.
                checkAccessMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "checkAccess", "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;[B)V");
                createDirectoryMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "createDirectory", "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;[B)V");
                // delete takes only objects, so its descriptor has no J and no [B.
                deleteMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "delete", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)V");
                newByteChannelMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "newByteChannel", "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;[B)Ljava/nio/channels/SeekableByteChannel;");
                // The suffix counts parameters: this is the (FileSystem, String) overload.
                parsePathMethod2 = JNIMethod.findMethod(jniEnv, endPointClass, true, "parsePath", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/lang/String;)Ljava/nio/file/Path;");
                // The (FileSystem, long, byte[]) overload, whose bytes hold the marshalled URI.
                parsePathMethod3 = JNIMethod.findMethod(jniEnv, endPointClass, true, "parsePath", "(Lorg/graalvm/polyglot/io/FileSystem;J[B)Ljava/nio/file/Path;");
                toAbsolutePathMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "toAbsolutePath", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                toRealPathMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "toRealPath", "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;[B)Ljava/nio/file/Path;");
            }
        }
    }

    /**
     * Runs in HotSpot; each entry method is called through JNI by NativeToHSStartPoint with
     * receiver and path as Java objects and the other arguments as bytes, decoded in the order
     * they were written.
     */
    private static class NativeToHSEndPoint {

        /**
         * These marshallers must decode what the start point's marshallers of the same types
         * wrote.
         */
        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Set<? extends AccessMode>> setOfAccessModeMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> setOfOpenOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            fileAttributeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<FileAttribute<?>>() {}, new Class[0]);
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class);
            setOfAccessModeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {}, new Class[0]);
            setOfOpenOptionMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {}, new Class[0]);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        /**
         * The JNI descriptor for this method is the checkAccess entry in JNIData.
         */
        @JNIEntryPoint
        static void checkAccess(FileSystem receiverObject, long referenceIsolateAddress, Path path, byte[] marshalledData) {
            try {
                // Maps the caller's raw isolate address back to its NativeIsolate, which the
                // marshallers take as context.
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                /* Unmarshall parameters */
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                // The marshalled bytes are read in write order: the modes set first, then the link
                // options.
                Set<? extends AccessMode> modes = setOfAccessModeMarshaller.read(nativeIsolate, marshalledParametersInput);
                /* Parameter: linkOptions */
                LinkOption[] linkOptions;
                // -1 means the caller passed a null array; 0 means an empty one.
                int linkoptionscount = marshalledParametersInput.readInt();
                if (linkoptionscount != -1) {
                    linkOptions = new LinkOption[linkoptionscount];
                    for (int i = 0; i < linkoptionscount; i++) {
                        LinkOption e = linkOptionMarshaller.read(nativeIsolate, marshalledParametersInput);
                        linkOptions[i] = e;
                    }
                } else {
                    linkOptions = null;
                }
                // The path arrives as a Java object, so no handle lookup is needed.
                receiverObject.checkAccess(path, modes, linkOptions);
            } catch (Throwable t) {
                // Any throwable, checked or not, is encoded with throwableMarshaller and thrown
                // back over JNI as ForeignException, which the start point turns back into the
                // original.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Reads only the attributes from the bytes; the directory arrives as an object.
         */
        @JNIEntryPoint
        static void createDirectory(FileSystem receiverObject, long referenceIsolateAddress, Path dir, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                /* Unmarshall parameters */
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                /* Parameter: attrs */
                FileAttribute<?>[] attrs;
                int attrscount = marshalledParametersInput.readInt();
                if (attrscount != -1) {
                    attrs = new FileAttribute<?>[attrscount];
                    for (int i = 0; i < attrscount; i++) {
                        FileAttribute<?> e = fileAttributeMarshaller.read(nativeIsolate, marshalledParametersInput);
                        attrs[i] = e;
                    }
                } else {
                    attrs = null;
                }
                // Exceptions here reach the catch below and go back to the caller encoded.
                receiverObject.createDirectory(dir, attrs);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Takes no isolate address or bytes, since both arguments are objects.
         */
        @JNIEntryPoint
        static void delete(FileSystem receiverObject, Path path) {
            try {
                receiverObject.delete(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Decodes the options set, then the attributes, in write order.
         */
        @JNIEntryPoint
        static SeekableByteChannel newByteChannel(FileSystem receiverObject, long referenceIsolateAddress, Path path, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                /* Unmarshall parameters */
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                Set<? extends OpenOption> options = setOfOpenOptionMarshaller.read(nativeIsolate, marshalledParametersInput);
                /* Parameter: attrs */
                FileAttribute<?>[] attrs;
                int attrscount = marshalledParametersInput.readInt();
                if (attrscount != -1) {
                    attrs = new FileAttribute<?>[attrscount];
                    for (int i = 0; i < attrscount; i++) {
                        FileAttribute<?> e = fileAttributeMarshaller.read(nativeIsolate, marshalledParametersInput);
                        attrs[i] = e;
                    }
                } else {
                    attrs = null;
                }
                SeekableByteChannel endPointResult = receiverObject.newByteChannel(path, options, attrs);
                // The channel is returned as is; the start point wraps the JNI reference it
                // receives.
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * The string arrives as a Java String, so nothing is decoded.
         */
        @JNIEntryPoint
        static Path parsePath(FileSystem receiverObject, String path) {
            try {
                Path endPointResult = receiverObject.parsePath(path);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Unmarshals the URI with the caller's NativeIsolate as context.
         */
        @JNIEntryPoint
        static Path parsePath(FileSystem receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                /* Unmarshall parameters */
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                URI uri = uRIMarshaller.read(nativeIsolate, marshalledParametersInput);
                Path endPointResult = receiverObject.parsePath(uri);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Passes the Path straight through and returns the real file system's result.
         */
        @JNIEntryPoint
        static Path toAbsolutePath(FileSystem receiverObject, Path path) {
            try {
                Path endPointResult = receiverObject.toAbsolutePath(path);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Decodes the link options, -1 giving null, before calling the real file system.
         */
        @JNIEntryPoint
        static Path toRealPath(FileSystem receiverObject, long referenceIsolateAddress, Path path, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                /* Unmarshall parameters */
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                /* Parameter: linkOptions */
                LinkOption[] linkOptions;
                int linkoptionscount = marshalledParametersInput.readInt();
                if (linkoptionscount != -1) {
                    linkOptions = new LinkOption[linkoptionscount];
                    for (int i = 0; i < linkoptionscount; i++) {
                        LinkOption e = linkOptionMarshaller.read(nativeIsolate, marshalledParametersInput);
                        linkOptions[i] = e;
                    }
                } else {
                    linkOptions = null;
                }
                Path endPointResult = receiverObject.toRealPath(path, linkOptions);
                return endPointResult;
            } catch (Throwable t) {
                // Encoded the same way as in the other entry methods.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
