package org.zeroturnaround.common;

/**
 * Two values held together.
 */
public final class Pair<A, B> {

  public final A a;
  public final B b;

  public Pair(A a, B b) {
    this.a = a;
    this.b = b;
  }

  public static <A, B> Pair<A, B> of(A a, B b) {
    return new Pair<A, B>(a, b);
  }

  public boolean equals(Object o) {
    if (!(o instanceof Pair))
      return false;
    Pair<?, ?> other = (Pair<?, ?>) o;
    return (a == null ? other.a == null : a.equals(other.a)) && (b == null ? other.b == null : b.equals(other.b));
  }

  public int hashCode() {
    return (a == null ? 0 : a.hashCode()) * 31 + (b == null ? 0 : b.hashCode());
  }

  public String toString() {
    return "(" + a + ", " + b + ")";
  }
}
