/*
 * Checks that PolyglotIsolateHostFeature is the only feature registered for this class loader,
 * that it is in the configuration, and that it turns on host support. It also checks that
 * beforeAnalysis registers for JNI the annotated members of each class named by a
 * JNIEntryPointProvider, and nothing else. The nested EntryPoints and Unannotated classes, with
 * their providers, are the test inputs: EntryPoints has both annotated and plain members, and
 * Unannotated has only plain ones. The test then walks the providers nested in
 * PolyglotIsolateJNIEntryPoints and checks every declared method of each named class.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.ServiceLoader;

import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIEntryPointProvider;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeJNIAccess;
import org.junit.jupiter.api.Test;

class PolyglotIsolateHostFeatureTest {

    @Test
    void featureEnablesHostSupportAndRegistersAnnotatedEntryPoints() throws Exception {
        // registeredFeatures is expected to give exactly one class name, so any other feature
        // registered through this class loader fails the test.
        assertEquals(List.of(PolyglotIsolateHostFeature.class.getName()), PolyglotIsolateExample.registeredFeatures(getClass().getClassLoader()));
        PolyglotIsolateHostFeature feature = new PolyglotIsolateHostFeature();
        // The access arguments are empty anonymous implementations, so the test expects the
        // feature to need nothing from them.
        assertTrue(feature.isInConfiguration(new Feature.IsInConfigurationAccess() {
        }));
        feature.afterRegistration(new Feature.AfterRegistrationAccess() {
        });
        // afterRegistration is expected to switch on the flag that
        // PolyglotIsolateHostFeatureEnabled reports.
        assertTrue(new PolyglotIsolateHostFeatureEnabled().getAsBoolean());

        // The size is taken before beforeAnalysis runs, so entries registered earlier are skipped
        // and only this call's registrations are inspected.
        int before = RuntimeJNIAccess.getRegistered().size();
        feature.beforeAnalysis(() -> getClass().getClassLoader());
        List<Object> registered = RuntimeJNIAccess.getRegistered().subList(before, RuntimeJNIAccess.getRegistered().size());
        // The class is expected first, then its annotated static method, then its annotated int
        // constructor. The plain method and the no-argument constructor must not appear in those
        // three slots.
        int at = registered.indexOf(EntryPoints.class);
        assertTrue(at >= 0, registered.toString());
        assertEquals(List.of(EntryPoints.class, EntryPoints.class.getDeclaredMethod("annotated"), EntryPoints.class.getDeclaredConstructor(int.class)),
                        registered.subList(at, at + 3));
        // Unannotated has no annotated members, so not even the class itself should be registered.
        assertEquals(-1, registered.indexOf(Unannotated.class));
        int endPointClasses = 0;
        // Counts only providers nested in PolyglotIsolateJNIEntryPoints. For each named class,
        // every declared method must be registered exactly when it carries JNIEntryPoint.
        for (JNIEntryPointProvider provider : ServiceLoader.load(JNIEntryPointProvider.class, PolyglotIsolateJNIEntryPoints.class.getClassLoader())) {
            if (provider.getClass().getEnclosingClass() == PolyglotIsolateJNIEntryPoints.class) {
                endPointClasses++;
                Class<?> endPoints = Class.forName(provider.getClassName());
                assertTrue(registered.contains(endPoints), endPoints.getName());
                for (Method method : endPoints.getDeclaredMethods()) {
                    assertEquals(method.isAnnotationPresent(JNIEntryPoint.class), registered.contains(method), method.toString());
                }
            }
        }
        // 18 such providers are expected, so adding or removing one means changing this number.
        assertEquals(18, endPointClasses);
    }

    static final class EntryPoints {
        @JNIEntryPoint
        EntryPoints(int value) {
        }

        EntryPoints() {
        }

        @JNIEntryPoint
        static void annotated() {
        }

        static void plain() {
        }
    }

    static final class Unannotated {
        static void plain() {
        }
    }

    public static final class EntryPointsProvider implements JNIEntryPointProvider {
        @Override
        public String getClassName() {
            return EntryPoints.class.getName();
        }
    }

    public static final class UnannotatedProvider implements JNIEntryPointProvider {
        @Override
        public String getClassName() {
            return Unannotated.class.getName();
        }
    }
}
