// Stand-in for nativebridge's HSPeer: a JNI reference to a HotSpot object, held in a native isolate (needs a native image).
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNI;

public abstract class HSPeer extends Peer {

    public abstract HSIsolate getIsolate();

    public abstract JNI.JObject getJObject();
}
