package org.zeroturnaround.javarebel;

/**
 * Gives access to the shared {@link HostIntegration} of the agent.
 */
public final class HostIntegrationFactory {

  private static final HostIntegration INSTANCE = create();

  private HostIntegrationFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static HostIntegration create() {
    try {
      return (HostIntegration) Class.forName("com.talnolio.javarebel.HostRegistry").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize HostIntegration", e);
    }
  }

  public static HostIntegration getInstance() {
    return INSTANCE;
  }
}
