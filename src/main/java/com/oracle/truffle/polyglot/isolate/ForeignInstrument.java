/*
 * Pairs a peer reference to an instrument in another isolate with the ForeignEngine that owns it.
 * Both are fixed at construction, and setPeer always throws.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Peer;

/**
 * An isolate counter part of {@link org.graalvm.polyglot.Engine.Instrument}.
 */
final class ForeignInstrument implements ForeignObject {
    private final ForeignEngine engine;
    private final Peer peer;

    ForeignInstrument(ForeignEngine engine, Peer peer) {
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
        throw new UnsupportedOperationException("ForeignInstrument has not mutable peer");
    }
}
