package org.zeroturnaround.javarebel;

/**
 * Miscellaneous methods shared by the agent and its tools.
 *
 * @see SharedMiscIntegrationFactory
 */
public interface SharedMiscIntegration {

  /**
   * Enters the monitor that guards access to the user preferences; pair it with
   * {@link #exitPreferencesMonitor()} in a finally block.
   */
  void enterPreferencesMonitor();

  /**
   * Exits the monitor entered with {@link #enterPreferencesMonitor()}.
   */
  void exitPreferencesMonitor();

}
