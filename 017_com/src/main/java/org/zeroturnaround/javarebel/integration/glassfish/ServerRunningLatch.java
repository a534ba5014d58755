/*
 * A shared countdown that fires the server-running event on the third call to count(), which comes
 * through the injected server and web container hooks.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;

public class ServerRunningLatch {
  
  private static int counter = 3;
  
  public static synchronized void count() {
    counter--;
    // Calls after the third drive the counter below zero, so the event fires only once.
    if (counter == 0) {
      try {
        ServerIntegrationFactory.getInstance().fireServerRunning();        
      } catch (Throwable t) {
        LoggerFactory.getInstance().errorEcho(t);
      }
    }
  }

}
