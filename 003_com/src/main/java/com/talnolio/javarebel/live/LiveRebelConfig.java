/*
 * Enables Live Rebel only when the rebel.listen system property holds an integer, read once at
 * class load.
 */
package com.talnolio.javarebel.live;

/** Config for Live Rebel. */
public class LiveRebelConfig {
  /**
   * Integer.getInteger gives null when the property is absent or not a valid integer, which leaves
   * Live Rebel disabled.
   */
  private static final Integer listenPort = Integer.getInteger("rebel.listen");

  /** If Live Rebel is enabled. */
  private static final boolean enabled = listenPort != null;

  public static boolean isEnabled() {
    return enabled;
  }

  public static void checkEnabled() {
    if (!enabled) {
      throw new IllegalStateException("Live Rebel is not enabled");
    }
  }

  public static int getListenPort() {
    if (!enabled) {
      throw new IllegalStateException("-Drebel.listen is not defined!");
    }

    return listenPort.intValue();
  }

}
