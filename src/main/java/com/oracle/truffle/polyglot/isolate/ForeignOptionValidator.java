package com.oracle.truffle.polyglot.isolate;

import java.util.function.Consumer;

import org.graalvm.nativebridge.ForeignObject;

/**
 * The validator of an option's value that lives on the other side of the isolate boundary.
 */
abstract class ForeignOptionValidator implements Consumer<Object>, ForeignObject {
}
