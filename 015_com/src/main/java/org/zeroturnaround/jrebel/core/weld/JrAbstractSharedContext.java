/*
 * Exposes the bean store that a shared context holds.
 */
package org.zeroturnaround.jrebel.core.weld;

public interface JrAbstractSharedContext {

  JrBeanStore jrGetBeanStore();

}
