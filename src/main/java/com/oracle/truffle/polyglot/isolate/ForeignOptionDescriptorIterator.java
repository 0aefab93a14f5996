package com.oracle.truffle.polyglot.isolate;

import java.util.Iterator;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.options.OptionDescriptor;

/**
 * An iterator over option descriptors that lives on the other side of the isolate boundary.
 */
abstract class ForeignOptionDescriptorIterator implements Iterator<OptionDescriptor>, ForeignObject {
}
