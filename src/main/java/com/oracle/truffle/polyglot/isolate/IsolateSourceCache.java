package com.oracle.truffle.polyglot.isolate;

/**
 * The sources the isolate holds for the host, each under a handle.
 */
interface IsolateSourceCache {

    /** Stores the source in the isolate and returns its handle. */
    long translate(Object source);

    /** Drops the source with the handle. */
    void release(long handle);
}
