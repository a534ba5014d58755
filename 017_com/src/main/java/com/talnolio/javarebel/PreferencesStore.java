/*
 * Static key/value API backed by a FileStore in jrebel.prefs under the writable directory. Every
 * get, put, remove, clear and import first calls ensureMigrated. That method creates the store
 * lazily and, while the file is missing or empty, copies the old "/jrebel" preferences node into
 * it in one transaction, then ensures the install identity. Strings are stored as UTF-8 bytes.
 * Each use of the java.util.prefs API is wrapped in ReentryGuard.enter and exit.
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

public class PreferencesStore {

  /**
   * Captured once when the class initialises and passed to FileUtil for the existence and length
   * checks on the prefs file.
   */
  private static final AccessControlContext accessContext = AccessController.getContext();

  private static volatile FileStore store;

  private static final Logger logger = LoggerFactory.getLogger("Preferences");

  private static final File prefsFile = new File(RebelEnvironment.getWritableDir() + File.separator + "jrebel.prefs");
  
  /**
   * Because ensureMigrated is synchronized and Java monitors are reentrant, a nested call on the
   * same thread during migration would see the file still empty; this flag stops it from starting
   * a second migration.
   */
  private static volatile boolean migrating = false;

  public static synchronized void ensureMigrated() {
    if (store == null) {
      store = new FileStore(prefsFile);
    }    
    // A file that exists and is non-empty counts as already migrated, so after the first
    // successful run this branch is skipped.
    if (!migrating && (!FileUtil.exists(prefsFile, accessContext) || FileUtil.length(prefsFile, accessContext) == 0)) {
      migrating = true;
      logger.info("Migrating preferences...");
      try {
        ReentryGuard.enter();
        final Preferences preferences;
        try {
          preferences = Preferences.userRoot().node("/jrebel");
        } catch (Exception e) {
          logger.error("Migration failed!", e);
          // InstallationGuid.ensureInstallIdentity runs even when the old preferences cannot be opened.
          InstallationGuid.ensureInstallIdentity();
          return;
        }
        final PreferencesMigrator migrator = new PreferencesMigrator(preferences);
        store.runTransaction(migrator);
        // Runs only after the migration transaction has completed without throwing.
        InstallationGuid.ensureInstallIdentity();
      } catch (Exception e) {
        logger.error("Migration failed!", e);
      } finally {
        ReentryGuard.exit();
        // Reset in finally, so if the file is still missing or empty after a failure, the next
        // call tries the migration again.
        migrating = false;
      }
    }
  }

  public static void putString(String key, String value) {
    try {
      putBytes(key, value != null ? value.getBytes("UTF-8") : null);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e); // Should not happen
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
      byte[] binValue = getBytes(key);
      if (binValue == null) {
        return null;
      }
      // Decodes with the same UTF-8 charset that putString encodes with.
      return new String(binValue, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e); // Should not happen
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
   * Empties the file store and also clears the old preferences node. If clearing leaves the file
   * empty, a later migration then has no old values to copy back.
   */
  public static void clearAll() {
    ensureMigrated();
    store.clear();
    try {
      ReentryGuard.enter();
      final Preferences prefs = Preferences.userRoot().node("/jrebel");
      prefs.clear();
      prefs.flush();
    } catch (BackingStoreException bse) {
      throw new RuntimeException(bse);
    } catch (Exception e) {
      logger.info("Clear failed!", e);
    } finally {
      ReentryGuard.exit();
    }
  }

  /**
   * Runs the importer as a single store transaction, after any pending migration.
   */
  public static void importPreferences(AbstractDumper importer) {
    ensureMigrated();
    store.runTransaction(importer);

  }


  static Logger getLogger() {
    return logger;
  }

}
