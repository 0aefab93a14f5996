package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.options.OptionDescriptors;

/**
 * The options of a language or instrument that live on the other side of the isolate boundary.
 */
abstract class ForeignOptionDescriptors implements OptionDescriptors, ForeignObject {
}
