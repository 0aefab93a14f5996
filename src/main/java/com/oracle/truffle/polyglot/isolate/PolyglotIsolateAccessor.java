package com.oracle.truffle.polyglot.isolate;

/**
 * Access to the polyglot isolate support of this package.
 */
final class PolyglotIsolateAccessor {

    private PolyglotIsolateAccessor() {
    }

    static final class PolyglotIsolateSupportImpl {

        private PolyglotIsolateSupportImpl() {
        }

        /**
         * Polyglot isolates are supported wherever this package is present: the isolate bridges
         * are part of it.
         */
        static boolean isIsolateSupported() {
            return true;
        }
    }
}
