package org.zeroturnaround.javarebel.remoting;

/**
 * Hands out the agent's RemotingIntegration (com.talnolio.javarebel.SDKRemotingIntegrationImpl),
 * loaded by name once, as the other SDK factories do.
 */
public final class RemotingIntegrationFactory {

  private static final RemotingIntegration INSTANCE = create();

  private RemotingIntegrationFactory() {
  }

  private static RemotingIntegration create() {
    try {
      return (RemotingIntegration) Class.forName("com.talnolio.javarebel.SDKRemotingIntegrationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize RemotingIntegration", e);
    }
  }

  public static RemotingIntegration getInstance() {
    return INSTANCE;
  }
}
