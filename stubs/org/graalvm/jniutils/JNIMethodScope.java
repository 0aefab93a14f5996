// Stand-in for jniutils' JNIMethodScope: the scope of a JNI entry into a native isolate (it needs a native image).
package org.graalvm.jniutils;

public interface JNIMethodScope extends AutoCloseable {

    static JNI.JNIEnv env() {
        throw new UnsupportedOperationException("A JNI environment needs a native image.");
    }

    void setObjectResult(JNI.JObject result);

    <R extends JNI.JObject> R getObjectResult();

    @Override
    void close();
}
