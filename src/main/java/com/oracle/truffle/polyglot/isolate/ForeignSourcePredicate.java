package com.oracle.truffle.polyglot.isolate;

import java.util.function.Predicate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * A source filter that lives on the other side of the isolate boundary.
 */
abstract class ForeignSourcePredicate implements Predicate<Object>, ForeignObject {
}
