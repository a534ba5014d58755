/*
 * Reads and writes the Eclipse and IntelliJ optimizer versions in the Java user Preferences tree,
 * one node per IDE, and caches each read in static volatile fields. Every Preferences access is
 * bracketed by enterPreferencesMonitor and exitPreferencesMonitor on SharedMiscIntegrationFactory,
 * and failures are logged at debug level instead of thrown. The getters read the store only on
 * their first call; the save methods write and flush but leave the cached values as they were.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.prefs.Preferences;

import org.zeroturnaround.javarebel.SharedMiscIntegrationFactory;

public abstract class OptimizerUtil {

  private static final String ECLIPSE_NODE = "eclipseOptimizer";
  private static final String ECLIPSE_VERSION = "com.talnolio.eclipse.optimizer.version";
  public static final String ECLIPSE_KEY = "tools.optimizer-for-eclipse";
  private static final String INTELLIJ_NODE = "intellijOptimizer";
  private static final String INTELLIJ_VERSION = "com.talnolio.intellij.optimizer.version";
  public static final String INTELLIJ_KEY = "tools.optimizer-for-intellij";

  public static final Logger log = LoggerFactory.getLogger("OptimizerUtil");

  /**
   * The loaded flag, not a null version, marks a finished read, so a missing or unreadable entry
   * is cached as null and not read again.
   */
  private static volatile boolean eclipseLoaded = false;
  private static volatile String eclipseVersion = null;
  private static volatile boolean intellijLoaded = false;
  private static volatile String intellijVersion = null;

  public static String getEclipseOptimizerVersion() {
    if (!eclipseLoaded) {
      // not synchronized, so the version may be loaded more than once on concurrent calls
      eclipseVersion = readFromPreferences(ECLIPSE_NODE, ECLIPSE_VERSION);
      // Set after the version is assigned, so a thread that sees the flag as true also sees the
      // version through the volatile writes.
      eclipseLoaded = true;
    }
    return eclipseVersion;
  }

  public static void saveEclipseOptimizerVersion(String version) {
    saveToPreferences(ECLIPSE_NODE, ECLIPSE_VERSION, version);
  }

  public static String getIntellijOptimizerVersion() {
    if (!intellijLoaded) {
      // not synchronized, so the version may be loaded more than once on concurrent calls
      intellijVersion = readFromPreferences(INTELLIJ_NODE, INTELLIJ_VERSION);
      intellijLoaded = true;
    }
    return intellijVersion;
  }

  public static void saveIntellijOptimizerVersion(String version) {
    saveToPreferences(INTELLIJ_NODE, INTELLIJ_VERSION, version);
  }

  private static String readFromPreferences(String nodeName, String key) {
    SharedMiscIntegrationFactory.getInstance().enterPreferencesMonitor();
    try {
      Preferences root = Preferences.userRoot();
      // Returns null when the node has no such key; any Throwable from Preferences also yields
      // null through the catch.
      return root.node(nodeName).get(key, null);
    } catch (Throwable t) {
      log.debug("Error reading from " + nodeName + " in preferences", t);
      return null;
    } finally {
      // In finally so the monitor is exited whether the read returns or fails.
      SharedMiscIntegrationFactory.getInstance().exitPreferencesMonitor();
    }
  }

  private static void saveToPreferences(String nodeName, String key, String value) {
    SharedMiscIntegrationFactory.getInstance().enterPreferencesMonitor();
    try {
      Preferences root = Preferences.userRoot();
      Preferences node = root.node(nodeName);
      // Preferences.put throws NullPointerException on a null value; the catch below logs it and
      // nothing is stored.
      node.put(key, value);
      // flush pushes the change to the backing store now rather than at some later point.
      node.flush();
    } catch (Throwable t) {
      log.debug("Error saving to " + nodeName + " in preferences", t);
    } finally {
      SharedMiscIntegrationFactory.getInstance().exitPreferencesMonitor();
    }
  }

}
