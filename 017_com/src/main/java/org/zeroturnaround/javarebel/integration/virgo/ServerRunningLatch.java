/*
 * Counts down from two and fires the server-running event when the count reaches zero. The doStart
 * and kernelStarted patches each call count.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import java.util.Arrays;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;

public class ServerRunningLatch {

  /**
   * For example, the first count leaves 1 and the second leaves 0 and fires. A third would leave
   * -1 and fire nothing.
   */
  private static int counter = 2;

  /**
   * synchronized keeps concurrent decrements from being lost, so the zero test sees each call.
   */
  public static synchronized void count() {
    counter--;

    Logger log = LoggerFactory.getInstance();
    if (log.isTraceEnabled()) {
      log.trace("Virgo, ServerRunningLatch counter = " + counter + ", touched from: " + Arrays.toString(Thread.currentThread().getStackTrace()));
    }
    if (counter == 0) {
      try {
        ServerIntegrationFactory.getInstance().fireServerRunning();
      }
      catch (Throwable e) {
        log.errorEcho(e);
      }
    }
  }
}
