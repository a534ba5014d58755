/*
 * Immutable seat allowance, built only through ofSeats or unlimitedSeats, so numberOfSeats is null
 * exactly when unlimited is true.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;

public final class SeatInfo {

  private final boolean unlimited;
  private final Integer numberOfSeats;

  private SeatInfo(boolean unlimited, Integer numberOfSeats) {
    this.unlimited = unlimited;
    this.numberOfSeats = numberOfSeats;
  }

  public static SeatInfo ofSeats(int numberOfSeats) {
    return new SeatInfo(false, numberOfSeats);
  }

  public static SeatInfo unlimitedSeats() {
    return new SeatInfo(true, null);
  }

  public final boolean isUnlimited() {
    return unlimited;
  }

  /**
   * Can be {@code null} to indicate unlimited
   */
  public final Integer getNumberOfSeats() {
    return numberOfSeats;
  }

  /**
   * unlimited short-circuits before numberOfSeats is unboxed, so the null count never reaches the
   * comparison; ofSeats(1) and ofSeats(0) give false, and ofSeats(3) gives true.
   */
  public final boolean hasMultipleSeats() {
    return unlimited || numberOfSeats > 1;
  }

  @SuppressWarnings( {"UnusedDeclaration"})
  private boolean isSingleSeat() {
    return !unlimited && numberOfSeats == 1;
  }

  @Override
  public final String toString() {
    return new ToStringBuilder(this)
        .append("unlimited", unlimited)
        .append("numberOfSeats", numberOfSeats)
        .toString();
  }
}
