package com.oracle.truffle.polyglot.isolate;

import java.io.InputStream;
import java.lang.reflect.Executable;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeJNIAccess;

/**
 * The start of the polyglot isolate bridge: plays the hosts' part (the native-image builder and the
 * polyglot engines on both sides of an isolate) and prints one line for each job it runs.
 */
public final class PolyglotIsolateExample {

    private PolyglotIsolateExample() {
    }

    public static void main(String[] args) throws Exception {
        buildHostImage();
    }

    /** J1: as the native-image builder, runs the features registered in native-image.properties. */
    static void buildHostImage() throws Exception {
        ClassLoader loader = PolyglotIsolateExample.class.getClassLoader();
        for (String featureName : registeredFeatures(loader)) {
            Feature feature = (Feature) Class.forName(featureName, true, loader).getDeclaredConstructor().newInstance();
            if (!feature.isInConfiguration(new Feature.IsInConfigurationAccess() {
            })) {
                System.out.println("J1 host feature " + featureName + " is not in the configuration");
                continue;
            }
            feature.afterRegistration(new Feature.AfterRegistrationAccess() {
            });
            int before = RuntimeJNIAccess.getRegistered().size();
            feature.beforeAnalysis(() -> loader);
            StringBuilder jni = new StringBuilder();
            for (Object registered : RuntimeJNIAccess.getRegistered().subList(before, RuntimeJNIAccess.getRegistered().size())) {
                jni.append(registered instanceof Class<?> c ? (jni.length() == 0 ? "" : "] ") + c.getName() + " [" : ((Executable) registered).getName() + " ");
            }
            System.out.println("J1 host feature: " + feature.getDescription() + "; host isolate support enabled: " + new PolyglotIsolateHostFeatureEnabled().getAsBoolean() +
                            "; registered for JNI: " + (jni.length() == 0 ? "nothing" : jni + "]"));
        }
    }

    /** The features named by {@code --features=} in every META-INF/native-image/**&#47;native-image.properties. */
    static List<String> registeredFeatures(ClassLoader loader) throws Exception {
        List<String> features = new ArrayList<>();
        for (URL root : Collections.list(loader.getResources("META-INF/native-image"))) {
            URI uri = root.toURI();
            try (FileSystem jar = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()) : null;
                            Stream<Path> files = Files.walk(Path.of(uri))) {
                for (Path file : (Iterable<Path>) files.filter((p) -> p.endsWith("native-image.properties"))::iterator) {
                    Properties properties = new Properties();
                    try (InputStream in = Files.newInputStream(file)) {
                        properties.load(in);
                    }
                    for (String arg : properties.getProperty("Args", "").split("\\s+")) {
                        if (arg.startsWith("--features=")) {
                            features.addAll(List.of(arg.substring("--features=".length()).split(",")));
                        }
                    }
                }
            }
        }
        return features;
    }
}
