/*
 * Exposes the class loader and path recorded for a wrapped resource.
 */
package org.zeroturnaround.javarebel.spring;

public interface RebelUrlResource {
  public ClassLoader jrGetClassLoader();
  public String jrGetPath();
}
