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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;

import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionType;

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
        ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
        try {
            ProcessIsolate toHost = toIsolate.opposite();
            filtersAndEvents(toHost);
            options(toIsolate);
        } finally {
            toIsolate.close();
        }
    }

    /** J9: as the isolate, calls the host's language filter, source filter and execution-event consumer. */
    static void filtersAndEvents(ProcessIsolate toHost) {
        Predicate<String> hostLanguageFilter = (name) -> name.startsWith("js");
        List<Object> hostSaw = new ArrayList<>();
        Predicate<Object> hostSourceFilter = (source) -> hostSaw.add("source " + source);
        Consumer<Object> hostEventConsumer = (event) -> hostSaw.add("event " + event);
        ForeignStringPredicate languageFilter = ForeignStringPredicateGen.create(Peer.create(toHost, ReferenceHandles.create(hostLanguageFilter)));
        ForeignSourcePredicate sourceFilter = ForeignSourcePredicateGen.create(Peer.create(toHost, ReferenceHandles.create(hostSourceFilter)));
        ForeignExecutionEventConsumer eventConsumer = ForeignExecutionEventConsumerGen.create(Peer.create(toHost, ReferenceHandles.create(hostEventConsumer)));
        boolean js = languageFilter.test("js");
        boolean python = languageFilter.test("python");
        boolean sourceAccepted = sourceFilter.test("function main() {}");
        eventConsumer.accept("statement at main:1");
        System.out.println("J9 filters and events: language filter accepts js " + js + ", python " + python + "; source filter accepts " + sourceAccepted + "; host saw " + hostSaw);
    }

    /** J8: as the host, looks up, lists, converts and validates the options of an isolate-side language. */
    static void options(ProcessIsolate toIsolate) {
        OptionType count = new OptionType(Integer::valueOf, (value) -> {
            if ((Integer) value < 1 || (Integer) value > 10) {
                throw new IllegalArgumentException("Count must be from 1 to 10, not " + value + ".");
            }
        });
        OptionType mode = new OptionType((value) -> value, (value) -> {
        });
        Map<String, OptionDescriptor> isolateOptions = new LinkedHashMap<>();
        isolateOptions.put("lang.Count", new OptionDescriptor(new OptionKey(count), "lang.Count", "How often to run."));
        isolateOptions.put("lang.Mode", new OptionDescriptor(new OptionKey(mode), "lang.Mode", "The mode to run in."));
        OptionDescriptors isolateDescriptors = new OptionDescriptors() {
            @Override
            public OptionDescriptor get(String optionName) {
                return isolateOptions.get(optionName);
            }

            @Override
            public Iterator<OptionDescriptor> iterator() {
                return isolateOptions.values().iterator();
            }
        };
        ForeignOptionDescriptors descriptors = ForeignOptionDescriptorsGen.create(Peer.create(toIsolate, ReferenceHandles.create(isolateDescriptors)));
        OptionDescriptor countOption = descriptors.get("lang.Count");
        List<String> all = new ArrayList<>();
        descriptors.iterator().forEachRemaining((descriptor) -> all.add(descriptor.getName() + " (" + descriptor.getHelp() + ")"));
        Object seven = countOption.getKey().getType().convert("7");
        countOption.getKey().getType().validate(seven);
        System.out.println("J8 options: get lang.Count gives " + countOption.getName() + "; all " + all + "; \"7\" converts to " +
                        seven.getClass().getSimpleName() + " " + seven + ", which validates");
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
            List<String> methods = new ArrayList<>();
            int classes = 0;
            for (Object registered : RuntimeJNIAccess.getRegistered().subList(before, RuntimeJNIAccess.getRegistered().size())) {
                if (registered instanceof Executable method) {
                    methods.add(method.getDeclaringClass().getSimpleName().equals("NativeToHSEndPoint") ? method.getDeclaringClass().getEnclosingClass().getSimpleName() + "." + method.getName() : method.toString());
                } else {
                    classes++;
                }
            }
            System.out.println("J1 host feature: " + feature.getDescription() + "; host isolate support enabled: " + new PolyglotIsolateHostFeatureEnabled().getAsBoolean() +
                            "; registered for JNI: " + classes + " NativeToHSEndPoint classes, " + methods.size() + " methods " + methods);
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
