package com.oracle.truffle.polyglot.isolate;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Isolate;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ReferenceHandles;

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
                        .registerMarshaller(LogRecord.class, new LogRecordMarshaller(new ThrowableMarshaller())) //
                        .registerMarshaller(URI.class, new URIMarshaller()) //
                        .registerMarshaller(ByteBuffer.class, new ByteBufferMarshaller()) //
                        .registerMarshaller(Object.class, reference, SourceReceiver.class) //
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

    /**
     * Copies a log record: its level, logger name, message with its parameters (as strings), time,
     * source class and method, and thrown exception (its class and message).
     */
    private static final class LogRecordMarshaller implements BinaryMarshaller<LogRecord> {

        private final ThrowableMarshaller throwableMarshaller;

        LogRecordMarshaller(ThrowableMarshaller throwableMarshaller) {
            this.throwableMarshaller = throwableMarshaller;
        }

        @Override
        public void write(BinaryOutput output, LogRecord value) {
            output.writeInt(value.getLevel().intValue());
            output.writeString(value.getLoggerName());
            output.writeString(value.getMessage());
            Object[] parameters = value.getParameters();
            if (parameters == null) {
                output.writeInt(-1);
            } else {
                output.writeInt(parameters.length);
                for (Object parameter : parameters) {
                    output.writeString(parameter != null ? parameter.toString() : null);
                }
            }
            output.writeLong(value.getInstant().getEpochSecond());
            output.writeInt(value.getInstant().getNano());
            output.writeString(value.getSourceClassName());
            output.writeString(value.getSourceMethodName());
            throwableMarshaller.write(output, value.getThrown());
        }

        @Override
        public LogRecord read(Isolate isolate, BinaryInput input) {
            LogRecord record = new LogRecord(Level.parse(Integer.toString(input.readInt())), null);
            record.setLoggerName(input.readString());
            record.setMessage(input.readString());
            int parameterCount = input.readInt();
            if (parameterCount >= 0) {
                Object[] parameters = new Object[parameterCount];
                for (int i = 0; i < parameterCount; i++) {
                    parameters[i] = input.readString();
                }
                record.setParameters(parameters);
            }
            record.setInstant(Instant.ofEpochSecond(input.readLong(), input.readInt()));
            record.setSourceClassName(input.readString());
            record.setSourceMethodName(input.readString());
            record.setThrown(throwableMarshaller.read(isolate, input));
            return record;
        }
    }

    /**
     * Copies a URI as its string.
     */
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

    /**
     * Copies the remaining bytes of a buffer, leaving its position as it is, and reads them as a new
     * buffer.
     */
    private static final class ByteBufferMarshaller implements BinaryMarshaller<ByteBuffer> {

        @Override
        public void write(BinaryOutput output, ByteBuffer value) {
            byte[] bytes = new byte[value.remaining()];
            value.duplicate().get(bytes);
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
        public int inferSize(ByteBuffer value) {
            return Integer.BYTES + value.remaining();
        }
    }
}
