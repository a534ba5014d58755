/*
 * Exposes the bean store held by a shared context.
 */
package org.zeroturnaround.javarebel.weld;

public interface JrAbstractSharedContext {

    JrBeanStore jrGetBeanStore();
}
