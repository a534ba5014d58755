/*
 * Holds the current ProxyProvider for the whole process through one static instance, and pushes
 * each new provider to the registered listeners.
 */
package org.zeroturnaround.http.standard;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.http.ProxyProvider;

/**
 * Holds a proxy-provider and a list of listeners.
 * Listeners are notified when proxy changes.
 */
public final class HttpProxyHolder {

  public static interface ProxyChangeListener {

    void call(ProxyProvider proxyProvider);

  }

  private final AtomicReference<ProxyProvider> proxy = new AtomicReference<ProxyProvider>(null);

  /**
   * The concurrent-map-backed set lets listeners be added or removed while setProxy iterates, and
   * a listener added twice is kept once.
   */
  private final Set<ProxyChangeListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<ProxyChangeListener, Boolean>());

  private static final HttpProxyHolder instance = new HttpProxyHolder();

  public static HttpProxyHolder getInstance() {
    return instance;
  }

  public void addListener(ProxyChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ProxyChangeListener listener) {
    listeners.remove(listener);
  }

  public ProxyProvider getProxy() {
    return proxy.get();
  }

  public void setProxy(ProxyProvider proxy) {
    // The reference is updated before notifying, so a listener calling getProxy sees the new
    // value; listeners run on the calling thread in no fixed order.
    this.proxy.set(proxy);
    for (ProxyChangeListener l: listeners) {
      l.call(proxy);
    }
  }

}
