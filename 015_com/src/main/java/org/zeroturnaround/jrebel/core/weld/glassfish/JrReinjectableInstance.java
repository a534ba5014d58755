/*
 * Exposes the managed class and a reinject call that reports a boolean result.
 */
package org.zeroturnaround.jrebel.core.weld.glassfish;

public interface JrReinjectableInstance {
    
    Class<?> getManagedClass();
    boolean reinject();
    
}
