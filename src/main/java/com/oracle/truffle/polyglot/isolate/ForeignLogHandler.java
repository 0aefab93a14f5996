package com.oracle.truffle.polyglot.isolate;

import java.util.logging.LogRecord;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

/**
 * A log handler that lives on the other side of the isolate boundary.
 */
abstract class ForeignLogHandler extends AbstractPolyglotImpl.LogHandler implements ForeignObject {

    @Override
    public void publish(LogRecord record) {
        publishImpl(record);
    }

    @Override
    public void flush() {
        flushImpl();
    }

    abstract void publishImpl(LogRecord record);

    abstract void flushImpl();
}
