package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Enabled in a guest isolate image, whose feature registers it as an image singleton. It includes
 * the isolate's C entry points and native to HotSpot start points.
 */
final class PolyglotIsolateGuestFeatureEnabled implements BooleanSupplier {

    @Override
    public boolean getAsBoolean() {
        return ImageSingletons.contains(PolyglotIsolateGuestFeatureEnabled.class);
    }
}
