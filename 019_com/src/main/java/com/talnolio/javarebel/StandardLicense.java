/*
 * Holds a license read from license data: holder details, order id, validity window, seats, format
 * version, and the file and data it came from. LicenseFactory fills it through setters, and
 * LicenseServer1License extends it. Validity rests on the organization, and the uid is stored in
 * this class's own field. isNewFormat and isPerpetual derive flags from the stored fields.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class StandardLicense extends License {

  //
  // private fields
  //
  
  private String uid;

  private String name;

  private String organization;

  private String comment;

  private String email;

  private String orderId;

  private Calendar validFrom;

  private Calendar validUntil;

  private File licenseFile;

  private String formatVersion;

  private LicenseData source;

  private LicenseSeats seats;

  //
  // Constructor
  //
  
  public StandardLicense(LicensePlatform platform) {
    super(platform);
  }

  //
  // getters and setters
  //
  
  @Override
  public String getUid() {
    return uid;
  }

  @Override
  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  @Override
  public boolean isValid() {
    // Unlike LicenseServer2License, which checks its host, this checks the organization.
    return isValidValue(getOrganization());
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  @Override
  public Calendar getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  public void setValidFrom(Date validFrom) {
    // A null Date stays null; any other Date is converted to a Calendar.
    setValidFrom(validFrom != null ? CalendarUtil.toCalendar(validFrom) : null);
  }

  @Override
  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public void setValidUntil(Date validUntil) {
    setValidUntil(validFrom != null ? CalendarUtil.toCalendar(validUntil) : null);
  }

  public LicenseSeats getSeats() {
    return seats;
  }

  public void setSeats(LicenseSeats seats) {
    this.seats = seats;
  }

  public String getFormatVersion() {
    return formatVersion;
  }

  public void setFormatVersion(String formatVersion) {
    this.formatVersion = formatVersion;
  }

  public boolean isNewFormat() {
    // Two fixed cases come first, then the version strings are compared as text. "1.7" counts as
    // new because it sorts after "1.6", but "1.10" does not, because '1' sorts before '6'. A null
    // version throws NullPointerException; LicenseFactory defaults a missing version to "1.x".
    if ("1.x".equals(formatVersion)) {
      return false;
    }
    if ("1.6".equals(formatVersion)) {
      return true;
    }
    return "1.6".compareTo(formatVersion) < 0;
  }

  public boolean isPerpetual() {
    // Perpetual means floating, as reported by the inherited isFloating(), with no start date.
    // LicenseFactory leaves validFrom null for FULL licenses.
    return isFloating() && validFrom == null;
  }

  public File getLicenseFile() {
    return licenseFile;
  }

  public void setLicenseFile(File licenseFile) {
    this.licenseFile = licenseFile;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }
  
  public LicenseData getSource() {
    return source;
  }

  public void setSource(LicenseData source) {
    this.source = source;
  }

  //
  // from java.lang.Object
  //
  
  @Override
  public String toString() {
    // The output includes the results of the inherited isValidNow() and getSourceName(), printed
    // alongside the stored fields.
    return new ToStringBuilder(this)
          .append("valid", isValidNow())
          .append("platform", getPlatform())
          .append("source", getSourceName())
          .append("type", getLicenseType())
          .append("uid", uid)
          .append("name", name)
          .append("organization", organization)
          .append("comment", comment)
          .append("email", email)
          .append("orderId", orderId)
          .append("validFrom", DateFormatter.format(validFrom))
          .append("validUntil", DateFormatter.format(validUntil))
          .append("seats", seats)
          .append("licenseFormatVersion", formatVersion)
          .append("licensing-notifications", LicensingNotifications.describe(notifications))
          .toString();
  }
}
