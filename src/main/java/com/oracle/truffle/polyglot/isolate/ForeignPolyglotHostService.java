/*
 * Adapts the polyglot host service's notifications into calls that a concrete subclass carries to
 * the other side of the isolate boundary. Each public override passes its arguments unchanged to
 * the package-private abstract Impl method of the same name. The class keeps no state and never
 * inspects the receivers, which stay opaque Objects. It also implements ForeignObject, so
 * instances are known by a peer.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

/**
 * The host's polyglot host service, seen from the isolate: its notifications go to the host.
 */
abstract class ForeignPolyglotHostService extends AbstractPolyglotImpl.AbstractPolyglotHostService implements ForeignObject {

    @Override
    public void notifyClearExplicitContextStack(Object contextReceiver) {
        notifyClearExplicitContextStackImpl(contextReceiver);
    }

    /**
     * The exit flag, exit code, resource-limit flag and message pass through in the order the
     * engine reported them, so the Impl method sees exactly those values.
     */
    @Override
    public void notifyContextCancellingOrExiting(Object contextReceiver, boolean exit, int exitCode, boolean resourceLimit, String message) {
        notifyContextCancellingOrExitingImpl(contextReceiver, exit, exitCode, resourceLimit, message);
    }

    @Override
    public void notifyContextClosed(Object contextReceiver, boolean cancelIfExecuting, boolean resourceLimit, String message) {
        notifyContextClosedImpl(contextReceiver, cancelIfExecuting, resourceLimit, message);
    }

    @Override
    public void notifyEngineClosed(Object engineReceiver, boolean cancelIfExecuting) {
        notifyEngineClosedImpl(engineReceiver, cancelIfExecuting);
    }

    abstract void notifyClearExplicitContextStackImpl(Object contextReceiver);

    abstract void notifyContextCancellingOrExitingImpl(Object contextReceiver, boolean exit, int exitCode, boolean resourceLimit, String message);

    abstract void notifyContextClosedImpl(Object contextReceiver, boolean cancelIfExecuting, boolean resourceLimit, String message);

    abstract void notifyEngineClosedImpl(Object engineReceiver, boolean cancelIfExecuting);
}
