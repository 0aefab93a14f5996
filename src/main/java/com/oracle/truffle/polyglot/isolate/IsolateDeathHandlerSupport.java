/*
 * Supplies death handlers that turn an IsolateDeathException, raised by a call into an isolate
 * that has died, into the exception type the calling API expects. Every handler is a static
 * handleIsolateDeath(receiver, exception) that always throws and never returns normally. All of
 * them use one shared message and keep the original exception as the cause.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.graalvm.nativebridge.IsolateDeathException;

/**
 * Handlers of a call into an isolate that has died. Each throws the exception its name says, with
 * the {@link IsolateDeathException} as its cause.
 */
final class IsolateDeathHandlerSupport {

    private static final String MESSAGE = "The polyglot isolate has died.";

    private IsolateDeathHandlerSupport() {
    }

    /**
     * A polyglot exception reporting the death of the isolate to the embedder.
     */
    static final class PolyglotIsolateException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * True when a handler reports the death as a cancellation; the handler used during isolate
         * creation passes false.
         */
        private final boolean cancelled;

        PolyglotIsolateException(IsolateDeathException cause, boolean cancelled) {
            super(MESSAGE, cause);
            this.cancelled = cancelled;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    static final class AsCancelledException {

        static void handleIsolateDeath(Object receiver, IsolateDeathException e) {
            // CancellationException has no constructor that takes a cause, so initCause attaches
            // it; the cast is needed because initCause returns Throwable.
            throw (CancellationException) new CancellationException(MESSAGE).initCause(e);
        }
    }

    static final class AsCancelledPolyglotException {

        static void handleIsolateDeath(Object receiver, IsolateDeathException e) {
            throw new PolyglotIsolateException(e, true);
        }
    }

    static final class AsCancelledOrPolyglotException {

        static void handleIsolateDeath(Object receiver, IsolateDeathException e) {
            // Always yields the cancelled polyglot exception and never a plain
            // CancellationException.
            AsCancelledPolyglotException.handleIsolateDeath(receiver, e);
        }
    }

    static final class AsIOException {

        static void handleIsolateDeath(Object receiver, IsolateDeathException e) throws IOException {
            throw new IOException(MESSAGE, e);
        }
    }

    static final class KeepIsolateDeathException {

        static void handleIsolateDeath(Object receiver, IsolateDeathException e) {
            // Rethrown with no throws clause, which compiles only because IsolateDeathException is
            // unchecked.
            throw e;
        }
    }
}
