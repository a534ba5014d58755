/*
 * Supplies the preference store that typed preferences are read from and written to, as one lazily
 * created instance per class loader. Callers get typed preferences through getLongPref,
 * getStringPref and getBooleanPref, which are inherited from the factory base class. getPrefs
 * decides on each call which store to return. When the JRebel base folder under the user home
 * lacks full read-write access, it returns a store that keeps nothing: reads yield null or the
 * caller's default, and writes are dropped.
 */
package org.zeroturnaround.jrebel.client.preferences;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.InMemoryPreferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.FileUtils;

public class PreferencesWrapper extends PreferenceAdapterFactory {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PreferencesWrapper.class);

  private static PreferencesWrapper instance;

  /**
   * Built once from the user home directory when the singleton is created; getPrefs reads the
   * directory again for its access check but always returns this same file-backed object when
   * access is full.
   */
  private final Preferences prefs = PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());
  private final Preferences noopPrefs = createNoopPrefs();

  /**
   * Synchronized so that concurrent first calls create only one instance, and so only one
   * file-backed store.
   */
  public static synchronized PreferencesWrapper getInstance() {
    if (instance == null) {
      instance = new PreferencesWrapper();
    }
    return instance;
  }

  @Override
  public Preferences getPrefs() {
    File baseFolder = JRebelCommon.getUserHomeDir();
    // The folder check runs on every call, so access that is gained or lost later changes the
    // result on the next lookup; an empty violator list means full access.
    List<String> rwViolators = FileUtils.isJRebelFolderOk(baseFolder, 5000L);
    if (rwViolators.isEmpty()) {
      return prefs;
    } else {
      log.warn("Detected not full read-write access to the JRebel base folder: {} - {}", baseFolder, rwViolators);
      return noopPrefs;
    }
  }

  /**
   * Every read returns null, false, an empty key list or the caller's default, and every write,
   * removal, clear and writing toggle is ignored. run does not invoke the transaction, so code
   * inside it never executes, and snapshot reflects a new empty in-memory store.
   */
  private Preferences createNoopPrefs() {
    return new Preferences() {
      @Override
      public String get(String key) {
        return null;
      }

      @Override
      public String get(String key, String defaultValue) {
        return defaultValue;
      }

      @Override
      public byte[] getBytes(String key) {
        return null;
      }

      @Override
      public byte[] getBytes(String key, byte[] defaultValue) {
        return defaultValue;
      }

      @Override
      public List<String> keys() {
        return Collections.emptyList();
      }

      @Override
      public boolean containsKey(String key) {
        return false;
      }

      @Override
      public long getLong(String key, long defaultValue) {
        return defaultValue;
      }

      @Override
      public int getInt(String key, int defaultValue) {
        return defaultValue;
      }

      @Override
      public Boolean getBoolean(String key) {
        return null;
      }

      @Override
      public boolean getBoolean(String key, boolean defaultValue) {
        return defaultValue;
      }

      @Override
      public PreferencesSnapshot snapshot() {
        return new InMemoryPreferences().snapshot();
      }

      @Override
      public void run(PreferencesTransaction op) {

      }

      @Override
      public void putInt(String key, int value) {

      }

      @Override
      public void putLong(String key, long value) {

      }

      @Override
      public void putBoolean(String key, boolean value) {

      }

      @Override
      public void put(String key, String value) {

      }

      @Override
      public void putBytes(String key, byte[] value) {

      }

      @Override
      public void remove(String key) {

      }

      @Override
      public void clear() {

      }

      @Override
      public void setWritingEnabled(boolean enabled) {

      }
    };
  }
}
