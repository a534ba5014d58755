package org.zeroturnaround.javarebel;

/**
 * Issues the event that denotes the server has started running.
 */
public class StartupIntegration {

  /**
   * Set by the first call and never reset, so this class reports the server start at most once per
   * load.
   */
  static final Logger log = LoggerFactory.getLogger("StartupIntegration");
  private static volatile boolean running = false;

  public static final void fireServerRunning() {
    // only the first call reports the server as running
    if (!running) {
      running = true;
      log.info("Server is now running.");
      // Records a "server" item with null key and value in the shared statistics collector.
      StatisticsCollectorFactory.getInstance().addStatisticsItem("server", null, null);
    }
  }
}
