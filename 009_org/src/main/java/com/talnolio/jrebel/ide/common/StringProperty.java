/*
 * Stores a String property unchanged in both directions, so get returns the stored text as it is
 * and falls back to the default only when storage returns null.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;

class StringProperty extends StorageProperty<String> {

  StringProperty(@NotNull final String key, final String defaultValue, @NotNull IdeStorage ideStorage) {
    super(key, defaultValue, ideStorage);
  }

  @Override
  String toStringValue(@NotNull final String value) {
    return value;
  }

  @Override
  String parseValue(@NotNull String value) {
    return value;
  }
}
