package org.zeroturnaround.javarebel;

/**
 * Gives the usage statistics ({@link Statistics}) of the agent.
 */
public final class StatisticsFactory {

  private static final Statistics INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (Statistics) Class.forName("com.talnolio.javarebel.StatisticsImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize Statistics", e);
    }
  }

  private StatisticsFactory() {
  }

  public static Statistics getInstance() {
    return INSTANCE;
  }

}
