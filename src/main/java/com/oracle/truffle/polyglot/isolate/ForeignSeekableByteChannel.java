package com.oracle.truffle.polyglot.isolate;

import java.nio.channels.SeekableByteChannel;

import org.graalvm.nativebridge.ForeignObject;

/**
 * A byte channel to a host file, used in the isolate.
 */
abstract class ForeignSeekableByteChannel implements SeekableByteChannel, ForeignObject {
}
