package org.zeroturnaround.javarebel;

/**
 * Gives access to the shared {@link Configuration} of the agent.
 */
public final class ConfigurationFactory {

  private static final Configuration INSTANCE = create();

  private ConfigurationFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static Configuration create() {
    try {
      return (Configuration) Class.forName("com.talnolio.javarebel.SDKConfigurationImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize Configuration", e);
    }
  }

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
