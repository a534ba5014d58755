/*
 * Looks up module metadata by a string key named for an interface and returns it as Object.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrModuleInfo {
  Object getMetaData(String iface);
}
