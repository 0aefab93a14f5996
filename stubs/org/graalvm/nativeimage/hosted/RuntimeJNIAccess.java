// Stand-in for the native-image builder's JNI registry: records the classes and methods registered for JNI access.
package org.graalvm.nativeimage.hosted;

import java.lang.reflect.Executable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RuntimeJNIAccess {

    private static final List<Object> REGISTERED = new CopyOnWriteArrayList<>();

    private RuntimeJNIAccess() {
    }

    public static void register(Class<?>... classes) {
        REGISTERED.addAll(List.of(classes));
    }

    public static void register(Executable... methods) {
        REGISTERED.addAll(List.of(methods));
    }

    /** The classes and executables registered so far, in registration order. */
    public static List<Object> getRegistered() {
        return List.copyOf(REGISTERED);
    }
}
