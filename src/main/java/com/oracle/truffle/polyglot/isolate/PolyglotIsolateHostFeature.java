/*
 * Native-image build feature for host isolate embedding. It is active only when isolates are
 * supported and the target is Linux, macOS or Windows. Once registered, it publishes a
 * PolyglotIsolateHostFeatureEnabled singleton. Before analysis, it asks every
 * JNIEntryPointProvider service for a class name and registers that class, plus each of its
 * members annotated with JNIEntryPoint, for runtime JNI access.
 */
package com.oracle.truffle.polyglot.isolate;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIEntryPointProvider;
import org.graalvm.nativeimage.AnnotationAccess;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeJNIAccess;

final class PolyglotIsolateHostFeature implements Feature {

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // Isolate support is checked first; if it is missing, the operating system does not
        // matter.
        if (!PolyglotIsolateAccessor.PolyglotIsolateSupportImpl.isIsolateSupported()) {
            return false;
        }
        return Platform.includedIn(Platform.LINUX.class) ||
                Platform.includedIn(Platform.DARWIN.class) ||
                Platform.includedIn(Platform.WINDOWS.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Other code can test for this singleton to tell whether the feature is included in the
        // image.
        ImageSingletons.add(PolyglotIsolateHostFeatureEnabled.class, new PolyglotIsolateHostFeatureEnabled());
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        try {
            // beforeAnalysis cannot throw a checked exception, so reflection failures are wrapped
            // and fail the build.
            registerNativeMethods(access);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to register JNI entry points.", e);
        }
    }

    @Override
    public String getDescription() {
        return "Provides polyglot host isolate embedding support";
    }

    private static void registerNativeMethods(BeforeAnalysisAccess access) throws ReflectiveOperationException {
        for (JNIEntryPointProvider registration : ServiceLoader.load(JNIEntryPointProvider.class, access.getApplicationClassLoader())) {
            // Loaded with the provider's own class loader and with initialization turned off, so
            // the class is not initialized at build time.
            Class<?> annotatedClass = Class.forName(registration.getClassName(), false, registration.getClass().getClassLoader());
            List<Executable> classExecutables = findAnnotatedMethods(annotatedClass);
            // Classes with no annotated members are skipped entirely. Otherwise the class and each
            // annotated method or constructor are registered.
            if (!classExecutables.isEmpty()) {
                RuntimeJNIAccess.register(annotatedClass);
                classExecutables.forEach((e) -> RuntimeJNIAccess.register(e));
            }
        }
    }

    /**
     * Looks only at declared methods and constructors, so annotated members inherited from
     * superclasses are not found.
     */
    private static List<Executable> findAnnotatedMethods(Class<?> annotatedClass) {
        List<Executable> result = new ArrayList<>();
        for (Method method : annotatedClass.getDeclaredMethods()) {
            if (AnnotationAccess.getAnnotation(method, JNIEntryPoint.class) != null) {
                result.add(method);
            }
        }
        for (Constructor<?> constructor : annotatedClass.getDeclaredConstructors()) {
            if (AnnotationAccess.getAnnotation(constructor, JNIEntryPoint.class) != null) {
                result.add(constructor);
            }
        }
        return result;
    }
}
