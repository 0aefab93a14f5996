// Stand-in for the native-image platform types: includedIn is true for the operating system this JVM runs on.
package org.graalvm.nativeimage;

import java.util.Locale;

public interface Platform {

    interface LINUX extends Platform {
    }

    interface DARWIN extends Platform {
    }

    interface WINDOWS extends Platform {
    }

    static boolean includedIn(Class<? extends Platform> platform) {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (platform == LINUX.class) {
            return os.contains("linux");
        } else if (platform == DARWIN.class) {
            return os.contains("mac") || os.contains("darwin");
        } else if (platform == WINDOWS.class) {
            return os.contains("windows");
        }
        return false;
    }
}
