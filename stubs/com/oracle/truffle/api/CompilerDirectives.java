// Stand-in for Truffle's CompilerDirectives: only the TruffleBoundary marker that the bridges carry.
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    /** Marks a method that partial evaluation does not inline. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    public @interface TruffleBoundary {
    }
}
