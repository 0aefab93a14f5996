package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.IsolateDeathException;

/**
 * The handler of an isolate that died while it was being set up: a polyglot exception that is not
 * a cancellation.
 */
final class AsPolyglotIsolateCreateException {

    private AsPolyglotIsolateCreateException() {
    }

    static void handleIsolateDeath(Object receiver, IsolateDeathException e) {
        throw new IsolateDeathHandlerSupport.PolyglotIsolateException(e, false);
    }
}
