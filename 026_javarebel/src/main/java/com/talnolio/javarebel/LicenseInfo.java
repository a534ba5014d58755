/*
 * Mutable holder for a licence read from LicenseData, filled in by setters, as
 * LicenseFactory.createLicense does before it calls validate(). Validity bounds are kept as
 * Calendar, with Date overloads that convert on the way in. Besides plain accessors, it derives
 * two answers from the stored fields: whether the format version counts as legacy, and whether the
 * licence came from a file without a start date. toString summarises the state together with the
 * validity and error reported by BaseLicenseInfo.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;

public final class LicenseInfo extends BaseLicenseInfo {

  private String uid;
  private String name;
  private String licensee;
  private String product;
  private String organization;
  private String comment;
  private String email;
  private String orderId;
  /**
   * A null bound means it was never set, as for FULL licences built by LicenseFactory.
   */
  private Calendar validFrom;
  private Calendar validUntil;
  private File licenseFile;
  private String licenseFormatVersion;
  private String zeroId;
  private LicenseData sourceInfo;

  private SeatInfo seats;

  public LicenseInfo(Source source) {
    super(source);
  }

  @Override
  public final String getUid() {
    return uid;
  }

  @Override
  public final void setUid(String uid) {
    this.uid = uid;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getLicensee() {
    return licensee;
  }

  public final void setLicensee(String licensee) {
    this.licensee = licensee;
  }

  public final String getProduct() {
    return product;
  }

  public final void setProduct(String product) {
    this.product = product;
  }

  public final String getOrganization() {
    return organization;
  }

  public final void setOrganization(String organization) {
    this.organization = organization;
  }

  public final String getComment() {
    return comment;
  }

  public final void setComment(String comment) {
    this.comment = comment;
  }

  public final String getEmail() {
    return email;
  }

  public final void setEmail(String email) {
    this.email = email;
  }

  @Override
  public final Calendar getValidFrom() {
    return validFrom;
  }

  public final void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  /**
   * Converts with DateUtils.toCalendar and keeps null as null, so either overload can clear the
   * bound.
   */
  public final void setValidFrom(Date validFrom) {
    this.validFrom = validFrom != null ? DateUtils.toCalendar(validFrom) : null;
  }

  @Override
  public final Calendar getValidUntil() {
    return validUntil;
  }

  public final void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public final void setValidUntil(Date validUntil) {
    this.validUntil = validUntil != null ? DateUtils.toCalendar(validUntil) : null;
  }

  public final SeatInfo getSeats() {
    return seats;
  }

  public final void setSeats(SeatInfo seats) {
    this.seats = seats;
  }

  private String getLicenseFormatVersion() {
    return licenseFormatVersion;
  }

  public final void setLicenseFormatVersion(String licenseFormatVersion) {
    this.licenseFormatVersion = licenseFormatVersion;
  }

  /**
   * Order matters: "1.x" is excluded first, because as a string it sorts after "1.6". The last
   * test is lexicographic, so "1.7" and "2.0" give true while "1.10" gives false ('1' sorts before
   * '6'); a null version throws NullPointerException at compareTo.
   */
  public final boolean isLegacyFormat() {
    if ("1.x".equals(licenseFormatVersion)) {
      return false;
    }
    if ("1.6".equals(licenseFormatVersion)) {
      return true;
    }
    if ("1.6".compareTo(licenseFormatVersion) < 0) {
      return true;
    }
    return false;
  }

  /**
   * True only for a LICENSE_FILE source with no start date, which is the case for a FULL licence
   * from createLicense, whose dates are never set.
   */
  public final boolean hasLicenseFileOnly() {
    return getSource() == Source.LICENSE_FILE && validFrom == null;
  }

  public final File getLicenseFile() {
    return licenseFile;
  }

  public final void setLicenseFile(File licenseFile) {
    this.licenseFile = licenseFile;
  }

  @Override
  public final String getOrderId() {
    return orderId;
  }

  public final void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public final String getZeroId() {
    return zeroId;
  }

  public final void setZeroId(String zeroId) {
    this.zeroId = zeroId;
  }

  private LicenseData getSourceInfo() {
    return sourceInfo;
  }

  public final void setSourceInfo(LicenseData sourceInfo) {
    this.sourceInfo = sourceInfo;
  }

  @Override
  public final String toString() {
    // Only some fields are listed: licensee, product, licenseFile and sourceInfo are left out,
    // dates go through DateHelper.format, and a missing error shows as an empty string.
    return new ToStringBuilder(this)
        .append("valid", isValid())
        .append("source", getSource())
        .append("type", getType())
        .append("uid", uid)
        .append("name", name)
        .append("organization", organization)
        .append("comment", comment)
        .append("email", email)
        .append("orderId", orderId)
        .append("validFrom", DateHelper.format(validFrom))
        .append("validUntil", DateHelper.format(validUntil))
        .append("seats", seats)
        .append("licenseFormatVersion", licenseFormatVersion)
        .append("zero-id", zeroId)
        .append("error", getError() != null ? getError().getMessage() : "")
        .toString();
  }

}
