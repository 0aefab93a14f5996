package com.oracle.truffle.polyglot.isolate;

/**
 * The reflection of the objects that one side of the isolate boundary lends the other by handle.
 */
interface ReflectionLibraryDispatch {

    /** Releases the other side's reference to the object with the handle. */
    void releaseReference(long objectHandle);
}
