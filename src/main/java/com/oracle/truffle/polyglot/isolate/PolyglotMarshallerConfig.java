package com.oracle.truffle.polyglot.isolate;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.AccessMode;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashSet;
import java.util.Set;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Isolate;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativebridge.TypeLiteral;

/**
 * The marshallers of the values that cross the isolate boundary. References to an object on one
 * side travel as handles; values copied by value travel as plain values.
 */
final class PolyglotMarshallerConfig {

    private static final MarshallerConfig INSTANCE = createMarshallerConfig();

    private PolyglotMarshallerConfig() {
    }

    static MarshallerConfig getInstance() {
        return INSTANCE;
    }

    private static MarshallerConfig createMarshallerConfig() {
        ReferenceMarshaller reference = new ReferenceMarshaller();
        return MarshallerConfig.newBuilder() //
                        .registerMarshaller(Throwable.class, new ThrowableMarshaller()) //
                        .registerMarshaller(Object.class, reference, SourceReceiver.class) //
                        .registerMarshaller(URI.class, new URIMarshaller()) //
                        .registerMarshaller(LinkOption.class, new LinkOptionMarshaller()) //
                        .registerMarshaller(ByteBuffer.class, new ReadOnlyByteBufferMarshaller(), ReadOnly.class) //
                        .registerMarshaller(ByteBuffer.class, new WriteOnlyByteBufferMarshaller(), WriteOnly.class) //
                        .registerMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {
                        }, new EnumSetMarshaller<AccessMode>()) //
                        .registerMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {
                        }, new EnumSetMarshaller<OpenOption>()) //
                        .registerMarshaller(new TypeLiteral<FileAttribute<?>>() {
                        }, new FileAttributeMarshaller()) //
                        .build();
    }

    @interface ContextReceiver {
    }

    @interface EngineReceiver {
    }

    @interface EnvironmentAccessByValue {
    }

    @interface HostContext {
    }

    @interface IOAccessByValue {
    }

    @interface InteropObject {
    }

    @interface OptionValue {
    }

    @interface PolyglotAccessByValue {
    }

    @interface ReadOnly {
    }

    @interface SourceByValue {
    }

    @interface SourceReceiver {
    }

    @interface TruffleFile {
    }

    @interface ValueReceiver {
    }

    @interface WriteOnly {
    }

    /**
     * Keeps an exception's class and message. The reading side rebuilds it through the class's
     * message constructor, or its no-argument one.
     */
    private static final class ThrowableMarshaller implements BinaryMarshaller<Throwable> {

        @Override
        public void write(BinaryOutput output, Throwable value) {
            output.writeString(value != null ? value.getClass().getName() : null);
            if (value != null) {
                output.writeString(value.getMessage());
            }
        }

        @Override
        public Throwable read(Isolate isolate, BinaryInput input) {
            String className = input.readString();
            if (className == null) {
                return null;
            }
            String message = input.readString();
            try {
                Class<?> exceptionClass = Class.forName(className);
                try {
                    Constructor<?> constructor = exceptionClass.getDeclaredConstructor(String.class);
                    constructor.setAccessible(true);
                    return (Throwable) constructor.newInstance(message);
                } catch (NoSuchMethodException noMessageConstructor) {
                    Constructor<?> constructor = exceptionClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    return (Throwable) constructor.newInstance();
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                return new RuntimeException(className + ": " + message);
            }
        }
    }

    /**
     * Passes an object by reference. An object of the writing side travels as a new handle and is
     * read as a foreign object with that peer; a foreign object travels back as its peer's handle and
     * is read as the object it stands for.
     */
    private static final class ReferenceMarshaller implements BinaryMarshaller<Object> {

        private static final byte NULL = 0;
        private static final byte WRITER_OBJECT = 1;
        private static final byte READER_OBJECT = 2;

        @Override
        public void write(BinaryOutput output, Object value) {
            if (value == null) {
                output.writeByte(NULL);
            } else if (value instanceof ForeignObject foreignObject) {
                output.writeByte(READER_OBJECT);
                output.writeLong(foreignObject.getPeer().getHandle());
            } else {
                output.writeByte(WRITER_OBJECT);
                output.writeLong(ReferenceHandles.create(value));
            }
        }

        @Override
        public Object read(Isolate isolate, BinaryInput input) {
            switch (input.readByte()) {
                case WRITER_OBJECT:
                    return ForeignObject.createUnbound(Peer.create(isolate, input.readLong()));
                case READER_OBJECT:
                    return ReferenceHandles.resolve(input.readLong(), Object.class);
                default:
                    return null;
            }
        }
    }

    /** Passes a URI as its string. */
    private static final class URIMarshaller implements BinaryMarshaller<URI> {

        @Override
        public void write(BinaryOutput output, URI value) {
            output.writeString(value != null ? value.toString() : null);
        }

        @Override
        public URI read(Isolate isolate, BinaryInput input) {
            String uri = input.readString();
            return uri != null ? URI.create(uri) : null;
        }
    }

    private static final class LinkOptionMarshaller implements BinaryMarshaller<LinkOption> {

        @Override
        public void write(BinaryOutput output, LinkOption value) {
            output.writeString(value.name());
        }

        @Override
        public LinkOption read(Isolate isolate, BinaryInput input) {
            return LinkOption.valueOf(input.readString());
        }
    }

    /**
     * The buffer a channel reads into. The call gets an empty buffer of the room left in the caller's
     * one; the update carries the bytes read back and puts them into the caller's buffer, which
     * advances its position.
     */
    private static final class ReadOnlyByteBufferMarshaller implements BinaryMarshaller<ByteBuffer> {

        @Override
        public void write(BinaryOutput output, ByteBuffer value) {
            output.writeInt(value.remaining());
        }

        @Override
        public ByteBuffer read(Isolate isolate, BinaryInput input) {
            return ByteBuffer.allocate(input.readInt());
        }

        @Override
        public int inferUpdateSize(ByteBuffer value) {
            return 4 + value.position();
        }

        @Override
        public void writeUpdate(BinaryOutput output, ByteBuffer value) {
            output.writeInt(value.position());
            output.write(value.array(), 0, value.position());
        }

        @Override
        public void readUpdate(Isolate isolate, BinaryInput input, ByteBuffer value) {
            byte[] bytes = new byte[input.readInt()];
            input.read(bytes, 0, bytes.length);
            value.put(bytes);
        }
    }

    /**
     * The buffer a channel writes from. The call gets the bytes left in the caller's buffer; the
     * update carries the position the call left its copy at, the count of bytes written, by which
     * the caller's buffer advances.
     */
    private static final class WriteOnlyByteBufferMarshaller implements BinaryMarshaller<ByteBuffer> {

        @Override
        public int inferSize(ByteBuffer value) {
            return 4 + value.remaining();
        }

        @Override
        public void write(BinaryOutput output, ByteBuffer value) {
            byte[] bytes = new byte[value.remaining()];
            value.get(value.position(), bytes);
            output.writeInt(bytes.length);
            output.write(bytes, 0, bytes.length);
        }

        @Override
        public ByteBuffer read(Isolate isolate, BinaryInput input) {
            byte[] bytes = new byte[input.readInt()];
            input.read(bytes, 0, bytes.length);
            return ByteBuffer.wrap(bytes);
        }

        @Override
        public int inferUpdateSize(ByteBuffer value) {
            return 4;
        }

        @Override
        public void writeUpdate(BinaryOutput output, ByteBuffer value) {
            output.writeInt(value.position());
        }

        @Override
        public void readUpdate(Isolate isolate, BinaryInput input, ByteBuffer value) {
            value.position(value.position() + input.readInt());
        }
    }

    /** Passes a set of enum constants (access modes, open options) as their classes and names. */
    private static final class EnumSetMarshaller<E> implements BinaryMarshaller<Set<? extends E>> {

        @Override
        public void write(BinaryOutput output, Set<? extends E> value) {
            output.writeInt(value.size());
            for (E element : value) {
                output.writeString(((Enum<?>) element).getDeclaringClass().getName());
                output.writeString(((Enum<?>) element).name());
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Set<? extends E> read(Isolate isolate, BinaryInput input) {
            Set<E> result = new HashSet<>();
            for (int count = input.readInt(); count > 0; count--) {
                String className = input.readString();
                try {
                    result.add((E) Enum.valueOf((Class) Class.forName(className), input.readString()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(className, e);
                }
            }
            return result;
        }
    }

    /**
     * Passes a file attribute as the POSIX permissions it sets, the attribute that the JDK's file
     * systems create files and directories with.
     */
    private static final class FileAttributeMarshaller implements BinaryMarshaller<FileAttribute<?>> {

        @Override
        @SuppressWarnings("unchecked")
        public void write(BinaryOutput output, FileAttribute<?> value) {
            output.writeString(PosixFilePermissions.toString((Set<PosixFilePermission>) value.value()));
        }

        @Override
        public FileAttribute<?> read(Isolate isolate, BinaryInput input) {
            return PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(input.readString()));
        }
    }
}
