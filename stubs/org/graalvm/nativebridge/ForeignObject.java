// Stand-in for nativebridge's ForeignObject: an object standing for one that lives on the other side.
package org.graalvm.nativebridge;

public interface ForeignObject {

    Peer getPeer();

    void setPeer(Peer newPeer);

    /** A foreign object for the peer that is bound to no definition class. */
    static ForeignObject createUnbound(Peer peer) {
        return new ForeignObject() {
            @Override
            public Peer getPeer() {
                return peer;
            }

            @Override
            public void setPeer(Peer newPeer) {
                throw new UnsupportedOperationException("An unbound foreign object does not support mutable peer.");
            }

            @Override
            public String toString() {
                return "ForeignObject[" + peer + "]";
            }
        };
    }
}
