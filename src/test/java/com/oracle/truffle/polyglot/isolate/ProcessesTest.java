/*
 * Runs real operating-system commands through a DefaultProcessHandler wrapped as a foreign process
 * handler. It checks that the returned Process behaves like a local one for output, input, timed
 * and plain waiting, destruction, pid, start errors and a closed connection. The handler is a peer
 * of the opposite side of each test's connection. The tests rely on echo, cat and sleep being
 * available to the started processes. close after each test shuts the connection down, and the
 * last test closes it early.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.io.DefaultProcessHandler;
import org.graalvm.polyglot.io.ProcessHandler.ProcessCommand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProcessesTest {

    private final ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
    /**
     * opposite() gives the other side of the same connection. StreamsTest also wraps its host
     * streams there.
     */
    private final ForeignProcessHandler handler = ForeignProcessHandlerGen.create(Peer.create(toIsolate.opposite(), ReferenceHandles.create(new DefaultProcessHandler())));

    @AfterEach
    void close() {
        toIsolate.close();
    }

    private Process start(String... command) throws IOException {
        // Passes null for the working directory, an empty map for the environment, and false so
        // that standard error stays separate from standard output.
        return handler.start(ProcessCommand.create(List.of(command), null, Map.of(), false));
    }

    @Test
    void echoPrintsItsArguments() throws Exception {
        Process echo = start("echo", "hello", "isolate");
        // echo joins its arguments with one space and ends with a newline, giving "hello
        // isolate\n". The output is read to the end before waitFor.
        assertEquals("hello isolate\n", new String(echo.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, echo.waitFor());
        assertEquals(0, echo.exitValue());
    }

    @Test
    void catEchoesItsInput() throws Exception {
        Process cat = start("cat");
        // Closing the process input in try-with-resources sends end of file. Without it, cat would
        // not exit and readAllBytes would block.
        try (OutputStream in = cat.getOutputStream()) {
            in.write("to cat\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("to cat\n", new String(cat.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, cat.waitFor());
    }

    @Test
    void waitForWithTimeoutAndIsAlive() throws Exception {
        // sleep 30 outlasts the 10 millisecond wait, so the timed wait is expected to return false
        // while the process is still alive. destroy should then end it well within 10 seconds.
        Process sleep = start("sleep", "30");
        assertTrue(sleep.isAlive());
        assertFalse(sleep.waitFor(10, TimeUnit.MILLISECONDS));
        sleep.destroy();
        assertTrue(sleep.waitFor(10, TimeUnit.SECONDS));
        assertFalse(sleep.isAlive());
    }

    @Test
    void destroyForciblyReturnsAForeignProcess() throws Exception {
        Process sleep = start("sleep", "30");
        // destroyForcibly is expected to return a ForeignProcess rather than a plain local
        // Process. After waiting on it, the original is expected to be dead too, so both refer to
        // the same process.
        Process destroyed = sleep.destroyForcibly();
        assertInstanceOf(ForeignProcess.class, destroyed);
        destroyed.waitFor();
        assertFalse(sleep.isAlive());
    }

    @Test
    void toHandleHasThePid() throws Exception {
        Process sleep = start("sleep", "30");
        // The finally block kills the sleep even when the assertion fails, so the process does not
        // outlive the test.
        try {
            assertEquals(sleep.pid(), sleep.toHandle().pid());
        } finally {
            sleep.destroyForcibly();
        }
    }

    @Test
    void missingCommandArrivesAsIOException() {
        // The unknown command name is expected to appear in the IOException message that comes
        // back.
        IOException e = assertThrows(IOException.class, () -> start("no-such-command-in-the-isolate-test"));
        assertTrue(e.getMessage().contains("no-such-command-in-the-isolate-test"), e.getMessage());
    }

    @Test
    void callsAfterTheIsolateDiedAreCancelled() throws Exception {
        // The process starts while the connection is alive. After the close, waitFor is expected
        // to throw a CancellationException caused by IsolateDeathException, and starting a new
        // process is expected to be cancelled as well.
        Process echo = start("echo");
        toIsolate.close();
        CancellationException e = assertThrows(CancellationException.class, echo::waitFor);
        assertInstanceOf(IsolateDeathException.class, e.getCause());
        assertThrows(CancellationException.class, () -> start("echo"));
    }
}
