/*
 * Empty marker type for bean stores returned by JrAbstractSharedContext.
 */
package org.zeroturnaround.javarebel.weld;

public interface JrBeanStore {

}
