// Stand-in for the polyglot SDK's MessageTransport: opens the connections of a debugger or inspector protocol.
package org.graalvm.polyglot.io;

import java.io.IOException;
import java.net.URI;

public interface MessageTransport {

    MessageEndpoint open(URI uri, MessageEndpoint peerEndpoint) throws IOException, VetoException;

    /** Refuses to open a transport. */
    final class VetoException extends Exception {

        private static final long serialVersionUID = 1L;

        public VetoException(String message) {
            super(message);
        }
    }
}
