package org.zeroturnaround.javarebel;

/**
 * Gives access to the shared {@link Integration} of the agent.
 */
public final class IntegrationFactory {

  private static final Integration INSTANCE = create();

  private IntegrationFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static Integration create() {
    try {
      return (Integration) Class.forName("com.talnolio.javarebel.SDKIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize Integration", e);
    }
  }

  public static Integration getInstance() {
    return INSTANCE;
  }
}
