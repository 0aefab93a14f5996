// Stand-in for the native-image builder's Feature interface: declares what this project's feature overrides and calls.
package org.graalvm.nativeimage.hosted;

public interface Feature {

    interface IsInConfigurationAccess {
    }

    interface AfterRegistrationAccess {
    }

    interface BeforeAnalysisAccess {
        ClassLoader getApplicationClassLoader();
    }

    default boolean isInConfiguration(IsInConfigurationAccess access) {
        return true;
    }

    default void afterRegistration(AfterRegistrationAccess access) {
    }

    default void beforeAnalysis(BeforeAnalysisAccess access) {
    }

    default String getDescription() {
        return getClass().getName();
    }
}
