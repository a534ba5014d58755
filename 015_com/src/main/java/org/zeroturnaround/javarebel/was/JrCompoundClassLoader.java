/*
 * Declares a single method that reports a set of classes to monitor.
 */
package org.zeroturnaround.javarebel.was;

import java.util.Set;

public interface JrCompoundClassLoader {
    public Set<Class<?>> getClassesToMonitor();
}
