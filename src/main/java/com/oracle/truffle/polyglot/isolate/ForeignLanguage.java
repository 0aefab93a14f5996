package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Peer;

/**
 * A foreign object representing a polyglot language. This object is used to pass a {@code Language}
 * object across an isolate boundary. Method invocations and field accesses on the {@code Language}
 * object are not forwarded across isolates.
 */
final class ForeignLanguage implements ForeignObject {

    private final ForeignEngine engine;
    private final Peer peer;

    /**
     * The peer is fixed here for the object's lifetime; setPeer always throws.
     */
    ForeignLanguage(ForeignEngine engine, Peer peer) {
        this.engine = engine;
        this.peer = peer;
    }

    ForeignEngine getForeignEngine() {
        return engine;
    }

    @Override
    public Peer getPeer() {
        return peer;
    }

    @Override
    public void setPeer(Peer newPeer) {
        // The peer cannot be replaced after construction.
        throw new UnsupportedOperationException("ForeignLanguage has not mutable peer");
    }

}
