/*
 * Callback through which a ProxyReloader asks its loader to rebuild and redefine a proxy.
 */
package org.zeroturnaround.javarebel.integration.aries;

import java.util.Set;

public interface JrAriesProxyClassLoader {

  void regenerateProxy(Class klass, Class sperClass, Set interfaces);
}
