/*
 * Describes a license's seat allowance as a fixed count, unlimited, or managed by a license
 * server. Each factory sets exactly one of these.
 */
package com.talnolio.javarebel;

public class LicenseSeats {

  boolean unlimited;

  boolean managedByLicenseServer;

  Integer numberOfSeats;

  private LicenseSeats() {}

  public static LicenseSeats ofSeats(int seats) {
    LicenseSeats myseats = new LicenseSeats();
    myseats.numberOfSeats = IntBoxer.valueOf(seats);
    return myseats;
  }

  public static LicenseSeats unlimited() {
    LicenseSeats myseats = new LicenseSeats();
    myseats.unlimited = true;
    return myseats;
  }

  public static LicenseSeats managed() {
    LicenseSeats myseats = new LicenseSeats();
    myseats.managedByLicenseServer = true;
    return myseats;
  }

  public boolean isUnlimited() {
    return unlimited;
  }

  public Integer getNumberOfSeats() {
    return numberOfSeats;
  }

  /**
   * Unlimited counts as multi-user; otherwise the count must be above one. So ofSeats(2) gives
   * true, while ofSeats(1) and managed() give false.
   */
  public boolean isMultiUser() {
    return unlimited || (numberOfSeats != null && numberOfSeats > 1);
  }

  /**
   * Only an exact count of one qualifies. ofSeats(0), and managed() whose count is null, are
   * neither single-seat nor multi-user.
   */
  public boolean isSingleSeat() {
    if (unlimited) return false;
    return numberOfSeats != null && numberOfSeats == 1;
  }

  public boolean isManagedByLicenseServer() {
    return managedByLicenseServer;
  }

  public String toString() {
    return new ToStringBuilder(this)
      .append("unlimited", unlimited)
      .append("numberOfSeats", numberOfSeats)
      .append("managedByLicenseServer", managedByLicenseServer)
      .toString();
  }

}
