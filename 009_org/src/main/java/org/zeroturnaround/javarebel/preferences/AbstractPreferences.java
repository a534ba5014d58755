/*
 * Supplies the typed reads and writes of Preferences on top of getBytes and doRun, which a
 * subclass provides. Every write, including remove, becomes a one-entry PreferencesTransaction
 * passed through run, so one flag turns off all writes and clear while reads keep working.
 */
package org.zeroturnaround.javarebel.preferences;

public abstract class AbstractPreferences implements Preferences {

  /**
   * When false, run and clear return without acting, so writes are dropped silently; volatile
   * makes a change on one thread visible to others.
   */
  protected volatile boolean isWritingEnabled = true;

  public abstract byte[] getBytes(String key);
  public abstract Preferences snapshot();

  protected abstract void doClear();
  protected abstract void doRun(PreferencesTransaction transaction);

  public String get(String key) {
    return PreferenceConverter.decodeString(getBytes(key));
  }

  public String get(String key, String defaultValue) {
    String value = get(key);
    return value != null ? value : defaultValue;
  }

  public long getLong(String key, long defaultValue) {
    Long value = PreferenceConverter.decodeLong(getBytes(key));
    return value != null ? value : defaultValue;
  }

  public byte[] getBytes(String key, byte[] defaultValue) {
    byte[] value = getBytes(key);
    return value != null ? value : defaultValue;
  }

  /**
   * Boolean.valueOf gives true only for "true" in any letter case, so a stored "yes" reads as
   * false, not the default.
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    String value = get(key);
    return value != null ? Boolean.valueOf(value) : defaultValue;
  }

  public void run(PreferencesTransaction op) {
    if (!isWritingEnabled) {
      return;
    }

    doRun(op);
  }

  public void put(String key, String value) {
    putBytes(key, PreferenceConverter.encodeString(value));
  }

  public void putLong(String key, long value) {
    putBytes(key, PreferenceConverter.encodeLong(value));
  }

  public void putBytes(String key, byte[] value) {
    PreferencesTransaction tx = new PreferencesTransaction();
    tx.putBytes(key, value);

    run(tx);
  }

  public void remove(String key) {
    putBytes(key, null);
  }

  public void setWritingEnabled(boolean isEnabled) {
    this.isWritingEnabled = isEnabled;
  }

  public void clear() {
    if (isWritingEnabled) {
      doClear();
    }
  }
}
