package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Peer;

/**
 * Isolate specific view of {@link org.graalvm.polyglot.management.ExecutionListener}.
 */
final class ForeignExecutionListener implements ForeignObject {
    private final ForeignEngine engine;
    private final Peer isolatedListenerPeer;
    /**
     * Host side handle of the listener. Held in a field to keep it alive as long as the holding
     * {@code ForeignExecutionListener} is alive.
     */
    final AutoCloseable hostListener;

    /**
     * hostListener is never read or closed in this class. It is stored only so the host listener
     * stays reachable for as long as this object is.
     */
    ForeignExecutionListener(ForeignEngine engine, AutoCloseable hostListener, Peer isolatedListenerPeer) {
        this.engine = engine;
        this.hostListener = hostListener;
        this.isolatedListenerPeer = isolatedListenerPeer;
    }

    ForeignEngine getForeignEngine() {
        return engine;
    }

    @Override
    public Peer getPeer() {
        return isolatedListenerPeer;
    }

    /**
     * The peer is fixed at construction, and any attempt to replace it throws.
     */
    @Override
    public void setPeer(Peer newPeer) {
        throw new UnsupportedOperationException("ForeignExecutionListener has not mutable peer");
    }
}
