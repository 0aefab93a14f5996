package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * The host's polyglot host services, seen from the isolate.
 */
abstract class ForeignPolyglotHostServices implements PolyglotHostServices, ForeignObject {
}
