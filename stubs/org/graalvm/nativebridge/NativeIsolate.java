// Stand-in for nativebridge's NativeIsolate: a native-image isolate (needs a native image).
package org.graalvm.nativebridge;

public abstract class NativeIsolate extends Isolate {

    public static NativeIsolate get(long isolateAddress) {
        throw new UnsupportedOperationException("A native isolate needs a native image.");
    }

    public abstract NativeIsolateThread enter();
}
