// Stand-in for nativebridge's ProcessIsolateThread: a thread entered into a process isolate, sending it messages.
package org.graalvm.nativebridge;

public final class ProcessIsolateThread {

    private final ProcessIsolate isolate;

    ProcessIsolateThread(ProcessIsolate isolate) {
        this.isolate = isolate;
    }

    /** Sends the message to the other side and returns its reply (empty when there is none). */
    public BinaryInput sendAndReceive(BinaryOutput message) {
        return isolate.sendAndReceive(message);
    }

    /** Leaves the isolate: nothing is held for an in-JVM pair. */
    public void leave() {
    }
}
