package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * Small helpers for values that may be null.
 */
public final class ObjectUtils {

  private ObjectUtils() {
  }

  /** The value, or the fallback when the value is null. */
  public static <T> T notNullable(T value, T fallback) {
    return value != null ? value : fallback;
  }
}
