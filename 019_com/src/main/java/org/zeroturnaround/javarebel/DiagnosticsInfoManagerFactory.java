package org.zeroturnaround.javarebel;

/**
 * Gives access to the shared {@link DiagnosticsInfoManager} of the agent.
 */
public final class DiagnosticsInfoManagerFactory {

  private static final DiagnosticsInfoManager INSTANCE = create();

  private DiagnosticsInfoManagerFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static DiagnosticsInfoManager create() {
    try {
      return (DiagnosticsInfoManager) Class.forName("com.talnolio.javarebel.DiagnosticsManager").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize DiagnosticsInfoManager", e);
    }
  }

  public static DiagnosticsInfoManager getInstance() {
    return INSTANCE;
  }
}
