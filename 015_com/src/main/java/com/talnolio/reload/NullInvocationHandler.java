package com.talnolio.reload;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Invocation handler that returns null for every call.
 */
final class NullInvocationHandler implements InvocationHandler {
  /**
   * For methods with a primitive return type, the proxy turns this null into a
   * NullPointerException.
   */
  public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
    return null;
  }
}
