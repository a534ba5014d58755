package org.zeroturnaround.javarebel;

/**
 * Gives the file watcher ({@link ResourceIntegration}) of the agent.
 */
public final class ResourceIntegrationFactory {

  private static final ResourceIntegration INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (ResourceIntegration) Class.forName("com.talnolio.javarebel.SDKResourceIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize ResourceIntegration", e);
    }
  }

  private ResourceIntegrationFactory() {
  }

  public static ResourceIntegration getInstance() {
    return INSTANCE;
  }

}
