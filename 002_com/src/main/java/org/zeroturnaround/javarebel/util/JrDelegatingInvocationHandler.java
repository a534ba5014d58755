package org.zeroturnaround.javarebel.util;

import java.lang.reflect.InvocationHandler;

/**
 * Allows unwrapping of dynamic proxies created via {@link java.lang.reflect.Proxy}.
 */
public interface JrDelegatingInvocationHandler extends InvocationHandler {
  /**
   * Returns the wrapped target so callers can look past the proxy's handler.
   */
  public Object getDelegate();
}
