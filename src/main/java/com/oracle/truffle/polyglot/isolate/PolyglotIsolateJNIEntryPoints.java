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

    private abstract static class NativeToHSEndPoint implements JNIEntryPointProvider {

        private final String className;

        NativeToHSEndPoint(Class<?> genClass) {
            this.className = genClass.getName() + "$NativeToHSEndPoint";
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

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
