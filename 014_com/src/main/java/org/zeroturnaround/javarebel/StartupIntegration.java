package org.zeroturnaround.javarebel;

import java.util.Arrays;

/**
 * Tracks whether the server has finished starting up.
 *
 */
public class StartupIntegration {

  final static Logger log = LoggerFactory.getLogger("StartupIntegration");

  private static volatile boolean running = false;
  
  /**
   * Once running is set, further calls do nothing.
   */
  public final static void fireServerRunning() {
    if (! running) {
      running = true;
      log.info("Server is now running.");
    }
  }

  /**
   * Glassfish start-up latch: the server is reported running once count() has been called three times.
   */
  public static class Glassfish {
    private static int counter = 3;
    
    /**
     * Fires on the third call only. Later calls push the counter below zero, so it never reaches
     * zero again.
     */
    public static synchronized void count() {
      counter--;
      
      if (log.isTraceEnabled())
        log.trace("Glassfish, ServerRunningLatch counter = " + counter + ", touched from: " + Arrays.toString(Thread.currentThread().getStackTrace()));

      if (counter == 0)
        fireServerRunning();
    }
  }
}
