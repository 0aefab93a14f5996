// Stand-in for native-image's C entry point annotation: marks the methods a native isolate exports.
package org.graalvm.nativeimage.c.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.BooleanSupplier;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CEntryPoint {

    /**
     * This stub gives name no default, unlike native image's CEntryPoint, where it may be left
     * out.
     */
    String name();

    Class<? extends BooleanSupplier> include();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface IsolateThreadContext {
    }
}
