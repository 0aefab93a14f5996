// Stand-in for jniutils' JNIUtil: declarations of the JNI array and string helpers (they need a native image).
package org.graalvm.jniutils;

import org.graalvm.nativeimage.c.type.CCharPointer;

public final class JNIUtil {

    private JNIUtil() {
    }

    /**
     * Every helper in this stub throws this exception, unlike jniutils, whose helpers call the
     * matching JNI functions in a native image.
     */
    private static UnsupportedOperationException needsNativeImage() {
        return new UnsupportedOperationException("JNI needs a native image.");
    }

    public static void DeleteLocalRef(JNI.JNIEnv env, JNI.JObject ref) {
        throw needsNativeImage();
    }

    public static JNI.JByteArray NewByteArray(JNI.JNIEnv env, int length) {
        throw needsNativeImage();
    }

    public static void SetByteArrayRegion(JNI.JNIEnv env, JNI.JByteArray array, int start, int len, CCharPointer buf) {
        throw needsNativeImage();
    }

    public static void GetByteArrayRegion(JNI.JNIEnv env, JNI.JByteArray array, int start, int len, CCharPointer buf) {
        throw needsNativeImage();
    }

    public static int GetArrayLength(JNI.JNIEnv env, JNI.JObject array) {
        throw needsNativeImage();
    }

    public static JNI.JString createHSString(JNI.JNIEnv env, String string) {
        throw needsNativeImage();
    }

    public static String createString(JNI.JNIEnv env, JNI.JString string) {
        throw needsNativeImage();
    }

    public static void arrayCopy(JNI.JNIEnv env, byte[] src, int srcPos, JNI.JByteArray dest, int destPos, int length) {
        throw needsNativeImage();
    }

    public static void arrayCopy(JNI.JNIEnv env, JNI.JByteArray src, int srcPos, byte[] dest, int destPos, int length) {
        throw needsNativeImage();
    }

    public static void arrayCopy(JNI.JNIEnv env, char[] src, int srcPos, JNI.JCharArray dest, int destPos, int length) {
        throw needsNativeImage();
    }

    public static byte[] createArray(JNI.JNIEnv env, JNI.JByteArray array) {
        throw needsNativeImage();
    }

    public static JNI.JByteArray createHSArray(JNI.JNIEnv env, byte[] array) {
        throw needsNativeImage();
    }
}
