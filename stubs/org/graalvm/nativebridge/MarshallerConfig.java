// Stand-in for nativebridge's MarshallerConfig: marshallers registered by type and qualifier annotations, looked up by both.
package org.graalvm.nativebridge;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MarshallerConfig {

    private final Map<List<Object>, BinaryMarshaller<?>> marshallers;

    private MarshallerConfig(Map<List<Object>, BinaryMarshaller<?>> marshallers) {
        this.marshallers = Map.copyOf(marshallers);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @SafeVarargs
    public final <T> BinaryMarshaller<T> lookupMarshaller(Class<T> type, Class<? extends Annotation>... qualifiers) {
        return lookup(type, qualifiers);
    }

    @SafeVarargs
    public final <T> BinaryMarshaller<T> lookupMarshaller(TypeLiteral<T> type, Class<? extends Annotation>... qualifiers) {
        return lookup(type.getType(), qualifiers);
    }

    @SuppressWarnings("unchecked")
    private <T> BinaryMarshaller<T> lookup(Type type, Class<? extends Annotation>[] qualifiers) {
        BinaryMarshaller<T> marshaller = (BinaryMarshaller<T>) marshallers.get(key(type, qualifiers));
        if (marshaller == null) {
            throw new UnsupportedOperationException("No marshaller for " + type.getTypeName() + " qualified by " + List.of(qualifiers) + ".");
        }
        return marshaller;
    }

    private static List<Object> key(Type type, Class<? extends Annotation>[] qualifiers) {
        return List.of(type, List.of(qualifiers));
    }

    public static final class Builder {

        private final Map<List<Object>, BinaryMarshaller<?>> marshallers = new HashMap<>();

        private Builder() {
        }

        @SafeVarargs
        public final <T> Builder registerMarshaller(Class<T> type, BinaryMarshaller<T> marshaller, Class<? extends Annotation>... qualifiers) {
            marshallers.put(key(type, qualifiers), marshaller);
            return this;
        }

        @SafeVarargs
        public final <T> Builder registerMarshaller(TypeLiteral<T> type, BinaryMarshaller<T> marshaller, Class<? extends Annotation>... qualifiers) {
            marshallers.put(key(type.getType(), qualifiers), marshaller);
            return this;
        }

        public MarshallerConfig build() {
            return new MarshallerConfig(marshallers);
        }
    }
}
