package org.zeroturnaround.common;

/**
 * Holds one of two values: the left one or the right one.
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  private final boolean isRight;

  private Either(L left, R right, boolean isRight) {
    this.left = left;
    this.right = right;
    this.isRight = isRight;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<L, R>(value, null, false);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<L, R>(null, value, true);
  }

  public boolean isLeft() {
    return !isRight;
  }

  public boolean isRight() {
    return isRight;
  }

  /**
   * @return the left value, or <code>null</code> if this is a right one.
   */
  public L getLeft() {
    return left;
  }

  /**
   * @return the right value, or <code>null</code> if this is a left one.
   */
  public R getRight() {
    return right;
  }

  public String toString() {
    return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
  }
}
