package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

/**
 * The host language's services, seen from the isolate. Its peer is mutable.
 */
abstract class ForeignHostLanguageService extends AbstractPolyglotImpl.AbstractHostLanguageService implements ForeignObject {

    @Override
    public boolean isHostProxy(Object obj) {
        return isHostProxyImpl(obj);
    }

    abstract boolean isHostProxyImpl(Object obj);
}
