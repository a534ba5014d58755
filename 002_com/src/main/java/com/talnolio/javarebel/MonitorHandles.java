/*
 * Resolves once, at class initialisation, the handles MonitorMethodHook.bindHandle uses: the
 * MonitorFacade.getMonitor filter, Object's notify, notifyAll and three wait overloads, and
 * Thread.holdsLock.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.MonitorFacade;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

class MonitorHandles extends MethodHandleSupport {
    static final MethodHandle getMonitorHandle =
        findStaticHandle(MonitorFacade.class, "getMonitor", MethodType.methodType(Object.class, Object.class));

    /**
     * Virtual handles on Object take the receiver as argument 0, the position where bindHandle
     * installs the getMonitor filter.
     */
    static final MethodHandle notifyHandle =
        findVirtualHandle(Object.class, "notify", MethodType.methodType(void.class));

    static final MethodHandle notifyAllHandle =
        findVirtualHandle(Object.class, "notifyAll", MethodType.methodType(void.class));

    static final MethodHandle waitHandle =
        findVirtualHandle(Object.class, "wait", MethodType.methodType(void.class));

    static final MethodHandle waitTimeoutHandle =
        findVirtualHandle(Object.class, "wait", MethodType.methodType(void.class, long.class));

    static final MethodHandle waitTimeoutNanosHandle =
        findVirtualHandle(Object.class, "wait", MethodType.methodType(void.class, long.class, int.class));

    static final MethodHandle holdsLockHandle =
        findStaticHandle(Thread.class, "holdsLock", MethodType.methodType(boolean.class, Object.class));
}
