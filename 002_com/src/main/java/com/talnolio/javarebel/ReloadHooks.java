/*
 * Loading the class starts the jitter thread and registers one EnsureReloadedListener with the
 * request integration and, through an adapter, with the service request integration.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;

public class ReloadHooks {

  /**
   * False only when redefine is enabled and the Java 9 flag is not.
   */
  private static final boolean reloadEnabled = !RebelFlags.isRedefineEnabled() || RebelFlags.isJava9Flag();

  static {
    JitterMonitor.startJitterThread();

    EnsureReloadedListener elistener = new EnsureReloadedListener();
    RequestIntegrationFactory.getInstance().addRequestListener(elistener);
    ServiceRequestIntegrationFactory.getInstance().addRequestListener(new ServiceRequestAdapter(elistener));
  }

  /**
   * Does nothing; calling it triggers the static initializer.
   */
  static void init() {
  }

  static boolean isEnabled() {
    return reloadEnabled;
  }
}
