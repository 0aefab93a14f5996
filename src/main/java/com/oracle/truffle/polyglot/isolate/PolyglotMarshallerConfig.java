/*
 * Builds, once, the marshaller configuration for every value that crosses the isolate boundary.
 * The encoding is chosen by the Java type and, for shared types such as Object and ByteBuffer, by
 * a marker annotation that qualifies the registration. Objects that stay on their own side travel
 * as long handles through ReferenceMarshaller. Plain data (primitives, strings, enum constants,
 * and arrays and maps of them) is copied by ValueMarshaller. Log records, exceptions, option
 * descriptors, process commands, file attributes and buffers have their own field-by-field
 * formats. Each read consumes fields in exactly the order its write emitted them, so the two must
 * change together.
 */
package com.oracle.truffle.polyglot.isolate;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.AccessMode;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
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
import org.graalvm.nativebridge.TypeLiteral;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionType;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.io.ProcessHandler.ProcessCommand;

/**
 * The marshallers of the values that cross the isolate boundary. References to an object on one
 * side travel as handles; values copied by value travel as plain values.
 */
final class PolyglotMarshallerConfig {

    /**
     * Built once in the static initializer and shared; PolyglotIsolateForeignFactoryGen reads its
     * Throwable marshaller from this instance during its own initialization.
     */
    private static final MarshallerConfig INSTANCE = createMarshallerConfig();

    private PolyglotMarshallerConfig() {
    }

    static MarshallerConfig getInstance() {
        return INSTANCE;
    }

    private static MarshallerConfig createMarshallerConfig() {
        // A single ReferenceMarshaller and a single ValueMarshaller serve every registration that
        // uses them; neither keeps state between calls.
        ReferenceMarshaller reference = new ReferenceMarshaller();
        ValueMarshaller value = new ValueMarshaller();
        // A registration pairs a declared type with an optional marker annotation. As a result, an
        // Object parameter becomes a handle (SourceReceiver, ContextReceiver, InteropObject and
        // others) or a copy (OptionValue, SourceByValue and others) depending on its annotation.
        // ByteBuffer likewise has three encodings: plain copy, ReadOnly and WriteOnly.
        // LogRecordMarshaller gets its own ThrowableMarshaller, which behaves the same because
        // that class has no fields.
        return MarshallerConfig.newBuilder() //
                        .registerMarshaller(Throwable.class, new ThrowableMarshaller()) //
                        .registerMarshaller(LogRecord.class, new LogRecordMarshaller(new ThrowableMarshaller())) //
                        .registerMarshaller(URI.class, new TextMarshaller<>(URI::toString, URI::create)) //
                        .registerMarshaller(ByteBuffer.class, new ByteBufferMarshaller()) //
                        .registerMarshaller(Object.class, reference, SourceReceiver.class) //
                        .registerMarshaller(Object.class, value, OptionValue.class) //
                        .registerMarshaller(OptionDescriptor.class, new OptionDescriptorMarshaller()) //
                        .registerMarshaller(Object.class, reference, ContextReceiver.class) //
                        .registerMarshaller(Object.class, reference, EngineReceiver.class) //
                        .registerMarshaller(Object.class, reference, HostContext.class) //
                        .registerMarshaller(Object.class, reference, InteropObject.class) //
                        .registerMarshaller(Object.class, reference, TruffleFile.class) //
                        .registerMarshaller(RuntimeException.class, new RuntimeExceptionReferenceMarshaller(reference), InteropObject.class) //
                        .registerMarshaller(ProcessCommand.class, new ProcessCommandMarshaller()) //
                        .registerMarshaller(ProcessHandle.class, new ProcessHandleMarshaller()) //
                        .registerMarshaller(TimeUnit.class, byValue(value)) //
                        .registerMarshaller(LinkOption.class, byValue(value)) //
                        .registerMarshaller(ByteBuffer.class, new ReadOnlyByteBufferMarshaller(), ReadOnly.class) //
                        .registerMarshaller(ByteBuffer.class, new WriteOnlyByteBufferMarshaller(), WriteOnly.class) //
                        .registerMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {
                        }, new EnumSetMarshaller<AccessMode>()) //
                        .registerMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {
                        }, new EnumSetMarshaller<OpenOption>()) //
                        .registerMarshaller(new TypeLiteral<FileAttribute<?>>() {
                        }, new FileAttributeMarshaller()) //
                        .registerMarshaller(String.class, byValue(value)) //
                        .registerMarshaller(SandboxPolicy.class, byValue(value)) //
                        .registerMarshaller(ZoneId.class, new TextMarshaller<>(ZoneId::getId, ZoneId::of)) //
                        .registerMarshaller(new TypeLiteral<Map<String, String>>() {
                        }, byValue(value)) //
                        .registerMarshaller(new TypeLiteral<Map<String, String[]>>() {
                        }, byValue(value)) //
                        .registerMarshaller(Object.class, value, PolyglotAccessByValue.class) //
                        .registerMarshaller(Object.class, value, IOAccessByValue.class) //
                        .registerMarshaller(Object.class, value, EnvironmentAccessByValue.class) //
                        .registerMarshaller(Object.class, value, SourceByValue.class) //
                        .registerMarshaller(Object.class, reference, ValueReceiver.class) //
                        .build();
    }

    /** The value marshaller for a type whose values it copies: strings, enum constants, maps. */
    @SuppressWarnings("unchecked")
    private static <T> BinaryMarshaller<T> byValue(ValueMarshaller value) {
        // ValueMarshaller is a BinaryMarshaller<Object>, and Java forbids casting it straight to
        // BinaryMarshaller<T>, so the cast goes through a wildcard. The cast is unchecked, so T
        // must be a type that ValueMarshaller.write accepts, such as TimeUnit, LinkOption,
        // SandboxPolicy, String or the String-keyed maps.
        return (BinaryMarshaller<T>) (BinaryMarshaller<?>) value;
    }

    /**
     * These marker annotations carry no members; they serve only as the qualifiers passed to
     * registerMarshaller.
     */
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
     * Keeps an exception's class and message. The reading side rebuilds it through the public
     * message constructor, or the public no-argument one, of the Throwable class it names.
     */
    private static final class ThrowableMarshaller implements BinaryMarshaller<Throwable> {

        /**
         * A null throwable writes only a null class name, and read stops after that, so the
         * message slot exists only for non-null values. Stack trace, cause and suppressed
         * exceptions are never written.
         */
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
                // Loads the class through this class's loader without initializing it. asSubclass
                // throws ClassCastException for a name that is not a Throwable, and the
                // RuntimeException catch turns that into the fallback.
                Class<? extends Throwable> exceptionClass = Class.forName(className, false, PolyglotMarshallerConfig.class.getClassLoader()).asSubclass(Throwable.class);
                try {
                    // getConstructor finds only public constructors. For an IllegalStateException
                    // with message "bad", this rebuilds new IllegalStateException("bad").
                    Constructor<? extends Throwable> constructor = exceptionClass.getConstructor(String.class);
                    return constructor.newInstance(message);
                } catch (NoSuchMethodException noMessageConstructor) {
                    // Without a String constructor the message is lost; without either
                    // constructor, NoSuchMethodException goes to the fallback below.
                    Constructor<? extends Throwable> constructor = exceptionClass.getConstructor();
                    return constructor.newInstance();
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // The fallback covers a missing class, a class that is not a Throwable, a
                // constructor that is not public, and a constructor that throws. It yields a
                // RuntimeException whose message is the class name, a colon, and the original
                // message.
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

        /**
         * The tags are named from the writer's view: WRITER_OBJECT is an object the writing side
         * owns, and READER_OBJECT is a foreign object whose peer lives on the reading side.
         */
        private static final byte NULL = 0;
        private static final byte WRITER_OBJECT = 1;
        private static final byte READER_OBJECT = 2;

        @Override
        public void write(BinaryOutput output, Object value) {
            if (value == null) {
                output.writeByte(NULL);
            } else if (value instanceof ForeignObject foreignObject) {
                output.writeByte(READER_OBJECT);
                // A foreign object goes home as its peer's handle, so the other side gets back its
                // own original object instead of a wrapper around a wrapper.
                output.writeLong(foreignObject.getPeer().getHandle());
            } else {
                output.writeByte(WRITER_OBJECT);
                // Any other non-null object stays on this side and is represented by a new handle
                // from ReferenceHandles.create.
                output.writeLong(ReferenceHandles.create(value));
            }
        }

        @Override
        public Object read(Isolate isolate, BinaryInput input) {
            switch (input.readByte()) {
                case WRITER_OBJECT:
                    // Pairs the handle with the isolate it was read from.
                    return ForeignObject.createUnbound(Peer.create(isolate, input.readLong()));
                case READER_OBJECT:
                    // For example, the host writes its context as WRITER_OBJECT 7 and the isolate
                    // reads a foreign object with handle 7. When the isolate passes that object
                    // back, it writes READER_OBJECT 7, and the host resolves 7 to its context.
                    return ReferenceHandles.resolve(input.readLong(), Object.class);
                default:
                    // NULL and any unknown tag both read as null.
                    return null;
            }
        }
    }

    /**
     * Copies a value: null, a boolean, a number, a string, an enum constant, or an array or map of
     * those. The reading side gets a value of the same class (an array of the same component type,
     * a map as a {@link LinkedHashMap}).
     */
    private static final class ValueMarshaller implements BinaryMarshaller<Object> {

        /**
         * Every copied value begins with one of these tag bytes, and read depends on the same
         * numbering, so changing one breaks agreement between the two sides.
         */
        private static final byte NULL = 0;
        private static final byte BOOLEAN = 1;
        private static final byte BYTE = 2;
        private static final byte SHORT = 3;
        private static final byte INTEGER = 4;
        private static final byte LONG = 5;
        private static final byte FLOAT = 6;
        private static final byte DOUBLE = 7;
        private static final byte STRING = 8;
        private static final byte ENUM = 9;
        private static final byte ARRAY = 10;
        private static final byte MAP = 11;

        @Override
        public void write(BinaryOutput output, Object value) {
            if (value == null) {
                output.writeByte(NULL);
            } else if (value instanceof Boolean b) {
                output.writeByte(BOOLEAN);
                output.writeBoolean(b);
            } else if (value instanceof Byte b) {
                output.writeByte(BYTE);
                output.writeByte(b);
            } else if (value instanceof Short s) {
                output.writeByte(SHORT);
                // A short travels as a four-byte int and is narrowed back on read, which keeps its
                // full range.
                output.writeInt(s);
            } else if (value instanceof Integer i) {
                output.writeByte(INTEGER);
                output.writeInt(i);
            } else if (value instanceof Long l) {
                output.writeByte(LONG);
                output.writeLong(l);
            } else if (value instanceof Float f) {
                output.writeByte(FLOAT);
                // Floating-point values travel as raw bits, so NaN, negative zero and the
                // infinities round-trip exactly.
                output.writeInt(Float.floatToIntBits(f));
            } else if (value instanceof Double d) {
                output.writeByte(DOUBLE);
                output.writeLong(Double.doubleToLongBits(d));
            } else if (value instanceof String s) {
                output.writeByte(STRING);
                output.writeString(s);
            } else if (value instanceof Enum<?> e) {
                output.writeByte(ENUM);
                // Uses getDeclaringClass, not getClass, because a constant with its own body is an
                // instance of an anonymous subclass that Enum.valueOf would reject.
                output.writeString(e.getDeclaringClass().getName());
                output.writeString(e.name());
            } else if (value instanceof Object[] array) {
                output.writeByte(ARRAY);
                // For example, String[] {"a", null} becomes ARRAY, "java.lang.String", 2, STRING
                // "a", NULL; each element is written recursively with its own tag.
                output.writeString(array.getClass().getComponentType().getName());
                output.writeInt(array.length);
                for (Object element : array) {
                    write(output, element);
                }
            } else if (value instanceof Map<?, ?> map) {
                output.writeByte(MAP);
                // The map's own class is not written; the reader always builds a LinkedHashMap in
                // the order this iteration produced.
                output.writeInt(map.size());
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    write(output, entry.getKey());
                    write(output, entry.getValue());
                }
            } else {
                // Any other object, such as a List or a Character, cannot be copied and fails
                // here.
                throw new IllegalArgumentException("Cannot pass a " + value.getClass().getName() + " by value.");
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object read(Isolate isolate, BinaryInput input) {
            switch (input.readByte()) {
                case BOOLEAN:
                    return input.readBoolean();
                case BYTE:
                    // readByte returns the primitive, which autoboxes to the Byte that was
                    // written.
                    return input.readByte();
                case SHORT:
                    return (short) input.readInt();
                case INTEGER:
                    return input.readInt();
                case LONG:
                    return input.readLong();
                case FLOAT:
                    return Float.intBitsToFloat(input.readInt());
                case DOUBLE:
                    return Double.longBitsToDouble(input.readLong());
                case STRING:
                    return input.readString();
                case ENUM:
                    // Arguments are evaluated left to right, so the class name is read before the
                    // constant name, matching the write order.
                    return Enum.valueOf((Class) loadClass(input.readString()), input.readString());
                case ARRAY:
                    // The array is created with the component type read from the stream, so a
                    // String[] comes back as a String[] and not as an Object[].
                    Object[] array = (Object[]) Array.newInstance(loadClass(input.readString()), input.readInt());
                    for (int i = 0; i < array.length; i++) {
                        array[i] = read(isolate, input);
                    }
                    return array;
                case MAP:
                    int size = input.readInt();
                    Map<Object, Object> map = new LinkedHashMap<>();
                    for (int i = 0; i < size; i++) {
                        // The key is read before the value because Java evaluates the put
                        // arguments left to right.
                        map.put(read(isolate, input), read(isolate, input));
                    }
                    return map;
                default:
                    // NULL, and any tag this switch does not know, reads as null without consuming
                    // more input.
                    return null;
            }
        }

        /**
         * Loads through this class's loader without running static initializers; an unknown name
         * becomes an IllegalArgumentException that carries the ClassNotFoundException.
         */
        private static Class<?> loadClass(String className) {
            try {
                return Class.forName(className, false, PolyglotMarshallerConfig.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Unknown class " + className, e);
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
            // The level travels as its int value, and read maps it back with Level.parse. For
            // example, INFO's 800 becomes "800" and parses to Level.INFO, while a custom level
            // arrives as a Level with that value.
            output.writeInt(value.getLevel().intValue());
            output.writeString(value.getLoggerName());
            output.writeString(value.getMessage());
            Object[] parameters = value.getParameters();
            if (parameters == null) {
                // -1 marks a null parameter array, so read can tell it apart from an empty array
                // and leave the parameters unset.
                output.writeInt(-1);
            } else {
                output.writeInt(parameters.length);
                for (Object parameter : parameters) {
                    // Parameters are sent as their toString text, so the reader formats strings
                    // rather than the original objects; a null parameter stays null.
                    output.writeString(parameter != null ? parameter.toString() : null);
                }
            }
            // The instant is split into epoch seconds and nanoseconds, which Instant.ofEpochSecond
            // recombines exactly.
            output.writeLong(value.getInstant().getEpochSecond());
            output.writeInt(value.getInstant().getNano());
            output.writeString(value.getSourceClassName());
            output.writeString(value.getSourceMethodName());
            // The thrown exception goes last and is written by ThrowableMarshaller, so only its
            // class and message arrive.
            throwableMarshaller.write(output, value.getThrown());
        }

        @Override
        public LogRecord read(Isolate isolate, BinaryInput input) {
            // Every field is read in write order; the record starts with a null message, which
            // setMessage then replaces.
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
     * Passes an exception by reference, with its message. The reading side gets a
     * {@link ForeignRuntimeException} standing for it.
     */
    private static final class RuntimeExceptionReferenceMarshaller implements BinaryMarshaller<RuntimeException> {

        private final ReferenceMarshaller reference;

        RuntimeExceptionReferenceMarshaller(ReferenceMarshaller reference) {
            this.reference = reference;
        }

        @Override
        public void write(BinaryOutput output, RuntimeException value) {
            // Writes the handle first and the message after it, so a reader can give the exception
            // a message even when all it gets is a peer.
            reference.write(output, value);
            output.writeString(value != null ? value.getMessage() : null);
        }

        @Override
        public RuntimeException read(Isolate isolate, BinaryInput input) {
            Object exception = reference.read(isolate, input);
            String message = input.readString();
            // A foreign object that is not itself a RuntimeException becomes a
            // ForeignRuntimeException that keeps the peer and the message. An exception that came
            // back home by handle is returned as the original, and null stays null.
            if (exception instanceof ForeignObject foreignObject && !(exception instanceof RuntimeException)) {
                return new ForeignRuntimeException(message, foreignObject.getPeer());
            }
            return (RuntimeException) exception;
        }
    }

    /**
     * Copies an option descriptor's name and help. Its type's converter and validator stay on the
     * writing side and travel as handles; the reading side calls them through a
     * {@link ForeignOptionConverter} and a {@link ForeignOptionValidator}.
     */
    private static final class OptionDescriptorMarshaller implements BinaryMarshaller<OptionDescriptor> {

        @Override
        public void write(BinaryOutput output, OptionDescriptor value) {
            // A presence flag comes before the fields, so null round-trips without needing a
            // special value.
            output.writeBoolean(value != null);
            if (value != null) {
                OptionType type = value.getKey().getType();
                output.writeString(value.getName());
                output.writeString(value.getHelp());
                // Handles to method references bound to this side's OptionType. The reader wraps
                // them as its converter and validator, so conversion and validation run with the
                // writer's type.
                output.writeLong(ReferenceHandles.create((Function<String, Object>) type::convert));
                output.writeLong(ReferenceHandles.create((Consumer<Object>) type::validate));
            }
        }

        @Override
        public OptionDescriptor read(Isolate isolate, BinaryInput input) {
            if (!input.readBoolean()) {
                return null;
            }
            String name = input.readString();
            String help = input.readString();
            ForeignOptionConverter converter = ForeignOptionConverterGen.create(Peer.create(isolate, input.readLong()));
            ForeignOptionValidator validator = ForeignOptionValidatorGen.create(Peer.create(isolate, input.readLong()));
            // Only the name, the help and the two callbacks cross; no other property of the
            // writer's descriptor is sent.
            return new OptionDescriptor(new OptionKey(new OptionType(converter, validator)), name, help);
        }
    }

    /**
     * An exception that lives on the other side of the isolate boundary.
     */
    static final class ForeignRuntimeException extends RuntimeException implements ForeignObject {

        private static final long serialVersionUID = 1L;

        /**
         * The field is transient, so a deserialized copy of this exception has a null peer.
         */
        private final transient Peer peer;

        ForeignRuntimeException(String message, Peer peer) {
            super(message);
            this.peer = peer;
        }

        @Override
        public Peer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer newPeer) {
            // The peer stays fixed for the exception's whole lifetime.
            throw new UnsupportedOperationException("ForeignRuntimeException has not mutable peer");
        }
    }

    /**
     * Copies the remaining bytes of a buffer, leaving its position as it is, and reads them as a new
     * buffer.
     */
    private static class ByteBufferMarshaller implements BinaryMarshaller<ByteBuffer> {

        @Override
        public void write(BinaryOutput output, ByteBuffer value) {
            byte[] bytes = new byte[value.remaining()];
            // Reading through a duplicate leaves the caller's position untouched. For example, a
            // buffer at position 4 with limit 10 writes the int 6 and those 6 bytes, and inferSize
            // gives 4 + 6 = 10.
            value.duplicate().get(bytes);
            output.writeInt(bytes.length);
            output.write(bytes, 0, bytes.length);
        }

        @Override
        public ByteBuffer read(Isolate isolate, BinaryInput input) {
            byte[] bytes = new byte[input.readInt()];
            input.read(bytes, 0, bytes.length);
            // The reader's buffer wraps a fresh array, starting at position 0 with its limit equal
            // to the byte count.
            return ByteBuffer.wrap(bytes);
        }

        @Override
        public int inferSize(ByteBuffer value) {
            return Integer.BYTES + value.remaining();
        }
    }

    /**
     * Copies a process command: its command line, working directory, environment and whether its
     * error stream joins its output.
     */
    private static final class ProcessCommandMarshaller implements BinaryMarshaller<ProcessCommand> {

        @Override
        public void write(BinaryOutput output, ProcessCommand value) {
            // The command list and the environment each go as a count followed by entries; read
            // counts down from that count, so 0 leaves them empty.
            output.writeInt(value.getCommand().size());
            for (String argument : value.getCommand()) {
                output.writeString(argument);
            }
            output.writeString(value.getDirectory());
            output.writeInt(value.getEnvironment().size());
            for (Map.Entry<String, String> variable : value.getEnvironment().entrySet()) {
                output.writeString(variable.getKey());
                output.writeString(variable.getValue());
            }
            output.writeBoolean(value.isRedirectErrorStream());
        }

        @Override
        public ProcessCommand read(Isolate isolate, BinaryInput input) {
            List<String> command = new ArrayList<>();
            for (int i = input.readInt(); i > 0; i--) {
                command.add(input.readString());
            }
            String directory = input.readString();
            // The environment is rebuilt as a HashMap, so its iteration order may differ from the
            // writer's.
            Map<String, String> environment = new HashMap<>();
            for (int i = input.readInt(); i > 0; i--) {
                environment.put(input.readString(), input.readString());
            }
            // The redirect flag is the last field read, matching its place in write.
            return ProcessCommand.create(command, directory, environment, input.readBoolean());
        }
    }

    /**
     * Passes a process handle by its pid; the reading side looks the process up, and gets null when
     * it no longer runs.
     */
    private static final class ProcessHandleMarshaller implements BinaryMarshaller<ProcessHandle> {

        @Override
        public void write(BinaryOutput output, ProcessHandle value) {
            // Only the pid crosses; the reader gets a handle only if a process with that pid is
            // alive when it reads, and null otherwise.
            output.writeLong(value.pid());
        }

        @Override
        public ProcessHandle read(Isolate isolate, BinaryInput input) {
            return ProcessHandle.of(input.readLong()).orElse(null);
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
            // Only the room left is sent, not the caller's bytes, because the callee only fills
            // this buffer.
            output.writeInt(value.remaining());
        }

        @Override
        public ByteBuffer read(Isolate isolate, BinaryInput input) {
            // The callee's buffer starts empty at position 0, with its capacity equal to that
            // room.
            return ByteBuffer.allocate(input.readInt());
        }

        @Override
        public int inferUpdateSize(ByteBuffer value) {
            // Four bytes for the count, plus the bytes filled so far.
            return 4 + value.position();
        }

        @Override
        public void writeUpdate(BinaryOutput output, ByteBuffer value) {
            output.writeInt(value.position());
            // Sends the filled prefix of the backing array, which exists because the buffer came
            // from allocate. For example, a caller at position 100 with limit 4196 sends 4096; the
            // callee fills 512, so 512 and those bytes come back, and the caller's position moves
            // to 612.
            output.write(value.array(), 0, value.position());
        }

        @Override
        public void readUpdate(Isolate isolate, BinaryInput input, ByteBuffer value) {
            byte[] bytes = new byte[input.readInt()];
            input.read(bytes, 0, bytes.length);
            // put copies the bytes at the caller's position and advances it; the count cannot
            // exceed the room that was sent, since the callee's buffer had exactly that capacity.
            value.put(bytes);
        }
    }

    /**
     * The buffer a channel writes from. The call gets the bytes left in the caller's buffer; the
     * update carries the position the call left its copy at, the count of bytes written, by which
     * the caller's buffer advances.
     */
    private static final class WriteOnlyByteBufferMarshaller extends ByteBufferMarshaller {

        @Override
        public int inferUpdateSize(ByteBuffer value) {
            // The update is a single int: the callee's position.
            return 4;
        }

        @Override
        public void writeUpdate(BinaryOutput output, ByteBuffer value) {
            output.writeInt(value.position());
        }

        @Override
        public void readUpdate(Isolate isolate, BinaryInput input, ByteBuffer value) {
            // The callee's buffer started at 0 on a copy of the remaining bytes, so its position
            // is the count consumed. For example, a caller at position 10 with limit 30 sends 20
            // bytes; the callee consumes 8, and the caller's position moves to 18.
            value.position(value.position() + input.readInt());
        }
    }

    /** Passes a set of enum constants (access modes, open options) as their classes and names. */
    private static final class EnumSetMarshaller<E> implements BinaryMarshaller<Set<? extends E>> {

        @Override
        public void write(BinaryOutput output, Set<? extends E> value) {
            output.writeInt(value.size());
            for (E element : value) {
                // Each element carries its own class name because one set can mix classes, such as
                // StandardOpenOption and LinkOption constants among open options. An element that
                // is not an enum fails with ClassCastException.
                output.writeString(((Enum<?>) element).getDeclaringClass().getName());
                output.writeString(((Enum<?>) element).name());
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Set<? extends E> read(Isolate isolate, BinaryInput input) {
            // Read into a HashSet, so the caller gets the same constants, though not necessarily
            // the same set class or iteration order.
            Set<E> result = new HashSet<>();
            for (int count = input.readInt(); count > 0; count--) {
                String className = input.readString();
                try {
                    // Class.forName runs before the constant name is read; on
                    // ClassNotFoundException the name stays unread and the whole read fails.
                    result.add((E) Enum.valueOf((Class) Class.forName(className, false, PolyglotMarshallerConfig.class.getClassLoader()), input.readString()));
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
            // The attribute's value is cast to a set of PosixFilePermission; owner read and write
            // plus group read, for example, becomes "rw-r-----".
            output.writeString(PosixFilePermissions.toString((Set<PosixFilePermission>) value.value()));
        }

        @Override
        public FileAttribute<?> read(Isolate isolate, BinaryInput input) {
            // Read always yields a posix:permissions attribute built from that text.
            return PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(input.readString()));
        }
    }

    /** Passes a value as its text, such as a URI or a time zone id; null stays null. */
    private static final class TextMarshaller<T> implements BinaryMarshaller<T> {

        private final Function<T, String> toText;
        private final Function<String, T> fromText;

        TextMarshaller(Function<T, String> toText, Function<String, T> fromText) {
            this.toText = toText;
            this.fromText = fromText;
        }

        @Override
        public void write(BinaryOutput output, T value) {
            // Null is written as a null string and read back as null without calling fromText.
            output.writeString(value != null ? toText.apply(value) : null);
        }

        @Override
        public T read(Isolate isolate, BinaryInput input) {
            String text = input.readString();
            // Exceptions from fromText propagate, such as the IllegalArgumentException that
            // URI.create throws for malformed text; the zone id "UTC" maps back through
            // ZoneId.of("UTC").
            return text != null ? fromText.apply(text) : null;
        }
    }
}
