/*
 * Stores preferences as key to byte-array entries in a file named jrebel.prefs under a given
 * directory. String values are written and read as UTF-8 bytes. When the file is missing or empty
 * at construction, entries are copied from the legacy java.util.prefs node "/jrebel". A volatile
 * flag can turn off all writes while reads continue. When a security manager is present, file
 * checks run under an access context captured when the class is initialised.
 */
package org.zeroturnaround.javarebel.preferences;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Map;
import java.util.prefs.BackingStoreException;

class PreferencesBridge implements Preferences {

  public static final String JREBEL_PREFERENCES_NODE = "/jrebel";
  public static final String PREF_KEY_AUTHENTICATION_TOKEN = "jr_authentication_token";
  public static final String PREF_KEY_LEASE_SERVER_SIGNATURE = "lease_signature";
  public static final String PREF_KEY_SUBSCRIPTION_TOKEN_SIGNATURE = "jr_subscription_token_signature";

  public static final String PREF_KEY_INSTALLATION_GUID = "jr_installation_guid";
  /**
   * Captured once at class initialisation and used for the privileged existence and length checks.
   */
  private static final AccessControlContext acc = AccessController.getContext();

  static final Logger log = LoggerFactory.getLogger("Preferences");

  private final FileStore store;

  public PreferencesBridge(File dir) {

    final File storeFile = new File(dir + File.separator + "jrebel.prefs");
    store = new FileStore(storeFile);

    // Migration happens only when the file is absent or zero bytes long. A failure is logged and
    // construction still completes with the file store in place.
    if (!exists(storeFile, acc) || length(storeFile, acc) == 0) {
      log.info("Migrating preferences...");
      try {
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(JREBEL_PREFERENCES_NODE);
        store.runTransaction(new MigrtePreferencesOperation(prefs));
      } catch (Exception e) {
        log.error("Migration failed!", e);
      }
    }

  }

  /**
   * Volatile so a change from setWritingEnabled is seen by other threads. While it is false, put,
   * putBytes, remove, clear and run return without doing anything, and reads are unaffected.
   */
  private volatile boolean isWritingEnabled = true;

  public void put(String key, String value) {
    if (!isWritingEnabled) return;
    try {
      putBytes(key, value == null ? null : value.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public void putBytes(String key, byte[] value) {
    if (!isWritingEnabled) return;

    store.put(key, value);
  }

  public void remove(String key) {
    if (!isWritingEnabled) return;

    store.remove(key);
  }

  public void setWritingEnabled(boolean isWritingEnabled) {
    this.isWritingEnabled = isWritingEnabled;
  }

  public String get(String key) {
    try {
      byte[] bs = getBytes(key);
      // A missing key gives null rather than an empty string.
      return bs == null ? null : new String(bs, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public String get(String key, String defaultValue) {
    String r = get(key);
    return r == null ? defaultValue : r;
  }

  public byte[] getBytes(String key) {
    return store.get(key);
  }

  public byte[] getBytes(String key, byte[] defaultValue) {
    byte[] r = getBytes(key);
    return r == null ? defaultValue : r;
  }

  public void clear() {
    if (!isWritingEnabled) return;

    // The file store is emptied before the legacy node. A BackingStoreException from the legacy
    // node is rethrown unchecked and any other exception is only logged, in both cases after the
    // file has already been cleared.
    store.clear();

    java.util.prefs.Preferences prefs;
    try {
      prefs = java.util.prefs.Preferences.userRoot().node(JREBEL_PREFERENCES_NODE);
      prefs.clear();
      prefs.flush();
    } catch (BackingStoreException e) {
      throw new RuntimeException(e);
    } catch (Exception e) {
      log.info("Clear failed!", e);
    }
  }

  public void run(PreferencesOperation op) {
    if (!isWritingEnabled) return;
    store.runTransaction(op);
  }

  private static boolean exists(final File file, AccessControlContext acc) {
    // Without a security manager or a captured context, the file is checked directly with no
    // privileged block.
    if (acc == null || System.getSecurityManager() == null) return file.exists();
    return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      @Override
      public Boolean run() {
        return file.exists();
      }
    }, acc);
  }
  
  private static long length(final File file, AccessControlContext acc) {
    if (acc == null || System.getSecurityManager() == null) return file.length();
    return AccessController.doPrivileged(new PrivilegedAction<Long>() {
      @Override
      public Long run() {
        return file.length();
      }
    }, acc);
  }

  /**
   * Copies the entries of the legacy java.util.prefs node into the file store.
   */
  static class MigrtePreferencesOperation extends PreferencesOperation {

    /**
     * The legacy node whose keys are copied into the transaction map.
     */
    java.util.prefs.Preferences prefs;
    MigrtePreferencesOperation(java.util.prefs.Preferences prefs) {
      this.prefs = prefs;
    }

    /**
     * Overrides the raw-map variant directly, so the PreferencesMap wrapping in the base class is
     * never used for migration.
     */
    public void execute(Map<String, byte[]> map) {
      try {
        for (String key : prefs.keys()) {
          // The three token and signature keys are read as byte arrays, with an empty array as
          // default. Every other key is read as a string and stored as UTF-8 bytes.
          if (Arrays.asList(
              PreferencesBridge.PREF_KEY_AUTHENTICATION_TOKEN,
              PreferencesBridge.PREF_KEY_LEASE_SERVER_SIGNATURE,
              PreferencesBridge.PREF_KEY_SUBSCRIPTION_TOKEN_SIGNATURE).contains(key)) {
            map.put(key, prefs.getByteArray(key, new byte[0]));
          } else {
            map.put(key, toArr(prefs.get(key, null)));
          }
        }
        // Only the installation GUID is deleted from the legacy node after the copy, and the other
        // legacy keys stay in place.
        prefs.remove(PreferencesBridge.PREF_KEY_INSTALLATION_GUID);
      } catch (Exception e) {
        PreferencesBridge.log.error("Migration failed!", e);
      }
      PreferencesBridge.log.info("Preferences migration successful!");

    }

  }
  
}
