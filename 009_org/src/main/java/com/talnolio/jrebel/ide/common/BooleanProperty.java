/*
 * Stores a Boolean property as text. It writes true or false and reads values back with
 * Boolean.valueOf, so any stored text other than true, in any case, reads as false.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;

class BooleanProperty extends StorageProperty<Boolean> {

  BooleanProperty(@NotNull String key, Boolean defaultValue, @NotNull IdeStorage ideStorage) {
    super(key, defaultValue, ideStorage);
  }

  @Override
  String toStringValue(@NotNull Boolean value) {
    return value.toString();
  }

  @Override
  Boolean parseValue(@NotNull String value) {
    return Boolean.valueOf(value);
  }
}
