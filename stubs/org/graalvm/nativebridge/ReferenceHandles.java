// Stand-in for nativebridge's ReferenceHandles: a table of the objects that the other side refers to by handle.
package org.graalvm.nativebridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ReferenceHandles {

    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_HANDLE = new AtomicLong();

    private ReferenceHandles() {
    }

    /** The handle of a new reference to the object; 0 for null. */
    public static long create(Object object) {
        if (object == null) {
            return 0L;
        }
        long handle = LAST_HANDLE.incrementAndGet();
        OBJECTS.put(handle, object);
        return handle;
    }

    /** The object with the handle; null for 0. */
    public static <T> T resolve(long handle, Class<T> type) {
        if (handle == 0L) {
            return null;
        }
        Object object = OBJECTS.get(handle);
        if (object == null) {
            throw new IllegalArgumentException("Unknown handle " + handle + ".");
        }
        return type.cast(object);
    }
}
