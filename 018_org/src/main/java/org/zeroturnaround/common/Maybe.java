package org.zeroturnaround.common;

import java.util.NoSuchElementException;

/**
 * An optional value: either some value or none.
 */
public abstract class Maybe<T> {

  private static final Maybe<?> NONE = new None<Object>();

  public static <T> Maybe<T> some(T value) {
    if (value == null)
      throw new IllegalArgumentException("Some value must not be null");
    return new Some<T>(value);
  }

  @SuppressWarnings("unchecked")
  public static <T> Maybe<T> none() {
    return (Maybe<T>) NONE;
  }

  public static <T> Maybe<T> nullable(T value) {
    return value == null ? Maybe.<T>none() : some(value);
  }

  public abstract boolean isDefined();

  public abstract T get();

  public T getOrElse(T other) {
    return isDefined() ? get() : other;
  }

  /**
   * Returns this if a value is defined, otherwise the result of the given function.
   */
  public Maybe<T> orElse(Function0<Maybe<T>> other) {
    return isDefined() ? this : other.apply();
  }

  private static final class Some<T> extends Maybe<T> {
    private final T value;

    Some(T value) {
      this.value = value;
    }

    public boolean isDefined() {
      return true;
    }

    public T get() {
      return value;
    }

    public boolean equals(Object o) {
      return o instanceof Some && value.equals(((Some<?>) o).value);
    }

    public int hashCode() {
      return value.hashCode();
    }

    public String toString() {
      return "Some(" + value + ")";
    }
  }

  private static final class None<T> extends Maybe<T> {
    public boolean isDefined() {
      return false;
    }

    public T get() {
      throw new NoSuchElementException("None.get");
    }

    public String toString() {
      return "None";
    }
  }
}
