// Stand-in for nativebridge's NativeIsolateThread: a thread entered into a native isolate.
package org.graalvm.nativebridge;

public interface NativeIsolateThread {

    long getIsolateThreadId();

    void leave();
}
