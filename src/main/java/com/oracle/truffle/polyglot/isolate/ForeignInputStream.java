package com.oracle.truffle.polyglot.isolate;

import java.io.InputStream;

import org.graalvm.nativebridge.ForeignObject;

/**
 * An input stream (such as the engine's {@code in} or a process's output) that lives on the other side of the isolate boundary.
 */
abstract class ForeignInputStream extends InputStream implements ForeignObject {
}
