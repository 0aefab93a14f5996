package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * A reflection library dispatch that lives on the other side of the isolate boundary.
 */
abstract class ForeignReflectionLibraryDispatch implements ReflectionLibraryDispatch, ForeignObject {
}
