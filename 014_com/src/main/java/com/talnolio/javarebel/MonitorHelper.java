package com.talnolio.javarebel;

/**
 * Returns the object to lock on: the proxy itself before the first reload,
 * its origin afterwards.
 */
public class MonitorHelper {

  public static Object getMonitor(Object proxy) {
    // Before any reload, the proxy itself is the lock and no origin lookup is done.
    if (ReloadState.beforeReload()) {
      return proxy;
    }
    return VersionResolver.getOrigin(proxy);
  }
}
