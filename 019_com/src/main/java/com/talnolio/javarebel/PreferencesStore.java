/*
 * Static byte-array key-value store backed by a file in the work directory, with string helpers
 * that encode as UTF-8. Every access first calls ensureMigrated, which creates the FileStore
 * lazily and, while the file is missing or empty, copies the legacy user preferences node into it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class PreferencesStore {

  public static final String PREFS_NODE = "/jrebel";

  private static volatile FileStore store;

  static final Logger LOG = LoggerFactory.getLogger("Preferences");

  private static final File PREFS_FILE = new File(RebelEnvironment.getWorkDir() + File.separator + "jrebel.prefs");
  /**
   * Stops the migration from re-entering itself on the same thread; the synchronized method
   * already excludes other threads.
   */
  private static volatile boolean migrating = false;

  public static synchronized void ensureMigrated() {
    if (store == null) {
      store = new FileStore(PREFS_FILE);
    }

    // A 0-byte prefs file counts as missing, so migration runs again on the next call while the
    // file stays empty.
    if (!migrating && (!PREFS_FILE.exists() || PREFS_FILE.length() == 0)) {
      migrating = true;

      LOG.log("Migrating preferences...");
      try {
        // CallGuard brackets the java.util.prefs access and is exited in finally even if the
        // transaction throws.
        CallGuard.enter();
        Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
        PreferencesMigrator migrator = new PreferencesMigrator(prefs);
        store.runTransaction(migrator);
        InstallationInfo.refresh();
      } finally {
        CallGuard.exit();
        migrating = false;
      }
    }
  }

  public static void putString(String key, String value) {
    try {
      // A null value is stored as null bytes; UTF-8 is a required charset, so the catch is not
      // expected to run.
      putBytes(key, value != null ? value.getBytes("UTF-8") : null);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static void putBytes(String key, byte[] value) {
    ensureMigrated();
    store.put(key, value);
  }

  public static void remove(String key) {
    ensureMigrated();
    store.remove(key);
  }

  public static String getString(String key) {
    try {
      byte[] bytes = getBytes(key);
      return bytes != null ? new String(bytes, "UTF-8") : null;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getStringOrDefault(String key, String defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : value;
  }

  public static byte[] getBytes(String key) {
    ensureMigrated();
    return store.get(key);
  }

  public static byte[] getBytesOrDefault(String key, byte[] defaultValue) {
    byte[] value = getBytes(key);
    return value == null ? defaultValue : value;
  }

  /**
   * Clears the file store, then clears and flushes the legacy node; BackingStoreException is
   * rethrown unchecked.
   */
  public static void clearAll() {
    ensureMigrated();
    store.clear();

    try {
      // also clear the legacy preferences node
      CallGuard.enter();
      Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
      prefs.clear();
      prefs.flush();
    } catch (BackingStoreException e) {
      throw new RuntimeException(e);
    } finally {
      CallGuard.exit();
    }
  }

  public static void migrate(PreferencesExporter exporter) {
    ensureMigrated();
    store.runTransaction(exporter);
  }

}
