package org.zeroturnaround.javarebel;

/**
 * Gives the temporary folders ({@link TempIntegration}) of the agent.
 */
public final class TempIntegrationFactory {

  private static final TempIntegration INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (TempIntegration) Class.forName("com.talnolio.javarebel.TempIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize TempIntegration", e);
    }
  }

  private TempIntegrationFactory() {
  }

  public static TempIntegration getInstance() {
    return INSTANCE;
  }

}
