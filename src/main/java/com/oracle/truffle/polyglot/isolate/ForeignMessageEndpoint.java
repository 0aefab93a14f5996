package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.polyglot.io.MessageEndpoint;

/**
 * An end of a message transport that lives on the other side of the isolate boundary.
 */
abstract class ForeignMessageEndpoint implements MessageEndpoint, ForeignObject {
}
