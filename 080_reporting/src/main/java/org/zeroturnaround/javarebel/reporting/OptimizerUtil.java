package org.zeroturnaround.javarebel.reporting;

import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the Optimizer plugin versions in the user Preferences tree. Each plugin has its
 * own node and key.
 */
public abstract class OptimizerUtil {
  /** short named logger */
  public static final Logger log = LoggerFactory.getLogger("OptimizerUtil");
  
  /**
   * Preferences key that is used to store JRebel Eclipse Optimizer plugin version, if it should be installed
   */
  public static final String ECLIPSE_KEY = "tools.optimizer-for-eclipse";
  
  /**
   * The Preferences node name for Eclipse Optimizer plugin settings
   */
  private static final String ECLIPSE_NODE = "eclipseOptimizer";

  /**
   * The Preference key in ECLIPSE_NODE with the Optimizer plugin version we last saved
   */
  private static final String ECLIPSE_VERSION = "com.talnolio.eclipse.optimizer.version";
  
  /**
   * A separate flag is needed because null is a valid cached result, meaning no version was saved
   * or the read failed.
   */
  private static volatile boolean eclipseLoaded = false;

  private static volatile String eclipseVersion = null;

  /**
   * Preferences key that is used to store JRebel IntelliJ Optimizer plugin version, if it should be installed
   */
  public static final String INTELLIJ_KEY = "tools.optimizer-for-intellij";

  /**
   * The Preferences node name for IntelliJ Optimizer plugin settings
   */
  private static final String INTELLIJ_NODE = "intellijOptimizer";

  /**
   * The Preference key in INTELLIJ_NODE with the Optimizer plugin version we last saved
   */
  private static final String INTELLIJ_VERSION = "com.talnolio.intellij.optimizer.version";

  private static volatile boolean intellijLoaded = false;

  private static volatile String intellijVersion = null;


  /** Reads the Eclipse Optimizer plugin version from preferences once and caches it */
  public static String getEclipseOptimizerVersion() {
    // Save methods never touch the cache, so a version saved after the first read is not returned
    // here until the class is loaded again.
    if (!eclipseLoaded) {
      eclipseVersion = readFromPreferences(ECLIPSE_NODE, ECLIPSE_VERSION);
      eclipseLoaded = true;
    }
    return eclipseVersion;
  }

  public static void saveEclipseOptimizerVersion(String value) {
    saveToPreferences(ECLIPSE_NODE, ECLIPSE_VERSION, value);
  }

  public static String getIntellijOptimizerVersion() {
    if (!intellijLoaded) {
      intellijVersion = readFromPreferences(INTELLIJ_NODE, INTELLIJ_VERSION);
      intellijLoaded = true;
    }
    return intellijVersion;
  }

  public static void saveIntellijOptimizerVersion(String value) {
    saveToPreferences(INTELLIJ_NODE, INTELLIJ_VERSION, value);
  }

  /**
   * Returns null when the key is absent and when reading fails. Failures are logged at debug level
   * only.
   */
  private static String readFromPreferences(String node, String key) {
    try {
      return Preferences.userRoot().node(node).get(key, null);
    } catch (Exception ex) {
      log.debug("Error reading from " + node + " in preferences", ex);
      return null;
    }
  }

  /**
   * A null value makes Preferences.put throw NullPointerException. Like flush failures, that is
   * caught, logged at debug level, and nothing is stored.
   */
  private static void saveToPreferences(String node, String key, String value) {
    try {
      Preferences prefs = Preferences.userRoot().node(node);
      prefs.put(key, value);
      prefs.flush();
    } catch (Exception ex) {
      log.debug("Error saving to " + node + " in preferences", ex);
    }
  }

}
