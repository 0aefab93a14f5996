// Stand-in for nativebridge's ForeignObject: an object standing for one that lives on the other side.
package org.graalvm.nativebridge;

public interface ForeignObject {

    Peer getPeer();

    void setPeer(Peer newPeer);
}
