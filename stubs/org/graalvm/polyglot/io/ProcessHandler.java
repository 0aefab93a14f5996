// Stand-in for the polyglot SDK's ProcessHandler: starts the processes that guest code asks for.
package org.graalvm.polyglot.io;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ProcessHandler {

    Process start(ProcessCommand command) throws IOException;

    /** A process to start: its command line, working directory, environment, and whether its error stream joins its output. */
    final class ProcessCommand {

        private final List<String> command;
        private final String directory;
        private final Map<String, String> environment;
        private final boolean redirectErrorStream;

        private ProcessCommand(List<String> command, String directory, Map<String, String> environment, boolean redirectErrorStream) {
            this.command = List.copyOf(command);
            this.directory = directory;
            this.environment = Map.copyOf(environment);
            this.redirectErrorStream = redirectErrorStream;
        }

        public static ProcessCommand create(List<String> command, String directory, Map<String, String> environment, boolean redirectErrorStream) {
            return new ProcessCommand(command, directory, environment, redirectErrorStream);
        }

        public List<String> getCommand() {
            return command;
        }

        /** The working directory, or null for the current one. */
        public String getDirectory() {
            return directory;
        }

        public Map<String, String> getEnvironment() {
            return environment;
        }

        public boolean isRedirectErrorStream() {
            return redirectErrorStream;
        }
    }
}
