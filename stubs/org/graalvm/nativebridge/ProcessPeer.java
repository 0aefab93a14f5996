// Stand-in for nativebridge's ProcessPeer: a handle of an object in a process isolate, with the isolate that holds it.
package org.graalvm.nativebridge;

public final class ProcessPeer extends Peer {

    private final ProcessIsolate isolate;
    private final long handle;

    ProcessPeer(ProcessIsolate isolate, long handle) {
        this.isolate = isolate;
        this.handle = handle;
    }

    public ProcessIsolate getIsolate() {
        return isolate;
    }

    @Override
    public long getHandle() {
        return handle;
    }

    @Override
    public String toString() {
        return "ProcessPeer[" + handle + "]";
    }
}
