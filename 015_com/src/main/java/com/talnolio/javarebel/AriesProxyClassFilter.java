/*
 * Matches a class only when its name starts with "Proxy" and its loader's exact runtime class has
 * the named proxy-loader name, so a null loader never matches.
 */
package com.talnolio.javarebel;

class AriesProxyClassFilter extends AbstractClassFilter {

  final IntegrationPlugin owner;

  AriesProxyClassFilter(final IntegrationPlugin owner) {
    this.owner = owner;
  }

  @Override
  public boolean matches2(ClassLoader classLoader, String className) {
    return className.startsWith("Proxy") && (classLoader != null && "org.apache.aries.proxy.impl.interfaces.ProxyClassLoader".equals(classLoader.getClass().getName()));
  }
}
