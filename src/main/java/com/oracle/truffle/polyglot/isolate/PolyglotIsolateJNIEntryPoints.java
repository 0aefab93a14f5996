/*
 * Registers one service provider per bridge, each naming the nested NativeToHSEndPoint class that
 * holds the JNI entry points a native isolate calls in the host VM. Each public nested class only
 * hands its bridge class to the shared base. The base derives the name once, in its constructor,
 * and getClassName returns it to whatever loads the providers.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.jniutils.JNIEntryPointProvider;

/**
 * The {@link JNIEntryPointProvider} registrations, listed in
 * {@code META-INF/services/org.graalvm.jniutils.JNIEntryPointProvider}, of the classes whose
 * {@code @JNIEntryPoint} methods native isolates call in the host.
 */
final class PolyglotIsolateJNIEntryPoints {

    private PolyglotIsolateJNIEntryPoints() {
    }

    /**
     * The shared base holds only the derived name; being private and abstract, it can be
     * instantiated only through the nested providers below.
     */
    private abstract static class NativeToHSEndPoint implements JNIEntryPointProvider {

        private final String className;

        NativeToHSEndPoint(Class<?> genClass) {
            // For example, ForeignFileSystemGen yields
            // com.oracle.truffle.polyglot.isolate.ForeignFileSystemGen$NativeToHSEndPoint, the
            // binary name of its nested class, which is the form Class.forName expects.
            this.className = genClass.getName() + "$NativeToHSEndPoint";
        }

        /**
         * Returns the name fixed at construction; a provider keeps no other state.
         */
        @Override
        public String getClassName() {
            return className;
        }
    }

    /**
     * Each provider is a public class with a public no-argument constructor, which ServiceLoader
     * needs in order to instantiate it.
     */
    public static final class ExecutionEventConsumer extends NativeToHSEndPoint {
        public ExecutionEventConsumer() {
            super(ForeignExecutionEventConsumerGen.class);
        }
    }

    public static final class FileSystem extends NativeToHSEndPoint {
        public FileSystem() {
            super(ForeignFileSystemGen.class);
        }
    }

    public static final class HostLanguageService extends NativeToHSEndPoint {
        public HostLanguageService() {
            super(ForeignHostLanguageServiceGen.class);
        }
    }

    public static final class InputStream extends NativeToHSEndPoint {
        public InputStream() {
            super(ForeignInputStreamGen.class);
        }
    }

    public static final class LogHandler extends NativeToHSEndPoint {
        public LogHandler() {
            super(ForeignLogHandlerGen.class);
        }
    }

    public static final class MessageEndpoint extends NativeToHSEndPoint {
        public MessageEndpoint() {
            super(ForeignMessageEndpointGen.class);
        }
    }

    public static final class MessageTransport extends NativeToHSEndPoint {
        public MessageTransport() {
            super(ForeignMessageTransportGen.class);
        }
    }

    public static final class OutputStream extends NativeToHSEndPoint {
        public OutputStream() {
            super(ForeignOutputStreamGen.class);
        }
    }

    public static final class Path extends NativeToHSEndPoint {
        public Path() {
            super(ForeignPathGen.class);
        }
    }

    public static final class PathIterator extends NativeToHSEndPoint {
        public PathIterator() {
            super(ForeignPathIteratorGen.class);
        }
    }

    public static final class PolyglotHostService extends NativeToHSEndPoint {
        public PolyglotHostService() {
            super(ForeignPolyglotHostServiceGen.class);
        }
    }

    public static final class PolyglotHostServices extends NativeToHSEndPoint {
        public PolyglotHostServices() {
            super(ForeignPolyglotHostServicesGen.class);
        }
    }

    /**
     * Within this class's body, the simple name Process refers to this provider rather than to
     * java.lang.Process.
     */
    public static final class Process extends NativeToHSEndPoint {
        public Process() {
            super(ForeignProcessGen.class);
        }
    }

    public static final class ProcessHandler extends NativeToHSEndPoint {
        public ProcessHandler() {
            super(ForeignProcessHandlerGen.class);
        }
    }

    public static final class ReflectionLibraryDispatch extends NativeToHSEndPoint {
        public ReflectionLibraryDispatch() {
            super(ForeignReflectionLibraryDispatchGen.class);
        }
    }

    public static final class SeekableByteChannel extends NativeToHSEndPoint {
        public SeekableByteChannel() {
            super(ForeignSeekableByteChannelGen.class);
        }
    }

    public static final class SourcePredicate extends NativeToHSEndPoint {
        public SourcePredicate() {
            super(ForeignSourcePredicateGen.class);
        }
    }

    public static final class StringPredicate extends NativeToHSEndPoint {
        public StringPredicate() {
            super(ForeignStringPredicateGen.class);
        }
    }
}
