package com.oracle.truffle.polyglot.isolate;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Isolate;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.io.ProcessHandler.ProcessCommand;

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
                        .registerMarshaller(ProcessCommand.class, new ProcessCommandMarshaller()) //
                        .registerMarshaller(ProcessHandle.class, new ProcessHandleMarshaller()) //
                        .registerMarshaller(TimeUnit.class, new TimeUnitMarshaller()) //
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
     * Copies a process command: its command line, working directory, environment and whether its
     * error stream joins its output.
     */
    private static final class ProcessCommandMarshaller implements BinaryMarshaller<ProcessCommand> {

        @Override
        public void write(BinaryOutput output, ProcessCommand value) {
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
            Map<String, String> environment = new HashMap<>();
            for (int i = input.readInt(); i > 0; i--) {
                environment.put(input.readString(), input.readString());
            }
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
            output.writeLong(value.pid());
        }

        @Override
        public ProcessHandle read(Isolate isolate, BinaryInput input) {
            return ProcessHandle.of(input.readLong()).orElse(null);
        }
    }

    /**
     * Passes a time unit by its name.
     */
    private static final class TimeUnitMarshaller implements BinaryMarshaller<TimeUnit> {

        @Override
        public void write(BinaryOutput output, TimeUnit value) {
            output.writeString(value.name());
        }

        @Override
        public TimeUnit read(Isolate isolate, BinaryInput input) {
            return TimeUnit.valueOf(input.readString());
        }
    }
}
