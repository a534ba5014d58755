package org.zeroturnaround.javarebel;

/**
 * Gives access to the {@link AgentLocator} that finds the agent jar.
 */
public final class AgentLocatorFactory {

  private static final AgentLocator INSTANCE = create();

  private AgentLocatorFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static AgentLocator create() {
    try {
      return (AgentLocator) Class.forName("com.talnolio.javarebel.DefaultAgentLocator").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize AgentLocator", e);
    }
  }

  public static AgentLocator getInstance() {
    return INSTANCE;
  }
}
