// Stand-in for nativebridge's Peer: the handle of an object that lives on the other side of an isolate boundary.
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNI;

public abstract class Peer {

    public abstract long getHandle();

    /** A peer for the object with the given handle in the given isolate. */
    public static Peer create(Isolate isolate, long handle) {
        if (isolate instanceof ProcessIsolate processIsolate) {
            return new ProcessPeer(processIsolate, handle);
        }
        throw new UnsupportedOperationException("A peer in a native isolate needs a native image.");
    }

    public static HSPeer create(JNI.JNIEnv env, JNI.JObject object) {
        throw new UnsupportedOperationException("A HotSpot peer needs JNI in a native image.");
    }
}
