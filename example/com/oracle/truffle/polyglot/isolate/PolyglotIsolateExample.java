/*
 * Runs the polyglot isolate bridge end to end inside one JVM, taking each side's part in turn and
 * printing one line per step. main first runs the native-image features listed on the class path,
 * then connects a ProcessIsolate, builds a HostEngine and a GuestEngine, and lets isolateServices
 * create a context in the isolate; every later step works on that context or on the connection.
 * hostOut, hostLog and hostMessages are shared between the host-side callbacks that fill them and
 * the steps that print them. The isolate is closed before isolateDeath, which depends on calls
 * into it failing.
 */
package com.oracle.truffle.polyglot.isolate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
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
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeJNIAccess;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionType;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.DefaultFileSystem;
import org.graalvm.polyglot.io.DefaultProcessHandler;
import org.graalvm.polyglot.io.MessageEndpoint;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler.ProcessCommand;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * The start of the polyglot isolate bridge: plays the hosts' part (the native-image builder and the
 * polyglot engines on both sides of an isolate) and prints one line for each job it runs.
 */
public final class PolyglotIsolateExample {

    /**
     * Only static steps live here, so the constructor is private.
     */
    private PolyglotIsolateExample() {
    }

    /**
     * The step order matters: isolateServices makes the context that logging, messageTransport,
     * streams, processes, fileSystem, hostCallbacks and isolateDeath all use, and hostCallbacks
     * releases the lent reference before isolateDeath tries to release it again.
     */
    public static void main(String[] args) throws Exception {
        // Runs before the connection so the feature lines, including the JNI registrations, print
        // before any isolate call.
        buildHostImage();
        // The same dispatch method is passed for both arguments of connect; toIsolate is the end
        // the host uses to reach the isolate.
        ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
        try {
            HostEngine hostEngine = new HostEngine(new DefaultFileSystem(), new DefaultProcessHandler(), 1 << 20);
            GuestEngine guestEngine = new GuestEngine();
            ByteArrayOutputStream hostOut = new ByteArrayOutputStream();
            List<String> hostLog = new ArrayList<>();
            List<String> hostMessages = new ArrayList<>();
            // ReflectionDispatch is an inner class, so it is bound to hostEngine; entry 1 in lent
            // is the reference the isolate gives back through releaseReference(1) in
            // hostCallbacks.
            HostEngine.ReflectionDispatch hostReflection = hostEngine.new ReflectionDispatch();
            hostReflection.lent.put(1L, "host object 1");
            // The 11-byte text print('hi') becomes the context's input, and streams later reads
            // its first 5 bytes, "print", if one read returns them all; hostOut becomes the
            // context's output.
            GuestEngine.Context context = isolateServices(toIsolate, guestEngine, hostEngine, new ByteArrayInputStream("print('hi')".getBytes(StandardCharsets.UTF_8)), hostOut,
                            hostLogHandler(hostLog), hostTransport(hostMessages), hostReflection);
            // The opposite end lets filtersAndEvents create peers that call from the isolate side
            // back into host objects.
            ProcessIsolate toHost = toIsolate.opposite();
            filtersAndEvents(toHost);
            options(toIsolate);
            logging(context.logHandler(), hostLog);
            messageTransport(context.engine().messageInterceptor(), hostMessages);
            streams(toIsolate, context.in(), context.out(), hostOut);
            processes(context.processHandler());
            fileSystem(context.fileSystem());
            hostCallbacks(guestEngine.hostServices, context, hostEngine);
            // Closed here, before isolateDeath, so that step sees calls into a dead isolate.
            toIsolate.close();
            isolateDeath(context);
        } finally {
            // Covers a step that throws before the close above.
            toIsolate.close();
        }
    }

    /** Calls into an isolate that has died fail with the exception that their handlers name. */
    static void isolateDeath(GuestEngine.Context context) {
        // Gathers "SimpleName (message)" for each call that fails.
        List<String> failures = new ArrayList<>();
        // Both calls cross into the closed isolate: one through the file system, one through the
        // object receiver.
        for (Runnable call : List.<Runnable> of(() -> context.fileSystem().parsePath("notes"), () -> context.guestToHostObjectReceiver().releaseReference(1))) {
            try {
                call.run();
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; if a call returned normally the list would hold
                // fewer than two entries and get(1) below would throw IndexOutOfBoundsException.
                failures.add(e.getClass().getSimpleName() + " (" + e.getMessage() + ")");
            }
        }
        // Entries print in call order: the file system failure first, the reference release
        // second.
        System.out.println("Isolate death: after the isolate was closed, a file system call failed with " + failures.get(0) + " and a reference release with " + failures.get(1));
    }

    /**
     * As the host's engine, hands the isolate's engine the host's streams, log handler, message transport, file
     * system, process handler and callbacks, then runs a source in the isolate. Returns the context the isolate made.
     */
    static GuestEngine.Context isolateServices(ProcessIsolate toIsolate, GuestEngine guestEngine, HostEngine hostEngine, InputStream hostIn, ByteArrayOutputStream hostOut,
                    AbstractPolyglotImpl.LogHandler hostLogHandler, MessageTransport hostTransport, ReflectionLibraryDispatch hostReflection) {
        // The peer's handle refers to guestEngine, so calls through this services object reach the
        // GuestEngine whose engines, contexts and collections the printout reads.
        ForeignPolyglotIsolateServices isolate = ForeignPolyglotIsolateServicesGen.create(Peer.create(toIsolate, ReferenceHandles.create(guestEngine)));
        isolate.initialize(hostEngine.new HostServices(), "resources");
        // Permits only js and sets engine.Mode to latency; hostTransport and hostLogHandler are
        // the services the isolate reaches later in messageTransport and logging. The result is a
        // long handle, not an object.
        long engineHandle = isolate.buildEngine(new String[]{"js"}, SandboxPolicy.TRUSTED, System.out, System.err, System.in, Map.of("engine.Mode", "latency"), Map.of(), false, false,
                        true, hostTransport, hostLogHandler, hostEngine.new HostService(), hostEngine.new HostLanguageService(false));
        // Wraps the engine handle so createContext can name the engine as a ForeignObject.
        ForeignEngine engine = new ForeignEngine(Peer.create(toIsolate, engineHandle));
        // hostOut and hostIn become the context's output and input, and
        // hostEngine.internalFileSystem and hostEngine.defaultProcessHandler are the objects
        // hostCallbacks asks about later.
        long contextHandle = isolate.createContext(engine, SandboxPolicy.TRUSTED, hostOut, null, hostIn, true, "ALL", Map.of("fileSystem", "host"), hostEngine.internalFileSystem,
                        false, true, false, false, false, true, Map.of(), Map.of("js", new String[]{"main.js"}), new String[]{"js"}, System.getProperty("user.dir"),
                        System.getProperty("java.io.tmpdir"), hostEngine.defaultProcessHandler, "INHERIT", Map.of(), ZoneId.of("UTC"), 0, hostEngine.new HostLanguageService(true),
                        true, false, hostLogHandler, hostReflection);
        // An unbound foreign object is enough, since it is only handed back to parseEval.
        Object context = ForeignObject.createUnbound(Peer.create(toIsolate, contextHandle));
        // The source text becomes a long handle from the source cache; parseEval takes that
        // handle, not the text.
        long source = isolate.getSourceCache().translate("print('hello')");
        Object value = isolate.parseEval(context, "js", source, true);
        // Requests a collection in the isolate; the printout then shows guestEngine.collections.
        isolate.triggerGC();
        System.out.println("Isolate services: the isolate built engine " + engineHandle + " for " + List.of(guestEngine.engines.get(0).permittedLanguages()) + " and context " +
                        contextHandle + ", holds source " + source + "; parseEval wrote \"" + hostOut.toString(StandardCharsets.UTF_8).strip() + "\" to the host's out and returned value reference " + value +
                        "; memory protected " + isolate.isMemoryProtected() + ", garbage collections " + guestEngine.collections);
        // Empties hostOut so streams prints only the bytes it writes itself.
        hostOut.reset();
        // The first context guestEngine recorded, which in this run is the one createContext just
        // made.
        return guestEngine.contexts.get(0);
    }

    /** As the isolate, calls the host's language filter, source filter and execution-event consumer. */
    static void filtersAndEvents(ProcessIsolate toHost) {
        // Accepts js but not python, since only the first starts with "js".
        Predicate<String> hostLanguageFilter = (name) -> name.startsWith("js");
        List<Object> hostSaw = new ArrayList<>();
        // ArrayList.add returns true, so this filter accepts every source while recording it.
        Predicate<Object> hostSourceFilter = (source) -> hostSaw.add("source " + source);
        Consumer<Object> hostEventConsumer = (event) -> hostSaw.add("event " + event);
        // Each host lambda gets a handle and a peer on toHost, so test and accept below cross from
        // the isolate side into the host and hostSaw fills on the host.
        ForeignStringPredicate languageFilter = ForeignStringPredicateGen.create(Peer.create(toHost, ReferenceHandles.create(hostLanguageFilter)));
        ForeignSourcePredicate sourceFilter = ForeignSourcePredicateGen.create(Peer.create(toHost, ReferenceHandles.create(hostSourceFilter)));
        ForeignExecutionEventConsumer eventConsumer = ForeignExecutionEventConsumerGen.create(Peer.create(toHost, ReferenceHandles.create(hostEventConsumer)));
        boolean js = languageFilter.test("js");
        boolean python = languageFilter.test("python");
        boolean sourceAccepted = sourceFilter.test("function main() {}");
        eventConsumer.accept("statement at main:1");
        System.out.println("Filters and events: language filter accepts js " + js + ", python " + python + "; source filter accepts " + sourceAccepted + "; host saw " + hostSaw);
    }

    /** As the host, looks up, lists, converts and validates the options of an isolate-side language. */
    static void options(ProcessIsolate toIsolate) {
        // Converts with Integer.valueOf and allows 1 to 10: "7" becomes Integer 7 and passes, 0 or
        // 11 throw IllegalArgumentException, and "x" fails earlier in valueOf with
        // NumberFormatException.
        OptionType count = new OptionType(Integer::valueOf, (value) -> {
            if ((Integer) value < 1 || (Integer) value > 10) {
                throw new IllegalArgumentException("Count must be from 1 to 10, not " + value + ".");
            }
        });
        // Returns the text unchanged and accepts any value.
        OptionType mode = new OptionType((value) -> value, (value) -> {
        });
        // Insertion order keeps iteration as lang.Count, then lang.Mode.
        Map<String, OptionDescriptor> isolateOptions = new LinkedHashMap<>();
        isolateOptions.put("lang.Count", new OptionDescriptor(new OptionKey(count), "lang.Count", "How often to run."));
        isolateOptions.put("lang.Mode", new OptionDescriptor(new OptionKey(mode), "lang.Mode", "The mode to run in."));
        // get returns null for a name not in the map, as Map.get does.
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
        // Lives on the isolate side; the host calls get and iterator below through toIsolate.
        ForeignOptionDescriptors descriptors = ForeignOptionDescriptorsGen.create(Peer.create(toIsolate, ReferenceHandles.create(isolateDescriptors)));
        OptionDescriptor countOption = descriptors.get("lang.Count");
        List<String> all = new ArrayList<>();
        // Each entry reads like "lang.Count (How often to run.)".
        descriptors.iterator().forEachRemaining((descriptor) -> all.add(descriptor.getName() + " (" + descriptor.getHelp() + ")"));
        // Gives Integer 7 from the option's own type; validate then checks it against the 1 to 10
        // range.
        Object seven = countOption.getKey().getType().convert("7");
        countOption.getKey().getType().validate(seven);
        System.out.println("Options: get lang.Count gives " + countOption.getName() + "; all " + all + "; \"7\" converts to " +
                        seven.getClass().getSimpleName() + " " + seven + ", which validates");
    }

    /** The host's log handler, printing each record. */
    static AbstractPolyglotImpl.LogHandler hostLogHandler(List<String> hostPrinted) {
        return new AbstractPolyglotImpl.LogHandler() {
            @Override
            public void publish(LogRecord record) {
                // formatMessage fills {0} and {1} from the parameters, so the first record in
                // logging becomes "INFO [engine] compiled main in 12 ms".
                hostPrinted.add(record.getLevel() + " [" + record.getLoggerName() + "] " + new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
                // A flush is recorded as the word "flushed".
                hostPrinted.add("flushed");
            }
        };
    }

    /** As the isolate, publishes two log records to the host's log handler and flushes it. */
    static void logging(AbstractPolyglotImpl.LogHandler logHandler, List<String> hostPrinted) {
        LogRecord compiled = new LogRecord(Level.INFO, "compiled {0} in {1} ms");
        compiled.setLoggerName("engine");
        compiled.setParameters(new Object[]{"main", 12});
        LogRecord suspended = new LogRecord(Level.WARNING, "suspended at line {0}");
        suspended.setLoggerName("js.debugger");
        suspended.setParameters(new Object[]{3});
        // Publishing both before flushing puts the list in the order compiled record, suspended
        // record, flushed.
        logHandler.publish(compiled);
        logHandler.publish(suspended);
        logHandler.flush();
        System.out.println("Logging: host handler printed " + hostPrinted);
    }

    /** The host's message transport, whose endpoints echo texts. */
    static MessageTransport hostTransport(List<String> hostReceived) {
        // The lambda is the transport's open method: it records the URI and answers with an
        // endpoint that echoes texts to the peer endpoint it was given.
        return (uri, peerEndpoint) -> {
            hostReceived.add("open " + uri);
            return new ReceivingEndpoint(hostReceived, peerEndpoint);
        };
    }

    /** As the isolate, opens the host's message transport and exchanges a text and a binary message with it. */
    static void messageTransport(MessageTransport transport, List<String> hostReceived) throws Exception {
        List<String> isolateReceived = new ArrayList<>();
        // The isolate's own endpoint has no peer, so it records echoes without sending anything
        // back, which keeps the text exchange to one round.
        MessageEndpoint toHostEndpoint = transport.open(URI.create("ws://localhost:9229/inspector"), new ReceivingEndpoint(isolateReceived, null));
        // The host records "text ..." and sends "echo ..." back, which the isolate endpoint
        // records as "text echo ...".
        toHostEndpoint.sendText("{\"method\":\"Debugger.enable\"}");
        // Three bytes give "binary 3 bytes" on the host; binary messages are not echoed.
        toHostEndpoint.sendBinary(ByteBuffer.wrap(new byte[]{1, 2, 3}));
        System.out.println("Message transport: host received " + hostReceived + "; isolate received " + isolateReceived);
    }

    /** An endpoint that records what it receives and echoes texts to its peer, if it has one. */
    private record ReceivingEndpoint(List<String> received, MessageEndpoint peer) implements MessageEndpoint {

        @Override
        public void sendText(String text) throws IOException {
            received.add("text " + text);
            // A null peer stops the echo; the isolate-side endpoint in messageTransport relies on
            // this.
            if (peer != null) {
                peer.sendText("echo " + text);
            }
        }

        @Override
        public void sendBinary(ByteBuffer data) {
            // remaining() leaves the buffer position unchanged, so the bytes are counted, not
            // consumed.
            received.add("binary " + data.remaining() + " bytes");
        }

        @Override
        public void sendPing(ByteBuffer data) {
            // Ping, pong and close are only recorded, never answered.
            received.add("ping");
        }

        @Override
        public void sendPong(ByteBuffer data) {
            received.add("pong");
        }

        @Override
        public void sendClose() {
            received.add("close");
        }
    }

    /** As the isolate, reads the host's input stream and writes to its output stream; as the host, reads a reader in the isolate. */
    static void streams(ProcessIsolate toIsolate, InputStream in, OutputStream out, ByteArrayOutputStream hostOut) throws IOException {
        // The reader lives on the isolate side; the host reads it through toIsolate.
        Reader isolateReader = new StringReader("guest output");
        ForeignReader reader = ForeignReaderGen.create(Peer.create(toIsolate, ReferenceHandles.create(isolateReader)));
        byte[] bytes = new byte[5];
        // A read may return fewer than 5 bytes; at end of stream it returns -1, and building the
        // string below would then throw.
        int read = in.read(bytes, 0, bytes.length);
        byte[] line = "> hello from the isolate\n".getBytes(StandardCharsets.UTF_8);
        // Skips the leading "> ": of the 25 bytes, bytes 2 to 24 are written, so the host's output
        // holds "hello from the isolate".
        out.write(line, 2, line.length - 2);
        char[] chars = new char[32];
        // 32 chars fit "guest output" (12 chars), though one read may return fewer; -1 would mean
        // the reader was empty.
        int charsRead = reader.read(chars, 0, chars.length);
        System.out.println("Streams: isolate read " + read + " bytes \"" + new String(bytes, 0, read, StandardCharsets.UTF_8) + "\" from the host's input; host's output got \"" +
                        hostOut.toString(StandardCharsets.UTF_8).strip() + "\"; host read \"" + new String(chars, 0, charsRead) + "\" from the isolate's reader");
    }

    /** As the isolate, starts echo through the host's process handler, reads its output and waits for it. */
    static void processes(ProcessHandler handler) throws IOException, InterruptedException {
        // Starts the process through the handler the context holds, passing the current
        // environment.
        Process echo = handler.start(ProcessCommand.create(List.of("echo", "hello", "isolate"), null, System.getenv(), false));
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe while
        // this thread waits.
        String output = new String(echo.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        int exitValue = echo.waitFor();
        System.out.println("Processes: echo hello isolate printed \"" + output + "\" and exited with " + exitValue);
    }

    /** As the isolate, works in a temp folder on the host through the host's file system. */
    static void fileSystem(org.graalvm.polyglot.io.FileSystem fileSystem) throws IOException {
        // Created with the host's own Files so the isolate's work can be checked on the host disk
        // at the end.
        Path hostFolder = Files.createTempDirectory("polyglot-isolate-example");
        // Turns the folder into a Path of the context's file system, since resolve and the calls
        // below work on that file system's paths, not the host's.
        Path folder = fileSystem.parsePath(hostFolder.toString());
        Path dir = folder.resolve("notes");
        fileSystem.createDirectory(dir);
        Path file = dir.resolve("hello.txt");
        ByteBuffer read = ByteBuffer.allocate(64);
        long size;
        // CREATE_NEW fails if the file already exists; READ and WRITE together let one channel
        // write and then read back.
        try (SeekableByteChannel channel = fileSystem.newByteChannel(file, Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE))) {
            // Writes 23 bytes, leaving the position at 23, which is also the size.
            channel.write(ByteBuffer.wrap("hello from the isolate\n".getBytes(StandardCharsets.UTF_8)));
            size = channel.size();
            // Rewinds to 0 first; reading from position 23 would return nothing.
            channel.position(0).read(read);
        }
        List<String> names = new ArrayList<>();
        // relativize gives notes/hello.txt, whose name elements are notes and hello.txt.
        for (Path name : folder.relativize(file)) {
            names.add(name.toString());
        }
        // The file goes before its directory, since deleting a non-empty directory fails.
        fileSystem.delete(file);
        fileSystem.delete(dir);
        // Checked with the host's Files, not the isolate's file system, so true means the deletes
        // reached the host disk.
        boolean gone = !Files.exists(hostFolder.resolve("notes"));
        // Removes the now empty temp folder.
        Files.delete(hostFolder);
        System.out.println("File system: wrote " + size + " bytes to " + names + ", read back from position 0 \"" + new String(read.array(), 0, read.position(), StandardCharsets.UTF_8).strip() +
                        "\"; deleted on the host: " + gone);
    }

    /**
     * As the isolate's engine, calls back into the host's engine: thread notifications, whether a file system and a
     * process handler are the host's own, a host class lookup, and the release of a reference the host lent it.
     */
    static void hostCallbacks(PolyglotHostServices hostServices, GuestEngine.Context context, HostEngine hostEngine) {
        // Thread start, attach and detach are reported with null thread arguments.
        hostServices.notifyPolyglotThreadStart(null, 2);
        hostServices.attachPolyglotThread(null, 0, true, 2);
        hostServices.detachPolyglotThread(null, true);
        // createContext received hostEngine.internalFileSystem and
        // hostEngine.defaultProcessHandler; these two queries ask the host about the objects the
        // context now holds.
        boolean ownFileSystem = hostServices.isInternalFileSystem(context.fileSystem());
        boolean ownProcessHandler = hostServices.isDefaultProcessHandler(context.processHandler());
        ForeignHostLanguageService hostLanguage = context.engine().hostLanguageService();
        // The lookup returns a host reference object, which is printed as is.
        Object hostClass = hostLanguage.findStaticClass(null, "java.time.Duration");
        // Gives back the reference main lent under key 1.
        context.guestToHostObjectReceiver().releaseReference(1);
        System.out.println("Host callbacks: the host's file system is its own " + ownFileSystem + ", process handler " + ownProcessHandler + "; java.time.Duration found as host reference " + hostClass +
                        " (public access " + hostLanguage.allowsPublicAccess() + "); host saw " + hostEngine.seen);
    }

    /** As the native-image builder, runs the features registered in native-image.properties. */
    static void buildHostImage() throws Exception {
        // Features load through this loader, and beforeAnalysis receives it as well.
        ClassLoader loader = PolyglotIsolateExample.class.getClassLoader();
        for (String featureName : registeredFeatures(loader)) {
            // Instantiated reflectively, so each named class needs a no-argument constructor and
            // must implement Feature.
            Feature feature = (Feature) Class.forName(featureName, true, loader).getDeclaredConstructor().newInstance();
            // The access object is empty; a feature that answers false is reported and skipped.
            if (!feature.isInConfiguration(new Feature.IsInConfigurationAccess() {
            })) {
                System.out.println("Host feature " + featureName + " is not in the configuration");
                continue;
            }
            feature.afterRegistration(new Feature.AfterRegistrationAccess() {
            });
            // The registration count before beforeAnalysis marks where this feature's JNI
            // registrations start.
            int before = RuntimeJNIAccess.getRegistered().size();
            // The access is a lambda that returns loader.
            feature.beforeAnalysis(() -> loader);
            List<String> methods = new ArrayList<>();
            int classes = 0;
            // Only entries this feature's beforeAnalysis added are counted.
            for (Object registered : RuntimeJNIAccess.getRegistered().subList(before, RuntimeJNIAccess.getRegistered().size())) {
                // NativeToHSEndPoint methods show as enclosing class plus name, for example
                // ForeignFileSystemGen.checkAccess; other executables show their full toString;
                // anything that is not an Executable counts as a class.
                if (registered instanceof Executable method) {
                    methods.add(method.getDeclaringClass().getSimpleName().equals("NativeToHSEndPoint") ? method.getDeclaringClass().getEnclosingClass().getSimpleName() + "." + method.getName() : method.toString());
                } else {
                    classes++;
                }
            }
            System.out.println("Host feature: " + feature.getDescription() + "; host isolate support enabled: " + new PolyglotIsolateHostFeatureEnabled().getAsBoolean() +
                            "; registered for JNI: " + classes + " NativeToHSEndPoint classes, " + methods.size() + " methods " + methods);
        }
    }

    /** The features named by {@code --features=} in every META-INF/native-image/**&#47;native-image.properties. */
    static List<String> registeredFeatures(ClassLoader loader) throws Exception {
        List<String> features = new ArrayList<>();
        // Every class path root that has a META-INF/native-image folder, jars included.
        for (URL root : Collections.list(loader.getResources("META-INF/native-image"))) {
            URI uri = root.toURI();
            // A jar URI needs a zip file system opened before Path.of can resolve it; for other
            // schemes the resource is null and try-with-resources skips closing it.
            try (FileSystem jar = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()) : null;
                            Stream<Path> files = Files.walk(Path.of(uri))) {
                // Path.endsWith compares whole name elements, so only files named exactly
                // native-image.properties match, in any subfolder.
                for (Path file : (Iterable<Path>) files.filter((p) -> p.endsWith("native-image.properties"))::iterator) {
                    Properties properties = new Properties();
                    try (InputStream in = Files.newInputStream(file)) {
                        properties.load(in);
                    }
                    // Args is split on whitespace; a missing Args gives one empty entry, which
                    // matches nothing.
                    for (String arg : properties.getProperty("Args", "").split("\\s+")) {
                        if (arg.startsWith("--features=")) {
                            // An argument "--features=a.B,c.D" adds a.B and then c.D.
                            features.addAll(List.of(arg.substring("--features=".length()).split(",")));
                        }
                    }
                }
            }
        }
        return features;
    }
}
