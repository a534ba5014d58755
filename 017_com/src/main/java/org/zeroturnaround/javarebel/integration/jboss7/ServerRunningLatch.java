/*
 * Counts down a static counter under the class lock and fires the server running event on the call
 * that brings it to zero.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import java.util.Arrays;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;

// Fires the server running event once count() has been called twice
public class ServerRunningLatch {

  /**
   * The counter is never reset: the first and second calls leave 1 and 0, and the second fires; a
   * third leaves -1 and fires nothing.
   */
  private static int counter = 2;

  public synchronized static void count() {
    counter--;

    Logger log = LoggerFactory.getInstance();
    if (log.isTraceEnabled()) {
      log.trace("JBoss7, ServerRunningLatch counter = " + counter + ", touched from: " + Arrays.toString(Thread.currentThread().getStackTrace()));
    }

    if (counter == 0) {
      try {
        ServerIntegrationFactory.getInstance().fireServerRunning();
      }
      catch (Throwable t) {
        log.errorEcho(t);
      }
    }
  }
}
