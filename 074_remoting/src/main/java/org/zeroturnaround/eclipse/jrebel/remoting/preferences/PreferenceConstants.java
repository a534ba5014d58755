/*
 * Holds the preference-store keys for the remoting console options: debug output, timestamps, and
 * showing the console on output or on error.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.preferences;

public class PreferenceConstants {

  public static final String ENABLE_CONSOLE_DEBUG = "jrebel.remoting.debugOutput";
  public static final String ENABLE_CONSOLE_TIMESTAMPS = "jrebel.remoting.timestampsOutput";
  public static final String CONSOLE_SHOW_ON_OUTPUT = "jrebel.remoting.showOnOutput";
  public static final String CONSOLE_SHOW_ON_ERROR = "jrebel.remoting.showOnError";

}
