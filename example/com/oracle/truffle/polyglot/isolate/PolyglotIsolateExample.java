package com.oracle.truffle.polyglot.isolate;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Executable;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.io.DefaultFileSystem;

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
            fileSystem(toHost);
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

    /** J4: as the isolate, works in a temp folder on the host through the host's file system. */
    static void fileSystem(ProcessIsolate toHost) throws IOException {
        Path hostFolder = Files.createTempDirectory("polyglot-isolate-example");
        ForeignFileSystem fileSystem = ForeignFileSystemGen.create(Peer.create(toHost, ReferenceHandles.create(new DefaultFileSystem())));
        Path folder = fileSystem.parsePath(hostFolder.toString());
        Path dir = folder.resolve("notes");
        fileSystem.createDirectory(dir);
        Path file = dir.resolve("hello.txt");
        ByteBuffer read = ByteBuffer.allocate(64);
        long size;
        try (SeekableByteChannel channel = fileSystem.newByteChannel(file, Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE))) {
            channel.write(ByteBuffer.wrap("hello from the isolate\n".getBytes(StandardCharsets.UTF_8)));
            size = channel.size();
            channel.position(0).read(read);
        }
        List<String> names = new ArrayList<>();
        for (Path name : folder.relativize(file)) {
            names.add(name.toString());
        }
        fileSystem.delete(file);
        fileSystem.delete(dir);
        boolean gone = !Files.exists(hostFolder.resolve("notes"));
        Files.delete(hostFolder);
        System.out.println("J4 file system: wrote " + size + " bytes to " + names + ", read back from position 0 \"" + new String(read.array(), 0, read.position(), StandardCharsets.UTF_8).strip() +
                        "\"; deleted on the host: " + gone);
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
