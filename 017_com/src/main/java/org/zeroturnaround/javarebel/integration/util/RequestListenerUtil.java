/*
 * Decides whether to wrap a listener in a BoundRequestListener, or to return it unchanged when the
 * loader is null or wrapping is disabled for the current thread.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {
  public static RequestListener bindContextClassLoader(RequestListener src) {
    return bindClassLoader(src, MiscUtil.getContextClassLoader());
  }

  public static RequestListener bindClassLoader(RequestListener src, ClassLoader classLoader) {
    return canSetTCL() && classLoader != null ? new BoundRequestListener(src, classLoader) : src;
  }

  private static boolean canSetTCL() {
    // Matches the exact runtime class name only, so subclasses still get wrapped.
    return !"com.evermind.server.ApplicationServerThread".equals(Thread.currentThread().getClass().getName());
  }
}
