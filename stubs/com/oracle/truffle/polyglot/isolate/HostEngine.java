/*
 * Stand-in for the host's polyglot engine, a host program: the receivers of the isolate engine's callbacks into the
 * host. They record what they get in seen and answer from what they hold.
 */
package com.oracle.truffle.polyglot.isolate;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * Each callback appends a line to seen and answers from the file system, process handler and stack
 * overflow limit given at construction. It can also answer from the thread map, which attach fills
 * and detach empties for the calling thread.
 */
final class HostEngine {

    final List<String> seen = new CopyOnWriteArrayList<>();
    final FileSystem internalFileSystem;
    final ProcessHandler defaultProcessHandler;
    private final long stackOverflowLimit;
    private final Map<Thread, Long> attachedThreads = new ConcurrentHashMap<>();

    HostEngine(FileSystem internalFileSystem, ProcessHandler defaultProcessHandler, long stackOverflowLimit) {
        this.internalFileSystem = internalFileSystem;
        this.defaultProcessHandler = defaultProcessHandler;
        this.stackOverflowLimit = stackOverflowLimit;
    }

    final class HostServices implements PolyglotHostServices {

        @Override
        public void attachPolyglotThread(Object contextReceiver, long isolateThread, boolean enterContext, long polyglotThreadId) {
            attachedThreads.put(Thread.currentThread(), polyglotThreadId);
            seen.add("attach thread " + polyglotThreadId);
        }

        @Override
        public void detachPolyglotThread(Object contextReceiver, boolean leaveContext) {
            seen.add("detach thread " + attachedThreads.remove(Thread.currentThread()));
        }

        @Override
        public Throwable getStackTrace() {
            return new Throwable("host stack of " + Thread.currentThread().getName());
        }

        @Override
        public boolean isDefaultProcessHandler(ProcessHandler processHandler) {
            return processHandler == defaultProcessHandler;
        }

        @Override
        public boolean isInCurrentEngineHostCallback(Object engineReceiver) {
            return engineReceiver == HostEngine.this && attachedThreads.containsKey(Thread.currentThread());
        }

        @Override
        public boolean isInternalFileSystem(FileSystem fileSystem) {
            return fileSystem == internalFileSystem;
        }

        @Override
        public void notifyPolyglotThreadStart(Object contextReceiver, long threadId) {
            seen.add("thread " + threadId + " started");
        }

        @Override
        public long retrieveHostStackOverflowLimit() {
            return stackOverflowLimit;
        }
    }

    final class HostService extends AbstractPolyglotImpl.AbstractPolyglotHostService {

        @Override
        public void notifyClearExplicitContextStack(Object contextReceiver) {
            seen.add("clear explicit context stack");
        }

        @Override
        public void notifyContextCancellingOrExiting(Object contextReceiver, boolean exit, int exitCode, boolean resourceLimit, String message) {
            seen.add((exit ? "context exiting with " + exitCode : "context cancelling") + ": " + message);
        }

        @Override
        public void notifyContextClosed(Object contextReceiver, boolean cancelIfExecuting, boolean resourceLimit, String message) {
            seen.add("context closed: " + message);
        }

        @Override
        public void notifyEngineClosed(Object engineReceiver, boolean cancelIfExecuting) {
            seen.add("engine closed");
        }
    }

    final class HostLanguageService extends AbstractPolyglotImpl.AbstractHostLanguageService {

        private final boolean publicAccess;

        HostLanguageService(boolean publicAccess) {
            this.publicAccess = publicAccess;
        }

        @Override
        public void addToHostClassPath(Object context, Object truffleFile) {
            seen.add("class path entry " + truffleFile);
        }

        @Override
        public boolean allowsPublicAccess() {
            return publicAccess;
        }

        @Override
        public Object createHostAdapter(Object context, Object[] types, Object classOverrides) {
            // A real host adapter is a generated class; in this stub it is only the list of the
            // given types.
            return List.of(types);
        }

        @Override
        public Object findStaticClass(Object context, String classValue) {
            try {
                return Class.forName(classValue);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        @Override
        public void hostExit(int exitCode) {
            seen.add("host exit " + exitCode);
        }

        @Override
        public boolean isHostProxy(Object obj) {
            return obj != null && Proxy.isProxyClass(obj.getClass());
        }

        @Override
        public void throwHostLanguageException(String message) {
            throw new RuntimeException(message);
        }

        @Override
        public RuntimeException toHostException(Object hostContext, Throwable exception) {
            return new RuntimeException(exception.getMessage(), exception);
        }
    }

    /** The host objects lent to the isolate, by handle, until the isolate releases them. */
    final class ReflectionDispatch implements ReflectionLibraryDispatch {

        final Map<Long, Object> lent = new ConcurrentHashMap<>();

        @Override
        public void releaseReference(long objectHandle) {
            seen.add("released " + lent.remove(objectHandle));
        }
    }
}
