/*
 * Implements the typed get and put methods of Preferences on top of two primitives that subclasses
 * supply: getBytes for reads and doRun for applying a PreferencesTransaction. Typed reads decode
 * bytes through PreferenceConverter and fall back to the default when decoding yields null. Writes
 * and removals are each wrapped in a one-step transaction and passed through run. run drops the
 * transaction when writing is disabled or the transaction is empty.
 */
package org.zeroturnaround.javarebel.preferences;

public abstract class AbstractPreferences implements Preferences {

  /**
   * Volatile so that a change made by setWritingEnabled on one thread is seen by later run and
   * clear calls on other threads; true by default.
   */
  protected volatile boolean isWritingEnabled = true;

  @Override
  public abstract byte[] getBytes(String key);

  @Override
  public abstract PreferencesSnapshot snapshot();

  protected abstract void doRun(PreferencesTransaction txn);

  /**
   * The default clearing goes through run, so it is also subject to the empty-transaction check
   * there; subclasses can override it.
   */
  protected void doClear() {
    run(new PreferencesTransaction().clear());
  }

  @Override
  public String get(String key) {
    return PreferenceConverter.decodeString(getBytes(key));
  }

  @Override
  public String get(String key, String def) {
    String res = get(key);
    return null != res ? res : def;
  }

  @Override
  public long getLong(String key, long def) {
    Long res = PreferenceConverter.decodeLong(getBytes(key));
    return null != res ? res.longValue() : def;
  }

  @Override
  public int getInt(String key, int def) {
    Integer res = PreferenceConverter.decodeInt(getBytes(key));
    return null != res ? res.intValue() : def;
  }

  @Override
  public byte[] getBytes(String key, byte[] def) {
    byte[] res = getBytes(key);
    return null != res ? res : def;
  }

  @Override
  public Boolean getBoolean(String key) {
    return PreferenceConverter.decodeBool(getBytes(key));
  }

  @Override
  public boolean getBoolean(String key, boolean def) {
    Boolean res = PreferenceConverter.decodeBool(getBytes(key));
    return null != res ? res.booleanValue() : def;
  }

  @Override
  public void run(PreferencesTransaction txn) {
    if (isWritingEnabled && !txn.isTransactionEmpty()) {
      doRun(txn);
    }
  }

  @Override
  public void put(String key, String value) {
    putBytes(key, PreferenceConverter.encodeString(value));
  }

  @Override
  public void putInt(String key, int value) {
    putBytes(key, PreferenceConverter.encodeInt(value));
  }

  @Override
  public void putLong(String key, long value) {
    putBytes(key, PreferenceConverter.encodeLong(value));
  }

  @Override
  public void putBoolean(String key, boolean value) {
    putBytes(key, PreferenceConverter.encodeBool(value));
  }

  @Override
  public void putBytes(String key, byte[] value) {
    run(new PreferencesTransaction().putBytes(key, value));
  }

  @Override
  public void remove(String key) {
    run(new PreferencesTransaction().remove(key));
  }

  @Override
  public void setWritingEnabled(boolean isWritingEnabled) {
    this.isWritingEnabled = isWritingEnabled;
  }

  @Override
  public void clear() {
    // Checked here as well as in run, because an overriding doClear need not go through run.
    if (isWritingEnabled) {
      doClear();
    }
  }
}
