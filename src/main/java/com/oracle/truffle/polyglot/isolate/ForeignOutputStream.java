package com.oracle.truffle.polyglot.isolate;

import java.io.OutputStream;

import org.graalvm.nativebridge.ForeignObject;

/**
 * An output stream (such as the engine's {@code out} and {@code err} or a process's input) that lives on the other side of the isolate boundary.
 */
abstract class ForeignOutputStream extends OutputStream implements ForeignObject {
}
