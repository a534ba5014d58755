package org.zeroturnaround.javarebel;

/**
 * Gives the server lifecycle integration ({@link ServerIntegration}) of the agent.
 */
public final class ServerIntegrationFactory {

  private static final ServerIntegration INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (ServerIntegration) Class.forName("com.talnolio.javarebel.SDKServerIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize ServerIntegration", e);
    }
  }

  private ServerIntegrationFactory() {
  }

  public static ServerIntegration getInstance() {
    return INSTANCE;
  }

}
