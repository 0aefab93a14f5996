package com.oracle.truffle.polyglot.isolate;

import java.io.Reader;

import org.graalvm.nativebridge.ForeignObject;

/**
 * A character reader that lives on the other side of the isolate boundary.
 */
abstract class ForeignReader extends Reader implements ForeignObject {
}
