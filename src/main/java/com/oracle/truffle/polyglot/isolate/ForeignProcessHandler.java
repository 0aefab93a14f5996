package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * A process handler (the embedder's, starting the processes that guest code asks for) that lives on the other side of the isolate boundary.
 */
abstract class ForeignProcessHandler implements ProcessHandler, ForeignObject {
}
