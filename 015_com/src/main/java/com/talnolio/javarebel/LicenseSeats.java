/*
 * Immutable seat count for a licence: either unlimited with no number, or a fixed number of seats.
 */
package com.talnolio.javarebel;

public class LicenseSeats {
  
  private final boolean unlimited;
  private final Integer numberOfSeats;
  
  private LicenseSeats(boolean unlimited, Integer numberOfSeats) {
    this.unlimited = unlimited;
    this.numberOfSeats = numberOfSeats;
  }
  
  /**
   * Any int is accepted here, including zero or negative values, and it is boxed into
   * numberOfSeats.
   */
  public static LicenseSeats createLimited(int nSeats) {
    return new LicenseSeats(false, nSeats);
  }
  
  public static LicenseSeats createUnlimited() {
    return new LicenseSeats(true, null);
  }
  
  public boolean isUnlimited() {
    return unlimited;
  }

  public Integer getNumberOfSeats() {
    return numberOfSeats;
  }

  /**
   * The unlimited check short-circuits before numberOfSeats is unboxed, since it is null in that
   * case; 1 seat gives false and 3 gives true.
   */
  public boolean hasMultipleSeats() {
    return unlimited || numberOfSeats > 1;
  }

  public boolean isSingleSeat() {
    return !unlimited && (numberOfSeats == 1);
  }

  @Override
  public String toString() {
    return new ToStringHelper(this)
        .add("unlimited", unlimited)
        .add("numberOfSeats", numberOfSeats)
        .toString();
  }

}
