// Stand-in for the word factory: native pointers exist only in a native image.
package org.graalvm.word;

public final class WordFactory {

    private WordFactory() {
    }

    public static <T> T nullPointer() {
        throw new UnsupportedOperationException("Native pointers need a native image.");
    }
}
