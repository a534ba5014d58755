/*
 * Licence obtained from a license server, with its own dates, order id, name and seat count, plus
 * a limited flag that the factory sets from the lease's offline state.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class LicenseServerInfo extends LicenseInfo {

  private Calendar validFrom;
  private Calendar validUntil;
  private boolean limited;
  private String name;
  private String orderId;
  private int seats = -1;

  public LicenseServerInfo() {
    super(LicenseSource.LICENSE_SERVER);
  }

  @Override
  public Calendar getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  @Override
  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  @Override
  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public boolean isLimited() {
    return limited;
  }

  public void setLimited(boolean limited) {
    this.limited = limited;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param seats number of license seats.
   */
  public void setSeats(int seats) {
    this.seats = seats;
  }

  /**
   * @return number of license seats or value <code>-1</code> if no seat information is available
   */
  public int getSeats() {
    return seats;
  }

  @Override
  public void setValid() {
    super.setValid();
    // Runs after the base flag is set and passes the seat count to AuthTokenStore, or -1 if
    // setSeats was never called, so setSeats must come before setValid for the stored value to be
    // meaningful.
    AuthTokenStore.setLicenseServerLicenseType(getSeats());
  }
}
