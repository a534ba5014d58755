/*
 * Stores a Long property as decimal text. Reading uses Long.parseLong, so stored text that is not
 * a valid long makes get throw NumberFormatException.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;

class LongProperty extends StorageProperty<Long> {

  LongProperty(@NotNull final String key, final Long defaultValue, @NotNull IdeStorage ideStorage) {
    super(key, defaultValue, ideStorage);
  }

  @Override
  String toStringValue(@NotNull final Long value) {
    return String.valueOf(value);
  }

  @Override
  Long parseValue(@NotNull String value) {
    return Long.parseLong(value);
  }
}
