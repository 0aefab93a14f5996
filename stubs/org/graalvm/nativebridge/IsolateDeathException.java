// Stand-in for nativebridge's IsolateDeathException: thrown by a call into an isolate that has died.
package org.graalvm.nativebridge;

public final class IsolateDeathException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IsolateDeathException(String message) {
        super(message);
    }
}
