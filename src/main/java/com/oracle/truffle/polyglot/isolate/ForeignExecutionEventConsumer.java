package com.oracle.truffle.polyglot.isolate;

import java.util.function.Consumer;

import org.graalvm.nativebridge.ForeignObject;

/**
 * A consumer of execution events that lives on the other side of the isolate boundary.
 */
abstract class ForeignExecutionEventConsumer implements Consumer<Object>, ForeignObject {
}
