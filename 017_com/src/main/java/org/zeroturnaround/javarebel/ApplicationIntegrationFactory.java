package org.zeroturnaround.javarebel;

/**
 * Gives access to the shared {@link ApplicationIntegration} of the agent.
 */
public final class ApplicationIntegrationFactory {

  private static final ApplicationIntegration INSTANCE = create();

  private ApplicationIntegrationFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static ApplicationIntegration create() {
    try {
      return (ApplicationIntegration) Class.forName("com.talnolio.javarebel.ApplicationRegistry2").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize ApplicationIntegration", e);
    }
  }

  public static ApplicationIntegration getInstance() {
    return INSTANCE;
  }
}
