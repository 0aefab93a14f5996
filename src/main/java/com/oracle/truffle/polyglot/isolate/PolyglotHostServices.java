/*
 * Declares the calls the isolate's engine makes back into the host: attaching and detaching
 * polyglot threads, checks on host-side objects, and stack information.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * The services of the host's polyglot engine that the isolate's engine calls back.
 */
interface PolyglotHostServices {

    /**
     * The isolate thread and the polyglot thread id both cross as plain longs.
     */
    void attachPolyglotThread(Object contextReceiver, long isolateThread, boolean enterContext, long polyglotThreadId);

    void detachPolyglotThread(Object contextReceiver, boolean leaveContext);

    Throwable getStackTrace();

    boolean isDefaultProcessHandler(ProcessHandler processHandler);

    boolean isInCurrentEngineHostCallback(Object engineReceiver);

    boolean isInternalFileSystem(FileSystem fileSystem);

    void notifyPolyglotThreadStart(Object contextReceiver, long threadId);

    long retrieveHostStackOverflowLimit();
}
