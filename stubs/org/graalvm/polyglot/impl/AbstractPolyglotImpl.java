// Stand-in for the polyglot SDK's AbstractPolyglotImpl: only the nested service types that this project's bridges carry.
package org.graalvm.polyglot.impl;

import java.util.logging.LogRecord;

public abstract class AbstractPolyglotImpl {

    /** Receives the log records of an engine. */
    public abstract static class LogHandler {

        public abstract void publish(LogRecord record);

        public abstract void flush();
    }

    /** The host engine's side of the notifications about contexts and engines. */
    public abstract static class AbstractPolyglotHostService {

        public abstract void notifyClearExplicitContextStack(Object contextReceiver);

        public abstract void notifyContextCancellingOrExiting(Object contextReceiver, boolean exit, int exitCode, boolean resourceLimit, String message);

        public abstract void notifyContextClosed(Object contextReceiver, boolean cancelIfExecuting, boolean resourceLimit, String message);

        public abstract void notifyEngineClosed(Object engineReceiver, boolean cancelIfExecuting);
    }

    /** The host language's services to guest languages. */
    public abstract static class AbstractHostLanguageService {

        public abstract void addToHostClassPath(Object context, Object truffleFile);

        public abstract boolean allowsPublicAccess();

        public abstract Object createHostAdapter(Object context, Object[] types, Object classOverrides);

        public abstract Object findStaticClass(Object context, String classValue);

        public abstract void hostExit(int exitCode);

        public abstract boolean isHostProxy(Object obj);

        public abstract void throwHostLanguageException(String message);

        public abstract RuntimeException toHostException(Object hostContext, Throwable exception);
    }
}
