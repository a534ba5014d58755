package org.zeroturnaround.javarebel;

/**
 * A class for receiving and forwarding "server running" events from certain application servers,
 * e.g. glassfish (org.zeroturnaround.javarebel.StartupIntegration$Glassfish).
 */
public class StartupIntegration {
  static final Logger log = LoggerFactory.getLogger("StartupIntegration");

  /**
   * Volatile so that a flag set by one thread is seen by the others.
   */
  private static volatile boolean running = false;

  /**
   * Marks the server as running; only the first call has an effect.
   */
  public final static void fireServerRunning() {
    // Once set, later calls return without logging or recording statistics.
    if (!running) {
      running = true;
      log.info("Server is now running.");
      StatisticsCollectorFactory.getInstance().addStatisticsItem("server", null, (String)null);
    }
  }
}
