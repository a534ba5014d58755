/*
 * Looks up metadata by a string type key and returns it as an Object.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

public interface JrModuleInfo {
  public Object getMetaData(String type);
}
