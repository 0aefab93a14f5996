// Stand-in for nativebridge's JNIClassCache: JNI class lookup (needs a native image).
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNI;

public final class JNIClassCache {

    private JNIClassCache() {
    }

    public static JNI.JClass lookupClass(JNI.JNIEnv env, Class<?> clazz) {
        throw new UnsupportedOperationException("JNI class lookup needs a native image.");
    }
}
