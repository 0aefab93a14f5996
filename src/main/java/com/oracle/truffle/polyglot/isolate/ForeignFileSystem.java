package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.polyglot.io.FileSystem;

/**
 * The host's file system, used in the isolate.
 */
abstract class ForeignFileSystem implements FileSystem, ForeignObject {
}
