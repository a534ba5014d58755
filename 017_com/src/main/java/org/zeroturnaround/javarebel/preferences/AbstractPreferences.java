/*
 * Implements the string and default-value parts of Preferences on top of byte storage, converting
 * strings to and from bytes with STORE_ENCODING. Every single-key write (put, putBytes, remove)
 * becomes a one-entry PreferencesTransaction sent through run. While writing is disabled, both run
 * and clear silently do nothing. Subclasses supply the storage through getBytes, doRun and
 * doClear.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.UnsupportedEncodingException;

public abstract class AbstractPreferences implements Preferences {

  /**
   * Volatile so that a call to setWritingEnabled on one thread is seen by writers running on other
   * threads.
   */
  protected volatile boolean isWritingEnabled = true;

  public String get(String key) {
    return decode(getBytes(key));
  }

  public String get(String key, String def) {
    String ret = get(key);
    return ret != null ? ret : def;
  }

  public abstract byte[] getBytes(String key);

  public byte[] getBytes(String key, byte[] def) {
    byte[] ret = getBytes(key);
    return ret != null ? ret : def;
  }

  public abstract Preferences snapshot();

  public void run(PreferencesTransaction operation) {
    if (isWritingEnabled) {
      doRun(operation);
    }
  }

  public void put(String key, String value) {
    putBytes(key, encode(value));
  }

  public void putBytes(String key, byte[] value) {
    PreferencesTransaction operation = new PreferencesTransaction();
    operation.putBytes(key, value);
    run(operation);
  }

  public void remove(String key) {
    // A removal is stored as a null value; FileStore's marshal skips null values, so such a key is
    // not written to the file.
    putBytes(key, null);
  }

  // writing is enabled or disabled according to the argument
  public void setWritingEnabled(boolean isWritingEnabled) {
    this.isWritingEnabled = isWritingEnabled;
  }

  public void clear() {
    if (isWritingEnabled) {
      doClear();
    }
  }

  protected abstract void doClear();

  protected abstract void doRun(PreferencesTransaction op);

  /**
   * A null input gives a null result, which is what lets get(key, def) fall back to def for a
   * missing key.
   */
  private static String decode(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    try {
      return new String(bytes, STORE_ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private static byte[] encode(String value) {
    if (value == null) {
      return null;
    }
    try {
      return value.getBytes(STORE_ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

}
