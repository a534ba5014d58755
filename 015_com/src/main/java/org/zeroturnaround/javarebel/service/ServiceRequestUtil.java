package org.zeroturnaround.javarebel.service;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Helper class to facilitate working with {@link ServiceRequestIntegration}
 */
public class ServiceRequestUtil {

  /** Shorthand for {@link WeakServiceRequestListener}. */
  public static ServiceRequestListener weak(ServiceRequestListener serviceRequestListener) {
    // The wrapper holds the target only weakly. The caller must keep the target reachable, or it
    // silently stops receiving events.
    return new WeakServiceRequestListener(serviceRequestListener);
  }

  /** A decorator that binds the current context class loader before each call and restores after */
  public static ServiceRequestListener bindContextClassLoader(final ServiceRequestListener serviceRequestListener) {
    // The calling thread's context class loader is captured now, not when the event fires, and it
    // is held only weakly.
    return new TCLBindingServiceRequestListener(serviceRequestListener, MiscUtil.getContextClassLoader());
  }

  /** Creates a {@link ServiceRequestListener} from {@link RequestListener} */
  public static ServiceRequestListener fromRequestListener(final RequestListener requestListener, final ServiceRequestPriority priority) {
    // Exceptions from the wrapped listener pass through to the integration. The priority is not
    // checked here; a null priority is rejected at registration.
    return new RequestListenerAdapter(requestListener, priority);
  }

}
