/*
 * Reads and writes string values under the "eclipseOptimizer" node of the current user's
 * java.util.prefs tree. The version lookup is cached in static volatile fields after its first
 * successful read. Saving and removing go straight to the store and flush it. Every exception is
 * swallowed, so callers get null or no effect.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.prefs.Preferences;

/**
 * Utility for checking Eclipse Optimizer key preferences.
 *
 */
public class EclipseOptimizerUtil {
  private static final String PREFS_KEY= "eclipseOptimizer";
  public static final String OPTIMIZER_VERSION= "com.talnolio.eclipse.optimizer.version";

  private static volatile boolean loaded= false;
  private static volatile String eclipseOptimizerVersion= null;

  public static String getEclipseOptimizerVersion() {
    try {
      if (!loaded) {
        eclipseOptimizerVersion= Preferences.userRoot().node(PREFS_KEY).get(OPTIMIZER_VERSION, null);
        // loaded is set only after get returns, so a failing preferences lookup leaves it false
        // and the next call tries again.
        loaded= true;
      }
      return eclipseOptimizerVersion;

    } catch (Exception e) {
    }
    return null;
  }

  public static void saveToPreferences(String key, String value) {
    try {
      Preferences prefs= Preferences.userRoot().node(PREFS_KEY);
      prefs.put(key, value);
      prefs.flush();

    } catch (Exception e) {
    }
  }

  public static void removeFromPreferences() {
    try {
      Preferences prefs= Preferences.userRoot().node(PREFS_KEY);
      prefs.removeNode();
      prefs.flush();

    } catch (Exception e) {
    }
  }
}
