package com.talnolio.javarebel;

public class LicenseSeats {
  boolean unlimited;
  boolean managedByLicenseServer;
  Integer numberOfSeats;

  /**
   * Build instances through the three factories. Each factory sets exactly one mode.
   */
  private LicenseSeats() {
  }

  public static LicenseSeats seats(int numberOfSeats) {
    LicenseSeats seats = new LicenseSeats();
    // The count is set only here. It stays null for unlimited and managed seats.
    seats.numberOfSeats = numberOfSeats;
    return seats;
  }

  public static LicenseSeats unlimited() {
    LicenseSeats seats = new LicenseSeats();
    seats.unlimited = true;
    return seats;
  }

  public static LicenseSeats managedByLicenseServer() {
    LicenseSeats seats = new LicenseSeats();
    seats.managedByLicenseServer = true;
    return seats;
  }

  public boolean isUnlimited() {
    return unlimited;
  }

  public Integer getNumberOfSeats() {
    return numberOfSeats;
  }

  public boolean allowsMultipleSeats() {
    // Managed-by-server seats return false, because neither the flag nor a count is set. Example:
    // seats(2) gives true, seats(1) gives false.
    return unlimited || numberOfSeats != null && numberOfSeats > 1;
  }

  /**
   * Returns <code>true</code> if and only if the number of seats is 1.
   * 
   * @return <code>true</code> if and only if the number of seats is 1.
   */
  public boolean isSingleSeat() {
    if (unlimited) {
      return false;
    }
    // A null count gives false rather than failing to unbox.
    return numberOfSeats != null && numberOfSeats == 1;
  }

  /**
   * Returns <code>true</code> if and only if this instance is managed by
   * a license server.
   * 
   * @return <code>true</code> if and only if this instance is managed by a license server.
   */
  public boolean isManagedByLicenseServer() {
    return managedByLicenseServer;
  }
  
  @Override
  public String toString() {
    return new ToStringBuilder(this)
          .append("unlimited", unlimited)
          .append("numberOfSeats", numberOfSeats)
          .append("managedByLicenseServer", managedByLicenseServer)
          .toString();
  }
}
