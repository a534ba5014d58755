package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;

/**
 * This provides access to a key/value string persistent storage for plugin-specific data.
 */
public abstract class IdeStorage {

  public static final String KEY_FORMAT_VERSION = "com.talnolio.jrebel.FormatVersion";
  public static final String KEY_SYNC_ON_BUILD_TO_REMOTE_SERVERS = "com.talnolio.jrebel.remoting.SyncOnBuild";
  public static final String KEY_DELETE_UNINDEXED_FILES = "com.talnolio.jrebel.remoting.DeleteUnindexedFiles";

  /**
   * Callers treat a null result as an absent key, and pass null to setString to clear one.
   */
  public abstract String getString(String key);

  public abstract void setString(String key, String value);

  /**
   * Get the latest format version saved by the plugin. Can be used to synchronise the format after plugin update.
   *
   * @return the format version.
   */
  @NotNull
  public Version getFormatVersion() {
    final String currentVersionString = this.getString(KEY_FORMAT_VERSION);
    if (currentVersionString != null) {
      return new Version(currentVersionString);
    }
    // 0.0.0 stands for a store that has no recorded format version.
    return new Version("0.0.0");
  }

  /**
   * Update format version in the storage.
   *
   * @param version version of the plugin format.
   */
  public void setFormatVersion(@NotNull Version version) {
    this.setString(KEY_FORMAT_VERSION, version.toString());
  }

  @NotNull
  public StorageProperty<Boolean> getBooleanProperty(@NotNull final String key, final Boolean defaultValue) {
    // Each call builds a new view over the same key. Properties cache nothing, so every get()
    // reads the storage.
    return new BooleanProperty(key, defaultValue, this);
  }

  @NotNull
  public StorageProperty<String> getStringProperty(@NotNull final String key, final String defaultValue) {
    return new StringProperty(key, defaultValue, this);
  }

  @NotNull
  public StorageProperty<Integer> getIntegerProperty(@NotNull final String key, final Integer defaultValue) {
    return new IntegerProperty(key, defaultValue, this);
  }

  @NotNull
  public StorageProperty<Long> getLongProperty(@NotNull final String key, final Long defaultValue) {
    return new LongProperty(key, defaultValue, this);
  }
}
