package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * License details such as the holder, validity period and seats.
 */
public class LicenseData2 extends License {
  private String uid;
  private String name;
  private String organization;
  private String comment;
  private String email;
  private String orderId;
  private Calendar validFrom;
  private Calendar validUntil;
  private File licenseFile;

  /**
   * The format version of the license key, e.g. "1.x" or "1.6".
   */
  private String licenseFormatVersion;

  private LicenseData checker;

  /**
   * The number of seats.
   */
  private LicenseSeats seats;

  public LicenseData2(LicenseSource source) {
    super(source);
  }

  public String getIdentifier() {
    return uid;
  }

  public void setIdentifier(String identifier) {
    this.uid = identifier;
  }

  /**
   * Name of the licensed user.
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Organization of the licensed user.
   */
  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public boolean isOpenSource() {
    return isOpenSourceName(getOrganization());
  }

  /**
   * Comment for the license.
   */
  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * Email of the licensed user.
   */
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Calendar getValidUntil() {
    return validFrom;
  }

  public void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  public void setValidFrom(Date date) {
    setValidFrom(date != null ? DateCalendars.toCalendar(date) : null);
  }

  public Calendar getValidFrom() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public void setValidUntil(Date date) {
    setValidUntil(date != null ? DateCalendars.toCalendar(date) : null);
  }

  /**
   * Number of seats the license allows.
   */
  public LicenseSeats getSeats() {
    return seats;
  }

  public void setSeats(LicenseSeats seats) {
    this.seats = seats;
  }

  /**
   * Sets the format version of the license key, e.g. "1.x" or "1.6".
   */
  public void setLicenseFormatVersion(String licenseFormatVersion) {
    this.licenseFormatVersion = licenseFormatVersion;
  }

  /**
   * @return <code>false</code> for the "1.x" format, otherwise <code>true</code> if the format version is "1.6" or later.
   */
  public boolean isModernFormat() {
    if ("1.x".equals(licenseFormatVersion)) {
      return false;
    }
    if ("1.6".equals(licenseFormatVersion)) {
      return true;
    }
    return "1.6".compareTo(licenseFormatVersion) < 0;
  }

  public boolean hasNoValidFrom() {
    return isLicenseFile() && validFrom == null;
  }

  public File getLicenseFile() {
    return licenseFile;
  }

  public void setLicenseFile(File licenseFile) {
    this.licenseFile = licenseFile;
  }

  public String getRenewalId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public void setChecker(LicenseData checker) {
    this.checker = checker;
  }

  public String toString() {
    return new ToStringBuilder(this)
      .append("valid", isValid())
      .append("platform", getPlatform())
      .append("source", getSource())
      .append("type", getType())
      .append("uid", uid)
      .append("name", name)
      .append("organization", organization)
      .append("comment", comment)
      .append("email", email)
      .append("orderId", orderId)
      .append("validFrom", CalendarUtils.formatDateTime(validFrom))
      .append("validUntil", CalendarUtils.formatDateTime(validUntil))
      .append("seats", seats)
      .append("licenseFormatVersion", licenseFormatVersion)
      .append("licensing-notifications", LicenseMessage.formatAll(entries))
      .toString();
  }
}
