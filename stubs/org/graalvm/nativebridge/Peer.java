// Stand-in for nativebridge's Peer: the handle of an object that lives on the other side of an isolate boundary.
package org.graalvm.nativebridge;

public abstract class Peer {

    public abstract long getHandle();
}
