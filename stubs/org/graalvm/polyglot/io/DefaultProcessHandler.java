// Stand-in for the host's default process handler, used by the example and the tests: starts each command with a ProcessBuilder.
package org.graalvm.polyglot.io;

import java.io.File;
import java.io.IOException;

public final class DefaultProcessHandler implements ProcessHandler {

    @Override
    public Process start(ProcessCommand command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command.getCommand());
        if (command.getDirectory() != null) {
            builder.directory(new File(command.getDirectory()));
        }
        builder.environment().clear();
        builder.environment().putAll(command.getEnvironment());
        return builder.redirectErrorStream(command.isRedirectErrorStream()).start();
    }
}
