// Stand-in for nativebridge's HSIsolate: the HotSpot VM seen from a native isolate (needs a native image).
package org.graalvm.nativebridge;

public abstract class HSIsolate extends Isolate {

    public static HSIsolate get() {
        throw new UnsupportedOperationException("The HotSpot isolate is reached from a native image only.");
    }

    public abstract HSIsolateThread enter();
}
