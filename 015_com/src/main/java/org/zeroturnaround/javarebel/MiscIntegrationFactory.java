package org.zeroturnaround.javarebel;

/**
 * Gives the miscellaneous methods ({@link MiscIntegration}) of the agent.
 */
public final class MiscIntegrationFactory {

  private static final MiscIntegration INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (MiscIntegration) Class.forName("com.talnolio.javarebel.SDKMiscIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize MiscIntegration", e);
    }
  }

  private MiscIntegrationFactory() {
  }

  public static MiscIntegration getInstance() {
    return INSTANCE;
  }

}
