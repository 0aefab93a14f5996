/*
 * Stand-in for nativebridge's ForeignException: carries an exception thrown on one side of the boundary, marshalled,
 * to the other, where throwOriginalException rebuilds and throws it. Its JNI members need a native image.
 */
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIMethodScope;

public final class ForeignException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final byte[] marshalledException;

    private ForeignException(byte[] marshalledException) {
        super("An exception thrown in the other isolate.", null, false, false);
        this.marshalledException = marshalledException;
    }

    public static ForeignException forThrowable(Throwable exception, BinaryMarshaller<Throwable> marshaller) {
        BinaryOutput.ByteArrayBinaryOutput output = BinaryOutput.ByteArrayBinaryOutput.create(marshaller.inferSize(exception));
        marshaller.write(output, exception);
        return new ForeignException(output.toByteArray());
    }

    /** Rebuilds the original exception in the given isolate and throws it, checked ones included. */
    public RuntimeException throwOriginalException(Isolate isolate, BinaryMarshaller<Throwable> marshaller) {
        throw ForeignException.<RuntimeException> sneakyThrow(marshaller.read(isolate, BinaryInput.create(marshalledException)));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    public void throwUsingJNI(JNI.JNIEnv env) {
        throw new UnsupportedOperationException("Throwing through JNI needs a native image.");
    }

    public static JNIMethodScope openJNIMethodScope(String scopeName, JNI.JNIEnv env) {
        throw new UnsupportedOperationException("A JNI method scope needs a native image.");
    }

    public static JNICalls getJNICalls() {
        throw new UnsupportedOperationException("JNI calls need a native image.");
    }
}
