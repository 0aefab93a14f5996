// Stand-in for jniutils' service naming a class whose @JNIEntryPoint methods are registered for JNI.
package org.graalvm.jniutils;

public interface JNIEntryPointProvider {

    String getClassName();
}
