package org.zeroturnaround.javarebel;

/**
 * Gives the statistics collector ({@link StatisticsCollector}) of the agent.
 */
public final class StatisticsCollectorFactory {

  private static final StatisticsCollector INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (StatisticsCollector) Class.forName("com.talnolio.javarebel.SDKStatisticsCollectorImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize StatisticsCollector", e);
    }
  }

  private StatisticsCollectorFactory() {
  }

  public static StatisticsCollector getInstance() {
    return INSTANCE;
  }

}
