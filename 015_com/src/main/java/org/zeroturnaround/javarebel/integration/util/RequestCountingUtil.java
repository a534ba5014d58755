/*
 * Attaches a counting listener to a servlet context, then reports how many of that context's
 * requests are running or waits until none are. Contexts are kept in a weak map. Any lookup for an
 * unregistered context throws IllegalArgumentException.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

public class RequestCountingUtil {

  static final Logger log = LoggerFactory.getLogger("RequestCountUtil");

  private static final RequestIntegration integration = RequestIntegrationFactory.getInstance();
  private static final Map<RebelServletContext, CountingRequestListener> listeners = new WeakHashMap<RebelServletContext, CountingRequestListener>();

  public static synchronized void register(RebelServletContext context) {
    CountingRequestListener listener = new CountingRequestListener();
    // Registering the same context again replaces the map entry with a new counter that starts at
    // zero.
    listeners.put(context, listener);
    integration.addRequestListener(context, listener);
  }

  public static synchronized void unregister(RebelServletContext context) {
    // Unregistering a context that is not registered does nothing.
    CountingRequestListener listener = listeners.remove(context);
    if (listener != null) {
      integration.removeRequestListener(context, listener);
    }
  }

  public static int countRunning(RebelServletContext context) {
    return get(context).counter();
  }

  /**
   * The lookup holds the class lock only briefly. The wait itself uses the listener's own monitor,
   * so a long wait here does not hold up register or unregister.
   */
  public static boolean waitUntilNoRunning(RebelServletContext context, long timeout) throws InterruptedException {
    return get(context).waitForZero(timeout);
  }

  /**
   * Finds the counter for the provided context.
   *
   * @param context servlet context to look up.
   * @return counter bound to the context.
   * @throws IllegalArgumentException if there is no such context.
   */
  private static synchronized CountingRequestListener get(RebelServletContext context) {
    CountingRequestListener listener = listeners.get(context);
    if (listener == null) {
      throw new IllegalArgumentException("Unknown servlet context " + MiscUtil.identityToString(context));
    }
    return listener;
  }
}
