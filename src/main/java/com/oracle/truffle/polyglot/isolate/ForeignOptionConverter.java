package com.oracle.truffle.polyglot.isolate;

import java.util.function.Function;

import org.graalvm.nativebridge.ForeignObject;

/**
 * The converter of an option's string value that lives on the other side of the isolate boundary.
 */
abstract class ForeignOptionConverter implements Function<String, Object>, ForeignObject {
}
