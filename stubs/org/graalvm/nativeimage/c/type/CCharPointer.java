// Stand-in for native-image's C char pointer type.
package org.graalvm.nativeimage.c.type;

public interface CCharPointer {
}
