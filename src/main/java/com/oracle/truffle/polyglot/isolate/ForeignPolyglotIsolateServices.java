package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * The isolate's polyglot services, seen from the host.
 */
abstract class ForeignPolyglotIsolateServices implements PolyglotIsolateServices, ForeignObject {
}
