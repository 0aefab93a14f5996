// Stand-in for nativebridge's Isolate: the common type of the isolates a peer lives in.
package org.graalvm.nativebridge;

public abstract class Isolate {
}
