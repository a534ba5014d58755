/*
 * Stores an Integer property as decimal text. Reading uses Integer.parseInt, so stored text that
 * is not a valid int makes get throw NumberFormatException.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;

class IntegerProperty extends StorageProperty<Integer> {

  IntegerProperty(@NotNull final String key, final Integer defaultValue, @NotNull IdeStorage ideStorage) {
    super(key, defaultValue, ideStorage);
  }

  @Override
  String toStringValue(@NotNull final Integer value) {
    return String.valueOf(value);
  }

  @Override
  Integer parseValue(@NotNull String value) {
    return Integer.parseInt(value);
  }
}
