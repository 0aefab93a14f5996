package com.oracle.truffle.polyglot.isolate;

import java.nio.file.Path;
import java.util.Iterator;

import org.graalvm.nativebridge.ForeignObject;

/**
 * An iterator over the name elements of a host path, used in the isolate.
 */
abstract class ForeignPathIterator implements Iterator<Path>, ForeignObject {
}
