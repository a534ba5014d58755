package org.zeroturnaround.javarebel;

/**
 * Gives access to the shared {@link AgentIntegration} of the agent.
 */
public final class AgentIntegrationFactory {

  private static final AgentIntegration INSTANCE = create();

  private AgentIntegrationFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static AgentIntegration create() {
    try {
      return (AgentIntegration) Class.forName("com.talnolio.javarebel.DefaultAgentIntegration").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize AgentIntegration", e);
    }
  }

  public static AgentIntegration getInstance() {
    return INSTANCE;
  }
}
