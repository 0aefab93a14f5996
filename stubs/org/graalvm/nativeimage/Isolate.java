// Stand-in for native-image's Isolate pointer type.
package org.graalvm.nativeimage;

public interface Isolate {

    long rawValue();
}
