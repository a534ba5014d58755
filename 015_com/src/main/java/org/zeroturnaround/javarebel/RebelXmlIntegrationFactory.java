package org.zeroturnaround.javarebel;

/**
 * Gives the rebel.xml reader ({@link RebelXmlIntegration}) of the agent.
 */
public final class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegration INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (RebelXmlIntegration) Class.forName("com.talnolio.javarebel.SDKRebelXmlIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize RebelXmlIntegration", e);
    }
  }

  private RebelXmlIntegrationFactory() {
  }

  public static RebelXmlIntegration getInstance() {
    return INSTANCE;
  }

}
