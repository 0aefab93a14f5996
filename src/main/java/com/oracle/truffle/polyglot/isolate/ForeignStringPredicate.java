package com.oracle.truffle.polyglot.isolate;

import java.util.function.Predicate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * A predicate on names (such as a language or instrument filter) that lives on the other side of the isolate boundary.
 */
abstract class ForeignStringPredicate implements Predicate<String>, ForeignObject {
}
