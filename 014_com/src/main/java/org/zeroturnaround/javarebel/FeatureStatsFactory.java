package org.zeroturnaround.javarebel;

/**
 * Gives access to the shared {@link FeatureStatsObserver} of the agent.
 */
public final class FeatureStatsFactory {

  private static final FeatureStatsObserver INSTANCE = create();

  private FeatureStatsFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static FeatureStatsObserver create() {
    try {
      return (FeatureStatsObserver) Class.forName("com.talnolio.javarebel.SDKFeatureStatsImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize FeatureStatsObserver", e);
    }
  }

  public static FeatureStatsObserver getInstance() {
    return INSTANCE;
  }
}
