// Stand-in for nativebridge's NativePeer: a handle of an object in a native isolate (needs a native image).
package org.graalvm.nativebridge;

public abstract class NativePeer extends Peer {

    public abstract NativeIsolate getIsolate();
}
