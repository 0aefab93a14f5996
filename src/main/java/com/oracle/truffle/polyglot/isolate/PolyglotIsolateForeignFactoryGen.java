/*
 * Maps each bridge class to a fixed service number and routes the incoming messages of a process
 * isolate to that bridge's dispatch method. lookupServiceId gives the number for a class. dispatch
 * reads the same number back from the upper half of a message id with an unsigned shift, hands the
 * whole id and the input to the matching bridge, and returns that bridge's output. The two
 * processes must agree on the numbering, so these constants form part of the message format
 * between them. Any failure, including an unknown service number, leaves as a ForeignException
 * encoded with the Throwable marshaller.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.ProcessIsolate;

/**
 * The service ids of the process-isolate bridges and the dispatch of the messages sent to them: a
 * message's id holds the service id in its upper 16 bits and the method id in its lower ones.
 */
final class PolyglotIsolateForeignFactoryGen {
    /**
     * Ids run from 0 to 24 in alphabetical order of the bridges, far below the 65536 values that
     * 16 bits allow. Inserting or renumbering one shifts ids that both sides must share, while
     * appending a new id at the end keeps every existing id unchanged.
     */
    private static final int EXECUTION_EVENT_CONSUMER_ID = 0;
    private static final int FILE_SYSTEM_ID = 1;
    private static final int HOST_LANGUAGE_SERVICE_ID = 2;
    private static final int INPUT_STREAM_ID = 3;
    private static final int ISOLATE_SOURCE_CACHE_ID = 4;
    private static final int LOG_HANDLER_ID = 5;
    private static final int MESSAGE_ENDPOINT_ID = 6;
    private static final int MESSAGE_TRANSPORT_ID = 7;
    private static final int OPTION_CONVERTER_ID = 8;
    private static final int OPTION_DESCRIPTOR_ITERATOR_ID = 9;
    private static final int OPTION_DESCRIPTORS_ID = 10;
    private static final int OPTION_VALIDATOR_ID = 11;
    private static final int OUTPUT_STREAM_ID = 12;
    private static final int PATH_ID = 13;
    private static final int PATH_ITERATOR_ID = 14;
    private static final int POLYGLOT_HOST_SERVICE_ID = 15;
    private static final int POLYGLOT_HOST_SERVICES_ID = 16;
    private static final int POLYGLOT_ISOLATE_SERVICES_ID = 17;
    private static final int PROCESS_ID = 18;
    private static final int PROCESS_HANDLER_ID = 19;
    private static final int READER_ID = 20;
    private static final int REFLECTION_LIBRARY_DISPATCH_ID = 21;
    private static final int SEEKABLE_BYTE_CHANNEL_ID = 22;
    private static final int SOURCE_PREDICATE_ID = 23;
    private static final int STRING_PREDICATE_ID = 24;

    /**
     * Taken from the shared config when this class is initialized, so it is the
     * ThrowableMarshaller registered there: a failure crosses as its class name and message only.
     */
    private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotMarshallerConfig.getInstance().lookupMarshaller(Throwable.class);

    private PolyglotIsolateForeignFactoryGen() {
    }

    /**
     * Compares classes by identity, so only the exact abstract bridge types listed here match, and
     * a subclass of one of them is rejected. A null class passes every comparison and then fails
     * with a NullPointerException while the error message is built.
     */
    static int lookupServiceId(Class<?> serviceClass) {
        if (serviceClass == ForeignExecutionEventConsumer.class) {
            return EXECUTION_EVENT_CONSUMER_ID;
        } else if (serviceClass == ForeignFileSystem.class) {
            return FILE_SYSTEM_ID;
        } else if (serviceClass == ForeignHostLanguageService.class) {
            return HOST_LANGUAGE_SERVICE_ID;
        } else if (serviceClass == ForeignInputStream.class) {
            return INPUT_STREAM_ID;
        } else if (serviceClass == ForeignIsolateSourceCache.class) {
            return ISOLATE_SOURCE_CACHE_ID;
        } else if (serviceClass == ForeignLogHandler.class) {
            return LOG_HANDLER_ID;
        } else if (serviceClass == ForeignMessageEndpoint.class) {
            return MESSAGE_ENDPOINT_ID;
        } else if (serviceClass == ForeignMessageTransport.class) {
            return MESSAGE_TRANSPORT_ID;
        } else if (serviceClass == ForeignOptionConverter.class) {
            return OPTION_CONVERTER_ID;
        } else if (serviceClass == ForeignOptionDescriptorIterator.class) {
            return OPTION_DESCRIPTOR_ITERATOR_ID;
        } else if (serviceClass == ForeignOptionDescriptors.class) {
            return OPTION_DESCRIPTORS_ID;
        } else if (serviceClass == ForeignOptionValidator.class) {
            return OPTION_VALIDATOR_ID;
        } else if (serviceClass == ForeignOutputStream.class) {
            return OUTPUT_STREAM_ID;
        } else if (serviceClass == ForeignPath.class) {
            return PATH_ID;
        } else if (serviceClass == ForeignPathIterator.class) {
            return PATH_ITERATOR_ID;
        } else if (serviceClass == ForeignPolyglotHostService.class) {
            return POLYGLOT_HOST_SERVICE_ID;
        } else if (serviceClass == ForeignPolyglotHostServices.class) {
            return POLYGLOT_HOST_SERVICES_ID;
        } else if (serviceClass == ForeignPolyglotIsolateServices.class) {
            return POLYGLOT_ISOLATE_SERVICES_ID;
        } else if (serviceClass == ForeignProcess.class) {
            return PROCESS_ID;
        } else if (serviceClass == ForeignProcessHandler.class) {
            return PROCESS_HANDLER_ID;
        } else if (serviceClass == ForeignReader.class) {
            return READER_ID;
        } else if (serviceClass == ForeignReflectionLibraryDispatch.class) {
            return REFLECTION_LIBRARY_DISPATCH_ID;
        } else if (serviceClass == ForeignSeekableByteChannel.class) {
            return SEEKABLE_BYTE_CHANNEL_ID;
        } else if (serviceClass == ForeignSourcePredicate.class) {
            return SOURCE_PREDICATE_ID;
        } else if (serviceClass == ForeignStringPredicate.class) {
            return STRING_PREDICATE_ID;
        } else {
            throw new IllegalArgumentException("Unknown service class " + serviceClass.getName());
        }
    }

    /**
     * The dispatch handler of both ends of a process isolate: routes a message to its service's end
     * point and turns what that throws into a {@link ForeignException}.
     */
    static BinaryOutput dispatch(int messageId, ProcessIsolate processIsolate, BinaryInput binaryInput) {
        try {
            // For example, 0x000F0002 shifts to 15, POLYGLOT_HOST_SERVICE_ID, while its low half,
            // 2, stays inside the id that is passed on. Because the shift is unsigned, an id with
            // the top bit set yields 32768 or more and falls to default.
            switch (messageId >>> 16) {
                case EXECUTION_EVENT_CONSUMER_ID:
                    // Each case passes the message id unchanged, low bits included, together with
                    // the process isolate and the input.
                    return ForeignExecutionEventConsumerGen.dispatch(messageId, processIsolate, binaryInput);
                case FILE_SYSTEM_ID:
                    return ForeignFileSystemGen.dispatch(messageId, processIsolate, binaryInput);
                case HOST_LANGUAGE_SERVICE_ID:
                    return ForeignHostLanguageServiceGen.dispatch(messageId, processIsolate, binaryInput);
                case INPUT_STREAM_ID:
                    return ForeignInputStreamGen.dispatch(messageId, processIsolate, binaryInput);
                case ISOLATE_SOURCE_CACHE_ID:
                    return ForeignIsolateSourceCacheGen.dispatch(messageId, processIsolate, binaryInput);
                case LOG_HANDLER_ID:
                    return ForeignLogHandlerGen.dispatch(messageId, processIsolate, binaryInput);
                case MESSAGE_ENDPOINT_ID:
                    return ForeignMessageEndpointGen.dispatch(messageId, processIsolate, binaryInput);
                case MESSAGE_TRANSPORT_ID:
                    return ForeignMessageTransportGen.dispatch(messageId, processIsolate, binaryInput);
                case OPTION_CONVERTER_ID:
                    return ForeignOptionConverterGen.dispatch(messageId, processIsolate, binaryInput);
                // Some cases are not in numeric order (9 and 10, 15 and 16, 18 and 19). A switch
                // on constants matches by value, so this order has no effect.
                case OPTION_DESCRIPTORS_ID:
                    return ForeignOptionDescriptorsGen.dispatch(messageId, processIsolate, binaryInput);
                case OPTION_DESCRIPTOR_ITERATOR_ID:
                    return ForeignOptionDescriptorIteratorGen.dispatch(messageId, processIsolate, binaryInput);
                case OPTION_VALIDATOR_ID:
                    return ForeignOptionValidatorGen.dispatch(messageId, processIsolate, binaryInput);
                case OUTPUT_STREAM_ID:
                    return ForeignOutputStreamGen.dispatch(messageId, processIsolate, binaryInput);
                case PATH_ID:
                    return ForeignPathGen.dispatch(messageId, processIsolate, binaryInput);
                case PATH_ITERATOR_ID:
                    return ForeignPathIteratorGen.dispatch(messageId, processIsolate, binaryInput);
                case POLYGLOT_HOST_SERVICES_ID:
                    return ForeignPolyglotHostServicesGen.dispatch(messageId, processIsolate, binaryInput);
                case POLYGLOT_HOST_SERVICE_ID:
                    return ForeignPolyglotHostServiceGen.dispatch(messageId, processIsolate, binaryInput);
                case POLYGLOT_ISOLATE_SERVICES_ID:
                    return ForeignPolyglotIsolateServicesGen.dispatch(messageId, processIsolate, binaryInput);
                case PROCESS_HANDLER_ID:
                    return ForeignProcessHandlerGen.dispatch(messageId, processIsolate, binaryInput);
                case PROCESS_ID:
                    return ForeignProcessGen.dispatch(messageId, processIsolate, binaryInput);
                case READER_ID:
                    return ForeignReaderGen.dispatch(messageId, processIsolate, binaryInput);
                case REFLECTION_LIBRARY_DISPATCH_ID:
                    return ForeignReflectionLibraryDispatchGen.dispatch(messageId, processIsolate, binaryInput);
                case SEEKABLE_BYTE_CHANNEL_ID:
                    return ForeignSeekableByteChannelGen.dispatch(messageId, processIsolate, binaryInput);
                case SOURCE_PREDICATE_ID:
                    return ForeignSourcePredicateGen.dispatch(messageId, processIsolate, binaryInput);
                case STRING_PREDICATE_ID:
                    return ForeignStringPredicateGen.dispatch(messageId, processIsolate, binaryInput);
                default:
                    // This is thrown inside the try, so it reaches the catch below and the caller
                    // gets it as a ForeignException.
                    throw new IllegalArgumentException("Unknown service id " + (messageId >>> 16));
            }
        } catch (Throwable t) {
            // Catches every Throwable, Errors included, whether it comes from this switch or from
            // a bridge's dispatch; forThrowable builds the ForeignException that is thrown here.
            throw ForeignException.forThrowable(t, throwableMarshaller);
        }
    }
}
