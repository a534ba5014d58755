package com.sun.faces.mgbean;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Marks, for the current thread, that a reloaded @ManagedBean class is being registered again
 * (see BeanManagerCBP). While it is active, BeanManager.register replaces only beans that already
 * exist and reinitializes their tracked instances.
 */
public class BeanMonitor {

    private static final String MONITOR_KEY = BeanMonitor.class.getName();

    public static void enter() {
        MonitorUtil.enter(MONITOR_KEY);
    }

    public static void exit() {
        MonitorUtil.exit(MONITOR_KEY);
    }

    public static boolean isActive() {
        return MonitorUtil.isActive(MONITOR_KEY);
    }
}
