// Stand-in for nativebridge's DispatchHandler: receives the messages sent to one end of a process isolate.
package org.graalvm.nativebridge;

@FunctionalInterface
public interface DispatchHandler {

    /** Handles a message; returns the reply, or null for none. */
    BinaryOutput dispatch(int messageId, ProcessIsolate isolate, BinaryInput input);
}
