// Stand-in for the polyglot SDK's SandboxPolicy: the constants that the example and the tests pass.
package org.graalvm.polyglot;

public enum SandboxPolicy {
    TRUSTED,
    ISOLATED
}
