package org.zeroturnaround.javarebel;

/**
 * Gives the web resource integration ({@link ServletIntegration}) of the agent.
 */
public final class ServletIntegrationFactory {

  private static final ServletIntegration INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (ServletIntegration) Class.forName("com.talnolio.javarebel.SDKServletIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize ServletIntegration", e);
    }
  }

  private ServletIntegrationFactory() {
  }

  public static ServletIntegration getInstance() {
    return INSTANCE;
  }

}
