/*
 * Lets a java.nio.file.Path held in another isolate be used as a local Path, over two channels:
 * binary messages to another process, and JNI calls from a native image into the HotSpot VM. Each
 * start point extends ForeignPath and turns every Path method into a request. The matching end
 * point finds the receiver, calls the real Path and sends back the result. Path and Iterator
 * results come back as handles or JNI references, and the create methods wrap them in new proxies,
 * so chained calls stay remote. Remote exceptions travel through a Throwable marshaller and are
 * raised again on the calling side.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.graalvm.word.WordFactory.nullPointer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JString;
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

final class ForeignPathGen {

    /**
     * Controls whether an HSPeer may become a JNI-based proxy. The supplier is created once, when
     * the class initializes, and create(Peer) asks it again on every HSPeer argument, so its
     * answer can change between calls.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Wraps a peer that lives in another process. The peer's handle becomes the receiver field of
     * every message this proxy sends.
     */
    static ForeignPath create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * Builds a HotSpot proxy. env is used only by the constructor, which fills the shared JNI
     * class and method table when the first such proxy is made.
     */
    static ForeignPath create(HSPeer peer, JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Chooses the channel from the runtime type of peer. A ProcessPeer gets the message-based
     * proxy, and an HSPeer gets the JNI proxy when the feature supplier allows it. Anything else,
     * including null (for which both instanceof checks fail), ends in IllegalArgumentException.
     */
    static ForeignPath create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        if (peer instanceof HSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                // Enters the HotSpot isolate only to obtain a JNIEnv for the constructor. The
                // leave in finally pairs this enter even when the JNI lookups inside the
                // constructor throw.
                HSIsolateThread isolateThread = ((HSPeer) peer).getIsolate().enter();
                try {
                    return create((HSPeer) peer, isolateThread.getJNIEnv());
                } finally {
                    isolateThread.leave();
                }
            } else {
                // Reached when the feature supplier answers false. The peer is formatted into the
                // message so the rejected object can be identified.
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
            }
        }
        // Any Peer subtype other than the two handled above, or a null peer, ends here.
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Method ids shared by the start point, which ORs them into SERVICE_SCOPE, and by dispatch,
     * which switches on them. Each id must stay below 65536 to fit in the low 16 bits. Each $1/$2
     * pair separates the String overload ($1) from the Path overload ($2) of the same method.
     */
    private static final int COMPARE_TO_ID = 0;
    private static final int ENDS_WITH$1_ID = 1;
    private static final int ENDS_WITH$2_ID = 2;
    private static final int EQUALS_IMPL_ID = 3;
    private static final int GET_FILE_NAME_ID = 4;
    private static final int GET_NAME_ID = 5;
    private static final int GET_NAME_COUNT_ID = 6;
    private static final int GET_PARENT_ID = 7;
    private static final int GET_ROOT_ID = 8;
    private static final int HASH_CODE_IMPL_ID = 9;
    private static final int IS_ABSOLUTE_ID = 10;
    private static final int ITERATOR_ID = 11;
    private static final int NORMALIZE_ID = 12;
    private static final int RELATIVIZE_ID = 13;
    private static final int RESOLVE$1_ID = 14;
    private static final int RESOLVE$2_ID = 15;
    private static final int RESOLVE_SIBLING$1_ID = 16;
    private static final int RESOLVE_SIBLING$2_ID = 17;
    private static final int STARTS_WITH$1_ID = 18;
    private static final int STARTS_WITH$2_ID = 19;
    private static final int SUBPATH_ID = 20;
    private static final int TO_ABSOLUTE_PATH_ID = 21;
    private static final int TO_REAL_PATH_ID = 22;
    private static final int TO_STRING_ID = 23;
    private static final int TO_URI_ID = 24;

    /**
     * Entry for requests that arrive from another process. It picks the end point method from the
     * message id, and that method reads the rest of binaryInput: the receiver handle, then the
     * parameters in the order the start point wrote them. Exceptions thrown by the end point
     * propagate out of dispatch unchanged.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
        BinaryOutput output;
        // Only the low 16 bits carry the method id; the high bits hold the service scope. If
        // lookupServiceId returned 3, SERVICE_SCOPE would be 0x30000 and getName would send
        // 0x30005. Then 0x30005 & 0xffff gives 5, which is GET_NAME_ID.
        switch (messageId & 0xffff) {
            case COMPARE_TO_ID: {
                output = ProcessToProcessEndPoint.compareTo(processIsolate, binaryInput);
                break;
            }
            case ENDS_WITH$1_ID: {
                output = ProcessToProcessEndPoint.endsWith$1(processIsolate, binaryInput);
                break;
            }
            case ENDS_WITH$2_ID: {
                output = ProcessToProcessEndPoint.endsWith$2(processIsolate, binaryInput);
                break;
            }
            case EQUALS_IMPL_ID: {
                output = ProcessToProcessEndPoint.equalsImpl(processIsolate, binaryInput);
                break;
            }
            case GET_FILE_NAME_ID: {
                output = ProcessToProcessEndPoint.getFileName(processIsolate, binaryInput);
                break;
            }
            case GET_NAME_ID: {
                output = ProcessToProcessEndPoint.getName(processIsolate, binaryInput);
                break;
            }
            case GET_NAME_COUNT_ID: {
                output = ProcessToProcessEndPoint.getNameCount(processIsolate, binaryInput);
                break;
            }
            case GET_PARENT_ID: {
                output = ProcessToProcessEndPoint.getParent(processIsolate, binaryInput);
                break;
            }
            case GET_ROOT_ID: {
                output = ProcessToProcessEndPoint.getRoot(processIsolate, binaryInput);
                break;
            }
            case HASH_CODE_IMPL_ID: {
                output = ProcessToProcessEndPoint.hashCodeImpl(processIsolate, binaryInput);
                break;
            }
            case IS_ABSOLUTE_ID: {
                output = ProcessToProcessEndPoint.isAbsolute(processIsolate, binaryInput);
                break;
            }
            case ITERATOR_ID: {
                output = ProcessToProcessEndPoint.iterator(processIsolate, binaryInput);
                break;
            }
            case NORMALIZE_ID: {
                output = ProcessToProcessEndPoint.normalize(processIsolate, binaryInput);
                break;
            }
            case RELATIVIZE_ID: {
                output = ProcessToProcessEndPoint.relativize(processIsolate, binaryInput);
                break;
            }
            case RESOLVE$1_ID: {
                output = ProcessToProcessEndPoint.resolve$1(processIsolate, binaryInput);
                break;
            }
            case RESOLVE$2_ID: {
                output = ProcessToProcessEndPoint.resolve$2(processIsolate, binaryInput);
                break;
            }
            case RESOLVE_SIBLING$1_ID: {
                output = ProcessToProcessEndPoint.resolveSibling$1(processIsolate, binaryInput);
                break;
            }
            case RESOLVE_SIBLING$2_ID: {
                output = ProcessToProcessEndPoint.resolveSibling$2(processIsolate, binaryInput);
                break;
            }
            case STARTS_WITH$1_ID: {
                output = ProcessToProcessEndPoint.startsWith$1(processIsolate, binaryInput);
                break;
            }
            case STARTS_WITH$2_ID: {
                output = ProcessToProcessEndPoint.startsWith$2(processIsolate, binaryInput);
                break;
            }
            case SUBPATH_ID: {
                output = ProcessToProcessEndPoint.subpath(processIsolate, binaryInput);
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
            case TO_STRING_ID: {
                output = ProcessToProcessEndPoint.toString(processIsolate, binaryInput);
                break;
            }
            case TO_URI_ID: {
                output = ProcessToProcessEndPoint.toUri(processIsolate, binaryInput);
                break;
            }
            // Method ids 25 to 65535 have no handler. The message reports the full id, scope bits
            // included.
            default:
                throw new IllegalArgumentException("Unknown message id " + messageId);
        }
        return output;
    }

    /**
     * Proxy on the calling side of the process channel. Every method follows one protocol: enter
     * the peer isolate and write the message id, receiver handle and parameters into a byte
     * buffer. It then sends the buffer, blocks for the reply and decodes the result. Remote
     * exceptions and isolate death are translated before returning.
     */
    private static final class ProcessToProcessStartPoint extends ForeignPath {

        /**
         * Service id of ForeignPath shifted into the upper 16 bits. ORing it with a method id
         * gives the message id that dispatch decodes on the receiving side.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignPath.class) << 16;

        /**
         * Marshallers for the values that travel neither as primitives, strings nor handles:
         * LinkOption arrays, rebuilt exceptions and URI results. The static block below looks them
         * up once, when the class initializes.
         */
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        /**
         * Fixed for the proxy's lifetime, because setPeer refuses changes. Its handle names the
         * remote receiver in every request.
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
            // Replacing the peer is rejected outright, so the receiver handle cannot change while
            // a request built from it is in flight.
            throw new UnsupportedOperationException("The definition class `ForeignPath` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Sends the handles of both paths and reads back one int. The estimate of 20 bytes is 4
         * for the message id plus 8 for each of the two handles. other must be a ForeignObject,
         * because only its peer handle travels, and that handle must name an object known on the
         * receiving side.
         */
        @Override
        public int compareTo(Path other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                // Attaches this thread to the peer process for the request. The leave in the inner
                // finally undoes it on every exit, including a failed send.
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | COMPARE_TO_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeLong(((ForeignObject) other).getPeer().getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    // Only ForeignException is caught here. It carries a failure raised by the
                    // remote Path call, and throwOriginalException rebuilds that failure with
                    // throwableMarshaller in the context of this isolate. The caller therefore
                    // sees the remote exception rather than a transport wrapper.
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return marshalledResult.readInt();
                } finally {
                    // Runs after a normal reply and after any exception, so each enter above is
                    // matched exactly once.
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // An IsolateDeathException from enter, send or leave lands here and is passed,
                // together with this proxy, to the death handler. The AssertionError after it
                // marks the point that execution must never pass, because the method has no result
                // to return.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Sends the string itself, not a handle. The estimate is 17 plus one per character, so
         * "a/b" gives 17 + 3 = 20. A null string counts as length 0 in the estimate.
         */
        @Override
        public boolean endsWith(String other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 17 + (other != null ? other.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ENDS_WITH$1_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeString(other);
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Same layout as compareTo (4 + 8 + 8 = 20 bytes), but it uses ENDS_WITH$2_ID so the end
         * point calls the Path overload. The reply is one boolean.
         */
        @Override
        public boolean endsWith(Path other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ENDS_WITH$2_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeLong(((ForeignObject) other).getPeer().getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Although path is typed Object, it is cast to ForeignObject and only its handle is sent.
         * The end point resolves the handle as Object and calls equals on the real receiver, so
         * the peer process decides equality.
         */
        @Override
        boolean equalsImpl(Object path) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | EQUALS_IMPL_ID);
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
                    /* Unmarshall result and return it */
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * A request with no parameters: 4 bytes of id plus 8 of receiver handle, 12 in all. The
         * reply is an 8-byte handle to the resulting Path.
         */
        @Override
        public Path getFileName() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_FILE_NAME_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    // A handle of 0 becomes null, as for the file name of a root path. Any other
                    // handle gets a Peer in the same process isolate and a new proxy through
                    // create(Peer).
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Adds the index as a 4-byte int after the handle, 16 bytes in all. The index is not
         * checked here, so an out-of-range value fails in the peer and comes back through the
         * ForeignException branch.
         */
        @Override
        public Path getName(int index) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 16;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_NAME_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: index */
                    marshalledParametersOutput.writeInt(index);
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * A 12-byte request whose reply is the plain int count; no handle is created on either
         * side.
         */
        @Override
        public int getNameCount() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_NAME_COUNT_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return marshalledResult.readInt();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The peer answers with handle 0 when the real Path has no parent, as for a single
         * relative name like "a", and that becomes null here.
         */
        @Override
        public Path getParent() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_PARENT_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * A relative path has no root, so the peer sends handle 0 and this method returns null.
         */
        @Override
        public Path getRoot() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | GET_ROOT_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Takes the hash from the real Path in the peer, so it stays consistent with equalsImpl,
         * which also compares there.
         */
        @Override
        int hashCodeImpl() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | HASH_CODE_IMPL_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return marshalledResult.readInt();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * A 12-byte request with a one-boolean reply.
         */
        @Override
        public boolean isAbsolute() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | IS_ABSOLUTE_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The Iterator itself stays in the peer. Its handle is wrapped by ForeignPathIteratorGen
         * instead of this class, because the result is not a Path.
         */
        @Override
        public Iterator<Path> iterator() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | ITERATOR_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? ForeignPathIteratorGen.create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The normalized Path is built in the peer and returned as a fresh handle. No path text
         * crosses the boundary.
         */
        @Override
        public Path normalize() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | NORMALIZE_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * other is sent as a handle that the end point resolves in its own process, so both paths
         * must be objects known there.
         */
        @Override
        public Path relativize(Path other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | RELATIVIZE_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeLong(((ForeignObject) other).getPeer().getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The String overload sends characters, so the estimate grows with other.length().
         * Resolving "x" gives 17 + 1 = 18 bytes.
         */
        @Override
        public Path resolve(String other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 17 + (other != null ? other.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | RESOLVE$1_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeString(other);
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The Path overload sends other as an 8-byte handle and uses RESOLVE$2_ID, so the end
         * point calls resolve(Path) instead of resolve(String).
         */
        @Override
        public Path resolve(Path other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | RESOLVE$2_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeLong(((ForeignObject) other).getPeer().getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Mirrors resolve(String) with RESOLVE_SIBLING$1_ID. The sibling is computed by the real
         * Path in the peer, and a null result comes back as handle 0.
         */
        @Override
        public Path resolveSibling(String other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 17 + (other != null ? other.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | RESOLVE_SIBLING$1_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeString(other);
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Handle-based sibling resolution: 20 bytes, and the reply handle is wrapped or mapped to
         * null like the other Path results.
         */
        @Override
        public Path resolveSibling(Path other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | RESOLVE_SIBLING$2_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeLong(((ForeignObject) other).getPeer().getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Sends the string, estimated at 17 plus its length, and reads back one boolean.
         */
        @Override
        public boolean startsWith(String other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 17 + (other != null ? other.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | STARTS_WITH$1_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeString(other);
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Handle-based prefix test. The end point resolves other as a Path and calls
         * startsWith(Path).
         */
        @Override
        public boolean startsWith(Path other) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | STARTS_WITH$2_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: other */
                    marshalledParametersOutput.writeLong(((ForeignObject) other).getPeer().getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return marshalledResult.readBoolean();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * Writes beginIndex before endIndex, and the end point reads them in the same order, so
         * swapping the writes would swap the arguments. The size is 12 + 4 + 4 = 20 bytes.
         */
        @Override
        public Path subpath(int beginIndex, int endIndex) {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 20;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | SUBPATH_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: beginIndex */
                    marshalledParametersOutput.writeInt(beginIndex);
                    /* Parameter: endIndex */
                    marshalledParametersOutput.writeInt(endIndex);
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The absolute form is computed by the real Path in the peer, so it reflects that side's
         * current directory, not this process's.
         */
        @Override
        public Path toAbsolutePath() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | TO_ABSOLUTE_PATH_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    long startPointResultForeignObjectHandle = marshalledResult.readLong();
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The only process method with an array parameter. The estimate is 12 bytes of header plus
         * 4 for the count, plus the first option's inferred size times the number of options. With
         * two options of inferred size 4 that is 16 + 8 = 24.
         */
        @Override
        public Path toRealPath(LinkOption... options) throws IOException {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 16 + (options != null && options.length > 0 ? options.length * linkOptionMarshaller.inferSize(options[0]) : 0);
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | TO_REAL_PATH_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Parameter: options */
                    if (options != null) {
                        // The count goes first, then each option through linkOptionMarshaller. The
                        // end point reads back the same sequence.
                        marshalledParametersOutput.writeInt(options.length);
                        for (LinkOption e : options) {
                            linkOptionMarshaller.write(marshalledParametersOutput, e);
                        }
                    } else {
                        // -1 stands for a null array, so it stays distinct from an empty array,
                        // whose count is 0. The end point turns -1 back into null.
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
                    return startPointResultForeignObjectHandle != 0 ? create(Peer.create(processIsolate, startPointResultForeignObjectHandle)) : null;
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The reply carries the text itself as a marshalled string, so no handle is created for
         * it.
         */
        @Override
        public String toString() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | TO_STRING_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return marshalledResult.readString();
                } finally {
                    processIsolateThread.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }

        /**
         * The reply is decoded by uRIMarshaller with the process isolate as context. It is the
         * only result on this channel that needs a marshaller.
         */
        @Override
        public URI toUri() {
            ProcessIsolate processIsolate = peer.getIsolate();
            try {
                @SuppressWarnings("resource") ProcessIsolateThread processIsolateThread = processIsolate.enter();
                try {
                    /* Marshall parameters */
                    int marshalledParametersSizeEstimate = 12;
                    BinaryOutput.ByteArrayBinaryOutput marshalledParametersOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledParametersSizeEstimate);
                    /* Message id */
                    marshalledParametersOutput.writeInt(SERVICE_SCOPE | TO_URI_ID);
                    /* Receiver */
                    marshalledParametersOutput.writeLong(peer.getHandle());
                    /* Send request and wait for response */
                    BinaryInput marshalledResult;
                    try {
                        marshalledResult = processIsolateThread.sendAndReceive(marshalledParametersOutput);
                    } catch (ForeignException foreignException) {
                        throw foreignException.throwOriginalException(processIsolate, throwableMarshaller);
                    }
                    /* Unmarshall result and return it */
                    return uRIMarshaller.read(processIsolate, marshalledResult);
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
     * Receiving half of the process channel, called only from dispatch. Each method reads the
     * receiver handle and then its parameters, resolves handles through ReferenceHandles and
     * invokes the real Path. It writes the result into an output claimed from the request buffer,
     * and Path and Iterator results leave as newly created handles.
     */
    private static final class ProcessToProcessEndPoint {

        /**
         * No Throwable marshaller is kept here, because end point exceptions propagate out of
         * dispatch.
         */
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        /**
         * Both handles are resolved against Path.class. The reads follow the start point's write
         * order, receiver first and other second, and any change to one side must be mirrored on
         * the other.
         */
        static BinaryOutput compareTo(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path other = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            int endPointResult = receiverObject.compareTo(other);
            // The buffer for the reply is claimed from binaryInput, and every read of the request
            // happens before this line.
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeInt(endPointResult);
            return binaryOutput;
        }

        /**
         * Reads a string instead of a handle, mirroring endsWith(String) on the sending side.
         */
        static BinaryOutput endsWith$1(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            String other = binaryInput.readString();
            boolean endPointResult = receiverObject.endsWith(other);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * Both operands are handles resolved as Path, and the boolean result is the entire reply.
         */
        static BinaryOutput endsWith$2(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path other = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            boolean endPointResult = receiverObject.endsWith(other);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * The argument is resolved as Object to match the Object parameter of equals. The answer
         * is the real Path's equals of the two objects.
         */
        static BinaryOutput equalsImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Object path = ReferenceHandles.resolve(binaryInput.readLong(), Object.class);
            boolean endPointResult = receiverObject.equals(path);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * The file name result is registered under a new handle. The start point reads a handle of
         * 0 as null.
         */
        static BinaryOutput getFileName(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path endPointResult = receiverObject.getFileName();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Reads the 4-byte index after the receiver handle. An invalid index makes getName throw
         * here, and the exception leaves through dispatch.
         */
        static BinaryOutput getName(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            int index = binaryInput.readInt();
            Path endPointResult = receiverObject.getName(index);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Sends the count as a plain int; no handle is involved.
         */
        static BinaryOutput getNameCount(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            int endPointResult = receiverObject.getNameCount();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeInt(endPointResult);
            return binaryOutput;
        }

        /**
         * The parent is sent back as a handle, and the start point maps 0 to null.
         */
        static BinaryOutput getParent(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path endPointResult = receiverObject.getParent();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * The root component, absent for relative paths, is sent back as a handle.
         */
        static BinaryOutput getRoot(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path endPointResult = receiverObject.getRoot();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Calls hashCode of the real Path; the receiving side has no separate hashCodeImpl to
         * call.
         */
        static BinaryOutput hashCodeImpl(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            int endPointResult = receiverObject.hashCode();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeInt(endPointResult);
            return binaryOutput;
        }

        /**
         * Replies with one boolean written into the claimed buffer.
         */
        static BinaryOutput isAbsolute(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            boolean endPointResult = receiverObject.isAbsolute();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * The Iterator stays in this process under a new handle, and the caller wraps that handle
         * with ForeignPathIteratorGen.
         */
        static BinaryOutput iterator(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Iterator<Path> endPointResult = receiverObject.iterator();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * The normalized Path is kept here and only its handle is returned.
         */
        static BinaryOutput normalize(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path endPointResult = receiverObject.normalize();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Resolves other from its handle, then calls relativize on the real receiver.
         */
        static BinaryOutput relativize(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path other = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path endPointResult = receiverObject.relativize(other);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Reads the string operand that resolve(String) wrote on the sending side.
         */
        static BinaryOutput resolve$1(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            String other = binaryInput.readString();
            Path endPointResult = receiverObject.resolve(other);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Resolves other from its handle and calls the Path overload of resolve.
         */
        static BinaryOutput resolve$2(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path other = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path endPointResult = receiverObject.resolve(other);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Reads a string operand and calls the String overload of resolveSibling.
         */
        static BinaryOutput resolveSibling$1(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            String other = binaryInput.readString();
            Path endPointResult = receiverObject.resolveSibling(other);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Both operands arrive as handles, and the result leaves as a new handle.
         */
        static BinaryOutput resolveSibling$2(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path other = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path endPointResult = receiverObject.resolveSibling(other);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * String prefix test with one boolean in the reply.
         */
        static BinaryOutput startsWith$1(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            String other = binaryInput.readString();
            boolean endPointResult = receiverObject.startsWith(other);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * Path prefix test. other is resolved from its handle before the call.
         */
        static BinaryOutput startsWith$2(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path other = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            boolean endPointResult = receiverObject.startsWith(other);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeBoolean(endPointResult);
            return binaryOutput;
        }

        /**
         * Reads beginIndex, then endIndex, matching the write order of the start point.
         */
        static BinaryOutput subpath(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            int beginIndex = binaryInput.readInt();
            int endIndex = binaryInput.readInt();
            Path endPointResult = receiverObject.subpath(beginIndex, endIndex);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * The absolute Path is computed in this process and registered under a new handle.
         */
        static BinaryOutput toAbsolutePath(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            Path endPointResult = receiverObject.toAbsolutePath();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * Rebuilds the LinkOption array from a count and a sequence of marshalled options, then
         * calls toRealPath. An IOException from it propagates through dispatch.
         */
        static BinaryOutput toRealPath(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            /* Parameter: options */
            LinkOption[] options;
            // -1 marks a null array; any other value is used as the array length.
            int optionscount = binaryInput.readInt();
            if (optionscount != -1) {
                // A count of 0 yields an empty array. For any other count the stream must hold
                // exactly that many options, because the loop reads them without checking.
                options = new LinkOption[optionscount];
                for (int i = 0; i < optionscount; i++) {
                    LinkOption e = linkOptionMarshaller.read(processIsolate, binaryInput);
                    options[i] = e;
                }
            } else {
                options = null;
            }
            Path endPointResult = receiverObject.toRealPath(options);
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeLong(ReferenceHandles.create(endPointResult));
            return binaryOutput;
        }

        /**
         * The string goes back as marshalled text, not as a handle.
         */
        static BinaryOutput toString(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            String endPointResult = receiverObject.toString();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            binaryOutput.writeString(endPointResult);
            return binaryOutput;
        }

        /**
         * The URI is written through uRIMarshaller into the claimed buffer, and the start point
         * reads it with the same kind of marshaller.
         */
        static BinaryOutput toUri(ProcessIsolate processIsolate, BinaryInput binaryInput) throws Throwable {
            Path receiverObject = ReferenceHandles.resolve(binaryInput.readLong(), Path.class);
            URI endPointResult = receiverObject.toUri();
            BinaryOutput binaryOutput = BinaryOutput.claimBuffer(binaryInput);
            uRIMarshaller.write(binaryOutput, endPointResult);
            return binaryOutput;
        }
    }

    /**
     * Proxy inside the native image for a Path held in the HotSpot VM. Each call goes to a static
     * method of NativeToHSEndPoint through the cached method table, passing the receiver and Path
     * arguments as JNI object references, strings as new host strings and ints as they are. Only
     * toRealPath and toUri use byte arrays, for LinkOption and URI values.
     */
    private static final class NativeToHSStartPoint extends ForeignPath {

        /**
         * Class reference and method ids for the end point, taken from the shared JNIData.cache_
         * so that lookups happen at most once per cache fill.
         */
        final JNIData jniMethods_;

        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        /**
         * The HotSpot peer whose JObject is the first argument of every JNI call.
         */
        private final HSPeer peer;

        /**
         * The first construction fills the static cache using env; later constructions reuse it
         * and ignore env.
         */
        NativeToHSStartPoint(final HSPeer peer, JNIEnv env) {
            this.peer = peer;
            JNIData localJNI = JNIData.cache_;
            // Checks a local copy of the static field, so the same JNIData is both tested and
            // stored.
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
            throw new UnsupportedOperationException("The definition class `ForeignPath` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Passes the receiver's JObject and other's JObject as the two arguments of the static end
         * point method and returns its int directly.
         */
        @Override
        public int compareTo(Path other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                // Two JValue slots on the native stack, matching the (Path, Path) descriptor. They
                // exist until this method returns, which covers the synchronous call.
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                // A null other becomes a null reference, so HotSpot's compareTo receives null. A
                // non-null other must carry an HSPeer, or the cast fails.
                jniArgs.addressOf(1).setJObject((other != null) ? ((HSPeer) ((ForeignObject) other).getPeer()).getJObject() : nullPointer());
                return ForeignException.getJNICalls().callStaticInt(jniEnv, jniMethods_.endPointClass, jniMethods_.compareToMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * createHSString copies the string into a new host string before the call, and the boolean
         * result is returned as is.
         */
        @Override
        public boolean endsWith(String other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject(JNIUtil.createHSString(jniEnv, other));
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.endsWithMethod2, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Uses endsWithMethod3, the (Path, Path) overload; endsWithMethod2 is the String one.
         */
        @Override
        public boolean endsWith(Path other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject((other != null) ? ((HSPeer) ((ForeignObject) other).getPeer()).getJObject() : nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.endsWithMethod3, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * A null path is passed as a null reference. Any other argument must be a ForeignObject
         * with an HSPeer, and HotSpot's equals decides the answer.
         */
        @Override
        boolean equalsImpl(Object path) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject((path != null) ? ((HSPeer) ((ForeignObject) path).getPeer()).getJObject() : nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.equalsImplMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Object results come back as a JNI local reference. endPointResult starts as a null
         * pointer so the finally can run even when the call throws before it is assigned.
         */
        @Override
        public Path getFileName() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(1, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.getFileNameMethod, jniArgs);
                    // Peer.create receives the local reference before the finally deletes it, so
                    // the new peer must not depend on that local reference afterwards. A null
                    // reference means the HotSpot method returned null.
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    // Deleting the local reference each time keeps repeated calls from filling the
                    // JNI local reference table.
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * index goes into the second slot as a JNI int, matching the (Path, I) descriptor of
         * getName.
         */
        @Override
        public Path getName(int index) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setInt(index);
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.getNameMethod, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * One slot for the receiver; the int result needs no reference handling.
         */
        @Override
        public int getNameCount() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticInt(jniEnv, jniMethods_.endPointClass, jniMethods_.getNameCountMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The parent arrives as a local reference or null; a non-null one is wrapped in a new
         * HotSpot proxy.
         */
        @Override
        public Path getParent() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(1, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.getParentMethod, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * A relative HotSpot path yields a null reference, which becomes null here.
         */
        @Override
        public Path getRoot() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(1, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.getRootMethod, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The hash is computed by the HotSpot Path, so it stays consistent with equalsImpl.
         */
        @Override
        int hashCodeImpl() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticInt(jniEnv, jniMethods_.endPointClass, jniMethods_.hashCodeImplMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * A one-argument boolean call through isAbsoluteMethod.
         */
        @Override
        public boolean isAbsolute() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.isAbsoluteMethod, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The HotSpot Iterator is wrapped by ForeignPathIteratorGen with the same JNIEnv, and its
         * local reference is released in finally.
         */
        @Override
        public Iterator<Path> iterator() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(1, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.iteratorMethod, jniArgs);
                    return endPointResult.isNonNull() ? ForeignPathIteratorGen.create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The result is a new HotSpot Path; only a reference to it crosses into the native image.
         */
        @Override
        public Path normalize() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(1, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.normalizeMethod, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * other's JObject goes in the second slot, or a null reference when other is null.
         */
        @Override
        public Path relativize(Path other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setJObject((other != null) ? ((HSPeer) ((ForeignObject) other).getPeer()).getJObject() : nullPointer());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.relativizeMethod, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The relative string becomes a host string in slot 1, and resolveMethod2 selects the
         * String overload.
         */
        @Override
        public Path resolve(String other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setJObject(JNIUtil.createHSString(jniEnv, other));
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.resolveMethod2, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * resolveMethod3 selects the Path overload. The argument handling matches relativize.
         */
        @Override
        public Path resolve(Path other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setJObject((other != null) ? ((HSPeer) ((ForeignObject) other).getPeer()).getJObject() : nullPointer());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.resolveMethod3, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * String sibling resolution through resolveSiblingMethod2, converting the string with
         * createHSString.
         */
        @Override
        public Path resolveSibling(String other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setJObject(JNIUtil.createHSString(jniEnv, other));
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.resolveSiblingMethod2, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Path sibling resolution through resolveSiblingMethod3. The result reference is wrapped
         * or mapped to null.
         */
        @Override
        public Path resolveSibling(Path other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(2, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setJObject((other != null) ? ((HSPeer) ((ForeignObject) other).getPeer()).getJObject() : nullPointer());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.resolveSiblingMethod3, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * String prefix test. The host string is built in this environment before the call.
         */
        @Override
        public boolean startsWith(String other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject(JNIUtil.createHSString(jniEnv, other));
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.startsWithMethod2, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Path prefix test through startsWithMethod3, which passes other's JObject or a null
         * reference.
         */
        @Override
        public boolean startsWith(Path other) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(2, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject((other != null) ? ((HSPeer) ((ForeignObject) other).getPeer()).getJObject() : nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(jniEnv, jniMethods_.endPointClass, jniMethods_.startsWithMethod3, jniArgs);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * Three slots (receiver, beginIndex, endIndex) in the order of the (Path, I, I)
         * descriptor.
         */
        @Override
        public Path subpath(int beginIndex, int endIndex) {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    jniArgs.addressOf(1).setInt(beginIndex);
                    jniArgs.addressOf(2).setInt(endIndex);
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.subpathMethod, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The absolute HotSpot Path comes back as a local reference and is wrapped like the other
         * Path results.
         */
        @Override
        public Path toAbsolutePath() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JObject endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(1, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.toAbsolutePathMethod, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * LinkOption has no direct JNI form, so the options are marshalled into a byte array. The
         * array is sent along with this isolate's address, which the end point uses as the context
         * for unmarshalling.
         */
        @Override
        public Path toRealPath(LinkOption... options) throws IOException {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                // A 256-byte stack buffer used whenever the marshalled options fit, so only larger
                // payloads allocate.
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                // The receiver travels as a JNI argument, so the estimate counts only the 4-byte
                // count and the options. With three options of inferred size 4 it is 4 + 12 = 16,
                // which fits the stack buffer.
                int marshalledParametersSizeEstimate = 4 + (options != null && options.length > 0 ? options.length * linkOptionMarshaller.inferSize(options[0]) : 0);
                CCharPointer marshallBuffer;
                int marshallBufferSize;
                // The test is strictly greater, so an estimate of exactly 256 still uses the stack
                // buffer.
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
                        /* Parameter: options */
                        if (options != null) {
                            marshalledParametersOutput.writeInt(options.length);
                            for (LinkOption e : options) {
                                linkOptionMarshaller.write(marshalledParametersOutput, e);
                            }
                        } else {
                            marshalledParametersOutput.writeInt(-1);
                        }
                        // The position after writing is the number of bytes actually used, and it
                        // becomes the exact length of the host byte array.
                        int marshalledParametersPosition = marshalledParametersOutput.getPosition();
                        marshalledParameters = JNIUtil.NewByteArray(jniEnv, marshalledParametersPosition);
                        /* Defensive null check */
                        if (marshalledParameters.isNull()) {
                            // JNI's NewByteArray returns null when the host VM cannot allocate,
                            // and that case is reported as OutOfMemoryError before any copy.
                            throw new OutOfMemoryError("Failed to allocate marshalling buffer in the host VM.");
                        }
                        // Copies the used bytes from the native buffer into the new host array,
                        // starting at index 0.
                        JNIUtil.SetByteArrayRegion(jniEnv, marshalledParameters, 0, marshalledParametersPosition, marshalledParametersOutput.getAddress());
                    }
                    JValue jniArgs = StackValue.get(3, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    // Raw address of the current native isolate, passed as a long; the end point
                    // turns it back with NativeIsolate.get.
                    jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    jniArgs.addressOf(2).setJObject(marshalledParameters);
                    endPointResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.toRealPathMethod, jniArgs);
                    return endPointResult.isNonNull() ? create(Peer.create(jniEnv, endPointResult), jniEnv) : null;
                } finally {
                    // Only a malloc'd buffer is freed; the stack buffer goes away with the frame.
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
         * The host String result is turned into a native-image String by createString.
         */
        @Override
        public String toString() {
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                JValue jniArgs = StackValue.get(1, JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                return JNIUtil.createString(jniEnv, (JString) ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.toStringMethod, jniArgs));
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(peer.getIsolate(), throwableMarshaller);
            }
        }

        /**
         * The end point returns the URI already marshalled into a byte array. This method copies
         * it out and decodes it with uRIMarshaller in the context of the HotSpot isolate.
         */
        @Override
        public URI toUri() {
            HSIsolate hsIsolate = peer.getIsolate();
            try {
                JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer staticMarshallBuffer = StackValue.get(256);
                JByteArray endPointResult = nullPointer();
                try {
                    JValue jniArgs = StackValue.get(1, JValue.class);
                    jniArgs.addressOf(0).setJObject(peer.getJObject());
                    endPointResult = (JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.toUriMethod, jniArgs);
                    // The array length fixes how many bytes are copied and decoded.
                    int marshalledDataLength = JNIUtil.GetArrayLength(jniEnv, endPointResult);
                    // Payloads of up to 256 bytes reuse the stack buffer; a longer one gets a
                    // malloc block of exactly its size, so 300 bytes allocates 300.
                    CCharPointer marshallBuffer = (marshalledDataLength <= 256 ? staticMarshallBuffer : UnmanagedMemory.malloc(marshalledDataLength));
                    try {
                        JNIUtil.GetByteArrayRegion(jniEnv, endPointResult, 0, marshalledDataLength, marshallBuffer);
                        // Reads only the copied length, so any bytes left in the stack buffer from
                        // earlier use are ignored.
                        BinaryInput marshalledResultInput = BinaryInput.create(marshallBuffer, marshalledDataLength);
                        return uRIMarshaller.read(hsIsolate, marshalledResultInput);
                    } finally {
                        // Frees the block only when it came from malloc. This runs after decoding,
                        // whether decoding succeeds or throws.
                        if (marshallBuffer != staticMarshallBuffer) {
                            UnmanagedMemory.free(marshallBuffer);
                        }
                    }
                } finally {
                    // Releases the byte array reference. It is still a null pointer if the call
                    // threw before returning.
                    JNIUtil.DeleteLocalRef(jniEnv, endPointResult);
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(hsIsolate, throwableMarshaller);
            }
        }

        /**
         * Holds the end point class and one method id per entry point, found by name and JNI
         * descriptor. Each descriptor must match the signature of the static method in
         * NativeToHSEndPoint, which takes the receiver Path as its first parameter.
         */
        static final class JNIData {

            final JClass endPointClass;
            final JNIMethod compareToMethod;
            /**
             * One shared instance: the first NativeToHSStartPoint constructor writes it and later
             * ones read it.
             */
            static JNIData cache_;
            final JNIMethod endsWithMethod2;
            final JNIMethod endsWithMethod3;
            final JNIMethod equalsImplMethod;
            final JNIMethod getFileNameMethod;
            final JNIMethod getNameMethod;
            final JNIMethod getNameCountMethod;
            final JNIMethod getParentMethod;
            final JNIMethod getRootMethod;
            final JNIMethod hashCodeImplMethod;
            final JNIMethod isAbsoluteMethod;
            final JNIMethod iteratorMethod;
            final JNIMethod normalizeMethod;
            final JNIMethod relativizeMethod;
            final JNIMethod resolveMethod2;
            final JNIMethod resolveMethod3;
            final JNIMethod resolveSiblingMethod2;
            final JNIMethod resolveSiblingMethod3;
            final JNIMethod startsWithMethod2;
            final JNIMethod startsWithMethod3;
            final JNIMethod subpathMethod;
            final JNIMethod toAbsolutePathMethod;
            final JNIMethod toRealPathMethod;
            final JNIMethod toStringMethod;
            final JNIMethod toUriMethod;

            JNIData(JNIEnv jniEnv) {
                // Looks up the end point class through JNIClassCache in the given environment, and
                // every method id below is taken from it.
                endPointClass = JNIClassCache.lookupClass(jniEnv, NativeToHSEndPoint.class);
                compareToMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "compareTo", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)I");
                // The overloads differ only in descriptor: fields ending in 2 take a String, those
                // ending in 3 take a Path.
                endsWithMethod2 = JNIMethod.findMethod(jniEnv, endPointClass, true, "endsWith", "(Ljava/nio/file/Path;Ljava/lang/String;)Z");
                endsWithMethod3 = JNIMethod.findMethod(jniEnv, endPointClass, true, "endsWith", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Z");
                equalsImplMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "equalsImpl", "(Ljava/nio/file/Path;Ljava/lang/Object;)Z");
                getFileNameMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "getFileName", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                getNameMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "getName", "(Ljava/nio/file/Path;I)Ljava/nio/file/Path;");
                getNameCountMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "getNameCount", "(Ljava/nio/file/Path;)I");
                getParentMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "getParent", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                getRootMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "getRoot", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                hashCodeImplMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "hashCodeImpl", "(Ljava/nio/file/Path;)I");
                isAbsoluteMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "isAbsolute", "(Ljava/nio/file/Path;)Z");
                iteratorMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "iterator", "(Ljava/nio/file/Path;)Ljava/util/Iterator;");
                normalizeMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "normalize", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                relativizeMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "relativize", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                resolveMethod2 = JNIMethod.findMethod(jniEnv, endPointClass, true, "resolve", "(Ljava/nio/file/Path;Ljava/lang/String;)Ljava/nio/file/Path;");
                resolveMethod3 = JNIMethod.findMethod(jniEnv, endPointClass, true, "resolve", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                resolveSiblingMethod2 = JNIMethod.findMethod(jniEnv, endPointClass, true, "resolveSibling", "(Ljava/nio/file/Path;Ljava/lang/String;)Ljava/nio/file/Path;");
                resolveSiblingMethod3 = JNIMethod.findMethod(jniEnv, endPointClass, true, "resolveSibling", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                startsWithMethod2 = JNIMethod.findMethod(jniEnv, endPointClass, true, "startsWith", "(Ljava/nio/file/Path;Ljava/lang/String;)Z");
                startsWithMethod3 = JNIMethod.findMethod(jniEnv, endPointClass, true, "startsWith", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Z");
                subpathMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "subpath", "(Ljava/nio/file/Path;II)Ljava/nio/file/Path;");
                toAbsolutePathMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "toAbsolutePath", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                // The (Path, long, byte[]) descriptor matches the native side passing the isolate
                // address and the marshalled options.
                toRealPathMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "toRealPath", "(Ljava/nio/file/Path;J[B)Ljava/nio/file/Path;");
                toStringMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "toString", "(Ljava/nio/file/Path;)Ljava/lang/String;");
                // The [B return type means the URI arrives as marshalled bytes, not as a
                // java.net.URI object.
                toUriMethod = JNIMethod.findMethod(jniEnv, endPointClass, true, "toUri", "(Ljava/nio/file/Path;)[B");
            }
        }
    }

    /**
     * Static entry points that NativeToHSStartPoint calls through JNI, running in the HotSpot VM.
     * Arguments arrive as real objects, so most methods just call the Path and return. Every
     * Throwable is turned into a ForeignException by forThrowable with throwableMarshaller, so the
     * native caller can rebuild it.
     */
    private static class NativeToHSEndPoint {

        /**
         * linkOptionMarshaller serves only toRealPath, and uRIMarshaller only toUri;
         * throwableMarshaller serves every entry point.
         */
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class);
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
            uRIMarshaller = marshallerConfig.lookupMarshaller(URI.class);
        }

        /**
         * other is null when the native caller passed a null reference, and Path.compareTo
         * receives it as is.
         */
        @JNIEntryPoint
        static int compareTo(Path receiverObject, Path other) {
            try {
                int endPointResult = receiverObject.compareTo(other);
                return endPointResult;
            } catch (Throwable t) {
                // Catches Throwable, errors included, so no exception crosses the JNI boundary
                // except the ForeignException built here.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * The string was created as a host string by the caller and arrives as an ordinary String.
         */
        @JNIEntryPoint
        static boolean endsWith(Path receiverObject, String other) {
            try {
                boolean endPointResult = receiverObject.endsWith(other);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Path overload reached through endsWithMethod3. The result is a JNI boolean.
         */
        @JNIEntryPoint
        static boolean endsWith(Path receiverObject, Path other) {
            try {
                boolean endPointResult = receiverObject.endsWith(other);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * path is typed Object to match the equalsImpl descriptor, and equality is Path.equals on
         * the HotSpot objects.
         */
        @JNIEntryPoint
        static boolean equalsImpl(Path receiverObject, Object path) {
            try {
                boolean endPointResult = receiverObject.equals(path);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Returns the Path object itself, and the native caller wraps the resulting reference.
         */
        @JNIEntryPoint
        static Path getFileName(Path receiverObject) {
            try {
                Path endPointResult = receiverObject.getFileName();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * The index arrives as a JNI int; an invalid value throws and is converted below.
         */
        @JNIEntryPoint
        static Path getName(Path receiverObject, int index) {
            try {
                Path endPointResult = receiverObject.getName(index);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Returns the plain name count.
         */
        @JNIEntryPoint
        static int getNameCount(Path receiverObject) {
            try {
                int endPointResult = receiverObject.getNameCount();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * A null parent is returned as null and reaches the native side as a null reference.
         */
        @JNIEntryPoint
        static Path getParent(Path receiverObject) {
            try {
                Path endPointResult = receiverObject.getParent();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * May return null for a relative path, which the caller maps to null.
         */
        @JNIEntryPoint
        static Path getRoot(Path receiverObject) {
            try {
                Path endPointResult = receiverObject.getRoot();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Answers with hashCode of the real Path for the hashCodeImplMethod entry.
         */
        @JNIEntryPoint
        static int hashCodeImpl(Path receiverObject) {
            try {
                int endPointResult = receiverObject.hashCode();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Returns the absolute flag of the real Path as a JNI boolean.
         */
        @JNIEntryPoint
        static boolean isAbsolute(Path receiverObject) {
            try {
                boolean endPointResult = receiverObject.isAbsolute();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Returns the HotSpot Iterator itself, which the native caller wraps with
         * ForeignPathIteratorGen.
         */
        @JNIEntryPoint
        static Iterator<Path> iterator(Path receiverObject) {
            try {
                Iterator<Path> endPointResult = receiverObject.iterator();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Returns a new Path object, not text.
         */
        @JNIEntryPoint
        static Path normalize(Path receiverObject) {
            try {
                Path endPointResult = receiverObject.normalize();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Both Paths are HotSpot objects, so relativize runs entirely in this VM.
         */
        @JNIEntryPoint
        static Path relativize(Path receiverObject, Path other) {
            try {
                Path endPointResult = receiverObject.relativize(other);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * String overload, matching the descriptor held in resolveMethod2.
         */
        @JNIEntryPoint
        static Path resolve(Path receiverObject, String other) {
            try {
                Path endPointResult = receiverObject.resolve(other);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Path overload, matching the descriptor held in resolveMethod3.
         */
        @JNIEntryPoint
        static Path resolve(Path receiverObject, Path other) {
            try {
                Path endPointResult = receiverObject.resolve(other);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * String sibling entry, reached through resolveSiblingMethod2.
         */
        @JNIEntryPoint
        static Path resolveSibling(Path receiverObject, String other) {
            try {
                Path endPointResult = receiverObject.resolveSibling(other);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Path sibling entry, reached through resolveSiblingMethod3.
         */
        @JNIEntryPoint
        static Path resolveSibling(Path receiverObject, Path other) {
            try {
                Path endPointResult = receiverObject.resolveSibling(other);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * String prefix entry for startsWithMethod2.
         */
        @JNIEntryPoint
        static boolean startsWith(Path receiverObject, String other) {
            try {
                boolean endPointResult = receiverObject.startsWith(other);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Path prefix entry for startsWithMethod3.
         */
        @JNIEntryPoint
        static boolean startsWith(Path receiverObject, Path other) {
            try {
                boolean endPointResult = receiverObject.startsWith(other);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Receives beginIndex and endIndex in the order of the (Path, I, I) descriptor.
         */
        @JNIEntryPoint
        static Path subpath(Path receiverObject, int beginIndex, int endIndex) {
            try {
                Path endPointResult = receiverObject.subpath(beginIndex, endIndex);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * The absolute form is computed against this VM's view of the Path.
         */
        @JNIEntryPoint
        static Path toAbsolutePath(Path receiverObject) {
            try {
                Path endPointResult = receiverObject.toAbsolutePath();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * referenceIsolateAddress identifies the native isolate that marshalled the options.
         * NativeIsolate.get turns it into the context linkOptionMarshaller reads with.
         */
        @JNIEntryPoint
        static Path toRealPath(Path receiverObject, long referenceIsolateAddress, byte[] marshalledData) {
            try {
                NativeIsolate nativeIsolate = NativeIsolate.get(referenceIsolateAddress);
                /* Unmarshall parameters */
                BinaryInput marshalledParametersInput = BinaryInput.create(marshalledData);
                /* Parameter: options */
                LinkOption[] options;
                // Same encoding as the sender: -1 means a null array, and any other count must be
                // followed by exactly that many options.
                int optionscount = marshalledParametersInput.readInt();
                if (optionscount != -1) {
                    options = new LinkOption[optionscount];
                    for (int i = 0; i < optionscount; i++) {
                        LinkOption e = linkOptionMarshaller.read(nativeIsolate, marshalledParametersInput);
                        options[i] = e;
                    }
                } else {
                    options = null;
                }
                // An IOException from the real toRealPath is caught below and converted like any
                // other Throwable.
                Path endPointResult = receiverObject.toRealPath(options);
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Returns the String result directly; the native caller converts the host string with
         * createString.
         */
        @JNIEntryPoint
        static String toString(Path receiverObject) {
            try {
                String endPointResult = receiverObject.toString();
                return endPointResult;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Marshals the URI into a byte array sized by inferSize, and the native side copies the
         * bytes out and decodes them.
         */
        @JNIEntryPoint
        static byte[] toUri(Path receiverObject) {
            try {
                URI endPointResult = receiverObject.toUri();
                /* Marshall result */
                int marshalledResultSizeEstimate = uRIMarshaller.inferSize(endPointResult);
                // Sizes the output by the marshaller's own estimate for this URI.
                BinaryOutput.ByteArrayBinaryOutput marshalledResultOutput = BinaryOutput.ByteArrayBinaryOutput.create(marshalledResultSizeEstimate);
                uRIMarshaller.write(marshalledResultOutput, endPointResult);
                // The byte array is the only value returned to the native caller. It replaces a
                // URI object, which has no matching JNI type.
                return marshalledResultOutput.getArray();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
