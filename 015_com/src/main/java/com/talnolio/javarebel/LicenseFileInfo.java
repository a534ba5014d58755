/*
 * Mutable holder for a licence read from a license file, filled field by field by
 * LicenseInfoFactory.createFromLicenseData and then read for display and checks. It keeps its own
 * copies of the user and order fields next to the LicenseData2 they came from, and stores dates as
 * Calendar. On top of the base validity and error state it adds the license format version check
 * and the perpetual check.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class LicenseFileInfo extends LicenseInfo {
  
  /**
   * Separate from the uid field in LicenseInfo; because getUid and setUid are overridden here, the
   * inherited uid field is not touched through them.
   */
  private String uid2;
  private String name;
  private String firstName;
  private String lastName;
  private String organization;
  private String comment;
  private String email;
  private String orderId;
  private String version;
  private String zeroId;
  
  private Calendar validFrom;
  private Calendar validUntil;
  
  private File file;
  private LicenseData2 licenseData;
  
  private LicenseSeats seats;

  public LicenseFileInfo(LicenseSource source) {
    super(source);
  }
  
  @Override
  public String getUid() {
    return uid2;
  }

  @Override
  public void setUid(String uid) {
    this.uid2 = uid;
  }
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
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
  
  /**
   * The Date overloads convert through DateUtils.toCalendar and pass null through, so a missing
   * date clears the field instead of being converted.
   */
  public void setValidFrom(Date d) {
    setValidFrom(d != null ? DateUtils.toCalendar(d) : null);
  }
  
  @Override
  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }
  
  public void setValidUntil(Date d) {
    setValidUntil(d != null ? DateUtils.toCalendar(d) : null);
  }
  
  public LicenseSeats getSeats() {
    return seats;
  }

  public void setSeats(LicenseSeats seats) {
    this.seats = seats;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
  
  /**
   * Assumes version is non-null, which the factory guarantees by substituting "1.x". The explicit
   * "1.x" check is needed because, as a string, "1.x" sorts after "1.6"; other values compare as
   * strings, so "1.7" counts as later and "1.5" does not.
   */
  public boolean isVersion16OrLater() {
    if (LicenseData2.defaultVersion.equals(this.version))
      return false;
    if ("1.6".equals(this.version))
      return true;
    return "1.6".compareTo(this.version) < 0; 
  }
  
  /**
   * @return true for a LICENSE_FILE licence without a validFrom date
   */
  public boolean isPerpetual() {
    // The factory gives a FULL licence no dates at all, so a FULL licence read from a file counts
    // as perpetual.
    return (getSource() == LicenseSource.LICENSE_FILE) && (validFrom == null);
  }
  
  public File getFile() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  @Override
  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }
  
  public String getZeroId() {
    return zeroId;
  }

  public void setZeroId(String zeroId) {
    this.zeroId = zeroId;
  }
  
  public LicenseData2 getLicenseData() {
    return licenseData;
  }
  
  public void setLicenseData(LicenseData2 licenseData) {
    this.licenseData = licenseData;
  }
  
  @Override
  public String toString() {
    // A missing error is written as an empty string rather than dereferenced, and the dates go
    // through CalendarUtils formatting.
    return new ToStringHelper(this)
        .add("valid", isValid())
        .add("source", getSource())
        .add("type", getType())
        .add("uid", uid2)
        .add("name", name)
        .add("organization", organization)
        .add("comment", comment)
        .add("email", email)
        .add("orderId", orderId)
        .add("validFrom", CalendarUtils.formatDateTime(validFrom))
        .add("validUntil", CalendarUtils.formatDateTime(validUntil))
        .add("seats", seats)
        .add("licenseFormatVersion", version)
        .add("zero-id", zeroId)
        .add("error", getError() != null ? getError().getMessage() : "")
        .toString();
  }

}
