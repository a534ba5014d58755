package org.zeroturnaround.javarebel.remoting;

/**
 * Gives the agent's one {@link RemotingManager}. The instance is the core's RemotingManagerImpl,
 * which the agent classes cast it to.
 */
public final class RemotingManagerFactory {

  private static final RemotingManager INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (RemotingManager) Class.forName("com.talnolio.javarebel.RemotingManagerImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize RemotingManager", e);
    }
  }

  private RemotingManagerFactory() {
  }

  public static RemotingManager getInstance() {
    return INSTANCE;
  }
}
