package org.zeroturnaround.javarebel.integration.util;

import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/**
 * A set of utility methods for blocking new web server requests.
 */
public class RequestBlockingUtil {
  private static final Logger log = LoggerFactory.getInstance().prefix("RequestBlockUtil: ");
  private static final RequestIntegration integration = RequestIntegrationFactory.getInstance();
  
  /**
   * Keys are weak and at most one listener per context is kept here. The null key stands for
   * blocking all requests.
   */
  public static final Map listeners = new WeakHashMap(); 
  
  /**
   * Start blocking new web server requests.
   * 
   * @param context context to block or null to block all requests
   */
  public static synchronized void block(RebelServletContext context) {
    // A null context registers the listener for every request instead of one context.
    if (listeners.containsKey(context)) {
      return;
    }
    BlockingRequestListener listener = new BlockingRequestListener();
    listeners.put(context, listener);
    if (context == null) {
      integration.addRequestListener(listener);
    } else {
      integration.addRequestListener(context, listener);
    }
    log.log("Blocked new requests of " + MiscUtil.identityToString(context));
  }
  
  /**
   * Unblock new requests.
   * 
   * @param context context to unblock or null to remove the block-all
   * @return true if a block was found and removed
   */
  public static synchronized boolean unblock(RebelServletContext context) {
    // With no recorded block, returns false without touching the integration.
    BlockingRequestListener listener = (BlockingRequestListener) listeners.remove(context);
    if (listener == null) {
      log.log("Could not unblock requests of " + MiscUtil.identityToString(context));
      return false;
    }
    if (context == null) {
      integration.removeRequestListener(listener);
    } else {
      integration.removeRequestListener(context, listener);
    }
    // The listener is released only after it is detached from the integration.
    listener.unblock();
    
    log.log("Unblocked requests of " + MiscUtil.identityToString(context));
    return true;
  }
}
