// Stand-in for jniutils' JNI types: declarations of the JNI pointers that the JNI transports use (they need a native image).
package org.graalvm.jniutils;

public final class JNI {

    private JNI() {
    }

    public interface JNIEnv {
    }

    public interface JObject {
        boolean isNull();

        boolean isNonNull();
    }

    public interface JClass extends JObject {
    }

    public interface JString extends JObject {
    }

    public interface JByteArray extends JObject {
    }

    public interface JCharArray extends JObject {
    }

    public interface JValue {
        JValue addressOf(int index);

        void setJObject(JObject value);

        void setLong(long value);

        void setInt(int value);

        void setBoolean(boolean value);
    }
}
