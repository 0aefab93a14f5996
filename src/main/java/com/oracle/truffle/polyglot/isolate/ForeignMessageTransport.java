package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.polyglot.io.MessageTransport;

/**
 * A message transport (such as a debugger's or an inspector's) that lives on the other side of the isolate boundary.
 */
abstract class ForeignMessageTransport implements MessageTransport, ForeignObject {
}
