/*
 * Binds one storage key to a typed value. Subclasses convert the value to text and back, while set
 * and get deal with null and the default.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class StorageProperty<K> {

  private final String key;
  private final K defaultValue;
  private final IdeStorage ideStorage;

  StorageProperty(@NotNull String key, @Nullable K defaultValue, @NotNull IdeStorage ideStorage) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.ideStorage = ideStorage;
  }

  public void set(@Nullable K value) {
    if (value == null) {
      this.ideStorage.setString(key, null);
    } else {
      this.ideStorage.setString(key, toStringValue(value));
    }
  }

  @Nullable
  public K get() {
    final String oldValue = this.ideStorage.getString(key);
    // Only a null string from storage yields the default, and the default is never written back.
    // An empty string is still passed to parseValue.
    if (oldValue == null) {
      return defaultValue;
    }
    return parseValue(oldValue);
  }

  @Nullable
  abstract String toStringValue(@NotNull K value);

  @Nullable
  abstract K parseValue(@NotNull String value);
}
