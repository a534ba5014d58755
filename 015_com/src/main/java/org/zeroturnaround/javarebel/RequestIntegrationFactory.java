package org.zeroturnaround.javarebel;

/**
 * Gives the request listener registry ({@link RequestIntegration}) of the agent.
 */
public final class RequestIntegrationFactory {

  private static final RequestIntegration INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (RequestIntegration) Class.forName("com.talnolio.javarebel.SDKRequestIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize RequestIntegration", e);
    }
  }

  private RequestIntegrationFactory() {
  }

  public static RequestIntegration getInstance() {
    return INSTANCE;
  }

}
