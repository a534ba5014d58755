/*
 * Describes one proxied method and lazily creates its Invoker. On the first call, getInstance
 * loads the proxy class through ProxyClassLoader, instantiates it with its no-argument constructor
 * and caches the result. Later calls return that same object and ignore their host argument.
 */
package com.talnolio.javarebel;

public class ProxyHolder {

  private final int access;

  private final String proxyName;

  private final String signature;

  private final String superName;

  private final String sourceName;

  private Invoker instance;

  public ProxyHolder(int access, String proxyName, String signature, String superName, String sourceName) {
    this.access = access;
    this.proxyName = proxyName;
    this.signature = signature;
    this.superName = superName;
    this.sourceName = sourceName;
  }

  public Invoker getInstance(RebelHost host) {
    if (instance == null) {
      Class clazz = ProxyClassLoader.loadProxyClass(host, access, proxyName, signature, superName);
      try {
        instance = (Invoker) clazz.newInstance();
      } catch (InstantiationException e) {
        // Both reflective failures are rethrown through ReloadException.wrap; instance stays null,
        // so the next call tries again.
        throw ReloadException.wrap(e);
      } catch (IllegalAccessException e) {
        throw ReloadException.wrap(e);
      }
    }

    return instance;
  }

  public int getAccess() {
    return access;
  }

  public String getSourceName() {
    return sourceName;
  }
}
