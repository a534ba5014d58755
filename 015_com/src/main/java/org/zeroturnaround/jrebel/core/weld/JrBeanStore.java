/*
 * Marker interface with no methods, used as the type of a bean store.
 */
package org.zeroturnaround.jrebel.core.weld;

public interface JrBeanStore {
}
