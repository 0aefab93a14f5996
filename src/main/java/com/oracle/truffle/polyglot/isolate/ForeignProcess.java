package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * A process started by a process handler that lives on the other side of the isolate boundary.
 */
abstract class ForeignProcess extends Process implements ForeignObject {
}
