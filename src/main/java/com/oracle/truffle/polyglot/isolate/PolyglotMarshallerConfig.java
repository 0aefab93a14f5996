package com.oracle.truffle.polyglot.isolate;

import java.lang.reflect.Constructor;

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
                        .registerMarshaller(Object.class, reference, SourceReceiver.class) //
                        .registerMarshaller(Object.class, reference, ContextReceiver.class) //
                        .registerMarshaller(Object.class, reference, EngineReceiver.class) //
                        .registerMarshaller(Object.class, reference, HostContext.class) //
                        .registerMarshaller(Object.class, reference, InteropObject.class) //
                        .registerMarshaller(Object.class, reference, TruffleFile.class) //
                        .registerMarshaller(RuntimeException.class, new RuntimeExceptionReferenceMarshaller(reference), InteropObject.class) //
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
            reference.write(output, value);
            output.writeString(value != null ? value.getMessage() : null);
        }

        @Override
        public RuntimeException read(Isolate isolate, BinaryInput input) {
            Object exception = reference.read(isolate, input);
            String message = input.readString();
            if (exception instanceof ForeignObject foreignObject && !(exception instanceof RuntimeException)) {
                return new ForeignRuntimeException(message, foreignObject.getPeer());
            }
            return (RuntimeException) exception;
        }
    }

    /**
     * An exception that lives on the other side of the isolate boundary.
     */
    static final class ForeignRuntimeException extends RuntimeException implements ForeignObject {

        private static final long serialVersionUID = 1L;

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
            throw new UnsupportedOperationException("ForeignRuntimeException has not mutable peer");
        }
    }
}
