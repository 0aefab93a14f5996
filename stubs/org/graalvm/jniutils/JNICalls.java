// Stand-in for jniutils' JNICalls: declarations of the JNI calls into HotSpot (they need a native image).
package org.graalvm.jniutils;

public interface JNICalls {

    void callStaticVoid(JNI.JNIEnv env, JNI.JClass clazz, JNIMethod method, JNI.JValue args);

    boolean callStaticBoolean(JNI.JNIEnv env, JNI.JClass clazz, JNIMethod method, JNI.JValue args);

    int callStaticInt(JNI.JNIEnv env, JNI.JClass clazz, JNIMethod method, JNI.JValue args);

    long callStaticLong(JNI.JNIEnv env, JNI.JClass clazz, JNIMethod method, JNI.JValue args);

    <R extends JNI.JObject> R callStaticJObject(JNI.JNIEnv env, JNI.JClass clazz, JNIMethod method, JNI.JValue args);

    interface JNIMethod {
        /**
         * Always throws in this stub, unlike jniutils, which looks the method up through JNI.
         */
        static JNIMethod findMethod(JNI.JNIEnv env, JNI.JClass clazz, boolean isStatic, String name, String signature) {
            throw new UnsupportedOperationException("Finding a JNI method needs a native image.");
        }
    }
}
