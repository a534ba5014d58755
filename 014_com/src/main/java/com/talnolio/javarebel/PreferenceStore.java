/*
 * Static front for one FileStore kept in jrebel.prefs under the writable directory. Every read and
 * write first calls migrate. migrate creates the FileStore on first use and, while the file is
 * missing or empty, copies the Java Preferences node /jrebel into it in one transaction. Strings
 * are converted to and from UTF-8 here, and a null value passed to a put removes the key.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Preference store with an interface similar to the Java {@code Preferences} API.
 */
public class PreferenceStore {

  public static final String NODE_PATH = "/jrebel";

  /**
   * Captured once at class load and used for the existence and length checks in migrate.
   */
  private static final AccessControlContext accessContext = AccessController.getContext();
  private static volatile FileStore store;
  static final Logger log = LoggerFactory.getLogger("Preferences");

  /**
   * Preference file location.
   */
  private static final File prefsFile = new File(RebelConfig.getWritableDir() + File.separator + "jrebel.prefs");

  /**
   * migrate is synchronized and therefore reentrant; a call back into this class from the same
   * thread during migration sees this flag and returns at once instead of migrating again.
   */
  private static volatile boolean migrating = false;

  public static synchronized void migrate() {
    if (store == null) {
      store = new FileStore(prefsFile);
    }
    if (migrating) {
      return;
    }
    // An empty map is written as a zero-length file, so this check passes again on later calls
    // until some entry is stored.
    if (!FileUtils2.exists(prefsFile, accessContext) || FileUtils2.length(prefsFile, accessContext) == 0L) {
      migrating = true;
      log.info("Migrating preferences...");
      try {
        ReloadMonitor.enter();
        Preferences preferences;
        try {
          preferences = Preferences.userRoot().node(NODE_PATH);
        } catch (Exception e) {
          log.error("Migration failed!", e);
          // Make sure basic info is filled in even without Preferences
          InstallationGuid.ensureInstallIdentity();
          // Returning here skips the transaction, but the finally block still calls exit and
          // clears the flag.
          return;
        }
        PreferencesMigration migration = new PreferencesMigration(preferences);
        store.runTransaction(migration);
        // Make sure basic info is filled in
        InstallationGuid.ensureInstallIdentity();
      } catch (Exception e) {
        log.error("Migration failed!", e);
      } finally {
        ReloadMonitor.exit();
        migrating = false;
      }
    }
  }

  public static void putString(String key, String value) {
    try {
      putBytes(key, value != null ? value.getBytes(FileStore.ENCODING) : null);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static void putBytes(String key, byte[] value) {
    migrate();
    store.put(key, value);
  }

  public static void remove(String key) {
    migrate();
    store.remove(key);
  }

  public static String getString(String key) {
    try {
      byte[] ba = getBytes(key);
      return ba != null ? new String(ba, FileStore.ENCODING) : null;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getStringOr(String key, String dflt) {
    String ret = getString(key);
    return ret == null ? dflt : ret;
  }

  public static byte[] getBytes(String key) {
    migrate();
    return store.get(key);
  }

  public static byte[] getBytesOr(String key, byte[] dflt) {
    byte[] ret = getBytes(key);
    return ret == null ? dflt : ret;
  }

  public static void clear() {
    migrate();
    // A BackingStoreException from the Preferences side is rethrown as a RuntimeException, while
    // other failures are only logged.
    store.clear();

    // Delete preferences in Java API
    try {
      ReloadMonitor.enter();
      Preferences prefs = Preferences.userRoot().node(PreferenceStore.NODE_PATH);
      prefs.clear();
      prefs.flush();
    } catch (BackingStoreException e) {
      throw new RuntimeException(e);
    } catch (Exception e) {
      log.info("Clear failed!", e);
    } finally {
      ReloadMonitor.exit();
    }
  }

  public static void runTransaction(ByteMapTransformer transformer) {
    migrate();
    store.runTransaction(transformer);
  }

}
