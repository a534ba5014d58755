/*
 * Starts and ends request blocking for each servlet context, keeping at most one blocking listener
 * per context in a weak map, so a discarded context is not kept referenced. A null context
 * registers the listener globally rather than for one context. All public methods synchronize on
 * the class, so the map update and the listener registration happen together.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

public class RequestBlockingUtil {

  static final Logger log = LoggerFactory.getLogger("RequestBlockUtil");

  private static final RequestIntegration integration = RequestIntegrationFactory.getInstance();
  private static final Map<RebelServletContext, BlockingRequestListener> listeners = new WeakHashMap<RebelServletContext, BlockingRequestListener>();

  public static synchronized void block(RebelServletContext context) {
    addListener(context, new BlockingRequestListener());
    log.log("Blocked new requests of " + MiscUtil.identityToString(context));
  }

  public static synchronized void blockExcludingLocalhost(RebelServletContext context) {
    addListener(context, new LocalhostExcludingBlockingRequestListener());
    log.log("Blocked new non-localhost requests of " + MiscUtil.identityToString(context));
  }

  private static void addListener(RebelServletContext context, BlockingRequestListener listener) {
    // A second block call for a context that is already blocked is ignored, even if it asks for
    // the other kind of blocker.
    if (listeners.containsKey(context)) {
      return;
    }
    listeners.put(context, listener);
    if (context == null) {
      integration.addRequestListener(listener);
    }
    else {
      integration.addRequestListener(context, listener);
    }
  }

  public static synchronized boolean unblock(RebelServletContext context) {
    BlockingRequestListener listener = listeners.remove(context);
    if (listener == null) {
      log.log("Could not unblock requests of " + MiscUtil.identityToString(context));
      return false;
    }

    // The listener is deregistered before it releases the waiting requests, so newly arriving
    // requests are not caught while the held ones resume.
    if (context == null) {
      integration.removeRequestListener(listener);
    }
    else {
      integration.removeRequestListener(context, listener);
    }
    listener.unblock();
    log.log("Unblocked requests of " + MiscUtil.identityToString(context));
    return true;
  }
}
