/*
 * Declares one method that returns a cacheable form of request attributes.
 */
package org.zeroturnaround.javarebel.spring;

public interface JrRequestAttributes {
  public Object jrCacheableRequestAttributes();
}
