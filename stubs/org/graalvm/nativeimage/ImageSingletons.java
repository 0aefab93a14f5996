// Stand-in for the native-image builder's singleton registry: a plain map from key class to value.
package org.graalvm.nativeimage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ImageSingletons {

    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    private ImageSingletons() {
    }

    public static <T> void add(Class<T> key, T value) {
        SINGLETONS.put(key, value);
    }

    public static boolean contains(Class<?> key) {
        return SINGLETONS.containsKey(key);
    }
}
