/*
 * Lets ProxyReloader ask the patched Aries loader to rebuild a proxy class.
 */
package org.zeroturnaround.javarebel.integration.aries;

import java.util.Set;

public interface JrAriesProxyClassLoader {

  public void regenerateProxy(Class<?> klass, Class<?> superClass, Set<Class<?>> interfaces);

}
