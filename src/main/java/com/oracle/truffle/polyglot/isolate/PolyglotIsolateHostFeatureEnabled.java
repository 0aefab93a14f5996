package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Enabled in a host image built with {@link PolyglotIsolateHostFeature}, which registers it as an
 * image singleton.
 */
final class PolyglotIsolateHostFeatureEnabled implements BooleanSupplier {

    @Override
    public boolean getAsBoolean() {
        return ImageSingletons.contains(PolyglotIsolateHostFeatureEnabled.class);
    }
}
