package org.zeroturnaround.javarebel;

/**
 * Gives access to the shared {@link ContainerIntegration} of the agent.
 */
public final class ContainerIntegrationFactory {

  private static final ContainerIntegration INSTANCE = create();

  private ContainerIntegrationFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static ContainerIntegration create() {
    try {
      return (ContainerIntegration) Class.forName("com.talnolio.javarebel.SDKContainerIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize ContainerIntegration", e);
    }
  }

  public static ContainerIntegration getInstance() {
    return INSTANCE;
  }
}
