package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * The isolate's source cache, seen from the host.
 */
abstract class ForeignIsolateSourceCache implements IsolateSourceCache, ForeignObject {

    @Override
    public long translate(Object source) {
        return translateImpl(source);
    }

    abstract long translateImpl(Object source);
}
