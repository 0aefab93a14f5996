package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Peer;

/**
 * The host side of an execution event that lives in the isolate. It refers to the event by its
 * peer.
 */
final class ForeignExecutionEventDispatch implements ForeignObject {

    private final ForeignObject event;

    private ForeignExecutionEventDispatch(ForeignObject event) {
        this.event = event;
    }

    static ForeignExecutionEventDispatch create(ForeignObject event) {
        return new ForeignExecutionEventDispatch(event);
    }

    @Override
    public Peer getPeer() {
        return event.getPeer();
    }

    @Override
    public void setPeer(Peer newPeer) {
        throw new UnsupportedOperationException("ForeignExecutionEventDispatch has not mutable peer");
    }

    @Override
    public String toString() {
        return "ExecutionEvent[" + getPeer() + "]";
    }
}
