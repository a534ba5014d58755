/*
 * Key-value preference access with string and byte-array values, transactional writes, snapshots
 * and a switch that turns writing off.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.List;

public interface Preferences {

  /**
   * The charset that every implementation uses to turn string keys and values into bytes.
   */
  String STORE_ENCODING = "UTF-8";

  List keys();

  String get(String key);

  String get(String key, String def);

  byte[] getBytes(String key);

  byte[] getBytes(String key, byte[] def);

  Preferences snapshot();

  void run(PreferencesTransaction operation);

  void put(String key, String value);

  void putBytes(String key, byte[] value);

  void remove(String key);

  void setWritingEnabled(boolean isWritingEnabled);

  /**
   * WARNING: Clears ALL prefs
   */
  void clear();
}
