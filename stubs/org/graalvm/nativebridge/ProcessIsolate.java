/*
 * Stand-in for nativebridge's ProcessIsolate. No second process is spawned: connect joins two ends in this JVM,
 * the host's and the isolate's. A message sent through one end is handed to the handler of the other side, called
 * with the other end as its isolate, on the calling thread. Once the pair is closed, both ends are dead.
 */
package org.graalvm.nativebridge;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ProcessIsolate extends Isolate {

    private final DispatchHandler receiver;
    private final AtomicBoolean closed;
    private ProcessIsolate opposite;

    private ProcessIsolate(DispatchHandler receiver, AtomicBoolean closed) {
        this.receiver = receiver;
        this.closed = closed;
    }

    /**
     * Connects a host and an isolate end. Returns the host's end, through which the host reaches the
     * isolate's handler; its {@link #opposite()} is the isolate's end, through which the isolate
     * reaches the host's handler.
     */
    public static ProcessIsolate connect(DispatchHandler hostHandler, DispatchHandler isolateHandler) {
        AtomicBoolean closed = new AtomicBoolean();
        ProcessIsolate hostEnd = new ProcessIsolate(isolateHandler, closed);
        ProcessIsolate isolateEnd = new ProcessIsolate(hostHandler, closed);
        hostEnd.opposite = isolateEnd;
        isolateEnd.opposite = hostEnd;
        return hostEnd;
    }

    /** The other end of the pair. */
    public ProcessIsolate opposite() {
        return opposite;
    }

    public ProcessIsolateThread enter() {
        checkAlive();
        return new ProcessIsolateThread(this);
    }

    /** Closes both ends: every later call through either of them dies. */
    public void close() {
        closed.set(true);
    }

    BinaryInput sendAndReceive(BinaryOutput message) {
        checkAlive();
        BinaryInput input = BinaryInput.create(message.toByteArray());
        BinaryOutput reply = receiver.dispatch(input.readInt(), opposite, input);
        return BinaryInput.create(reply != null ? reply.toByteArray() : new byte[0]);
    }

    private void checkAlive() {
        if (closed.get()) {
            throw new IsolateDeathException("The process isolate is closed.");
        }
    }
}
