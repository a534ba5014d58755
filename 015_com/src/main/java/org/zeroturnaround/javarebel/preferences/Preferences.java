/*
 * Defines a key-value preferences API with string and byte values, snapshots and transactions;
 * STORE_ENCODING is the charset FileStore uses to store keys.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.List;

public interface Preferences {

  public static final String STORE_ENCODING = "UTF-8";

  List<String> keys();

  String get(String key);

  String get(String key, String def);

  byte[] getBytes(String key);

  byte[] getBytes(String key, byte[] def);

  Preferences snapshot();

  void run(PreferencesTransaction transaction);

  void put(String key, String value);

  void putBytes(String key, byte[] value);

  void remove(String key);

  void setWritingEnabled(boolean writingEnabled);

  void clear();
}
