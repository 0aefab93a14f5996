package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Peer;

/**
 * A foreign object representing a polyglot engine that lives in an isolate. Languages, instruments
 * and execution listeners of the engine refer to it.
 */
final class ForeignEngine implements ForeignObject {

    private final Peer peer;

    ForeignEngine(Peer peer) {
        this.peer = peer;
    }

    @Override
    public Peer getPeer() {
        return peer;
    }

    @Override
    public void setPeer(Peer newPeer) {
        throw new UnsupportedOperationException("ForeignEngine has not mutable peer");
    }
}
