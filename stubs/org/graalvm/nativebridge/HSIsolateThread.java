// Stand-in for nativebridge's HSIsolateThread: a thread entered into HotSpot from a native isolate.
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNI;

public interface HSIsolateThread {

    JNI.JNIEnv getJNIEnv();

    void leave();
}
