/*
 * Base for every licence variant, holding the state shared by all sources: licence type, uid,
 * source, a valid flag and the last error. Subclasses provide the dates and the order id, and
 * isExpired compares their validUntil against the current time.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;

public abstract class LicenseInfo {

  /**
   * A new instance is UNLICENSED and not valid until setType and setValid are called.
   */
  private LicenceType licenceType = LicenceType.UNLICENSED;
  private String uid;
  private final LicenseSource source;
  private boolean valid = false;
  private LicenseException error;

  public LicenseInfo(LicenseSource source) {
    this.source = source;
  }

  public static LicenseInfo createEmpty() {
    // The null source makes getSourceName return the text "null".
    return new EmptyLicenseInfo(null);
  }
  
  // Recording an error also clears the valid flag.
  public void setError(LicenseException error) {
    this.error = error;
    this.valid = false;
  }

  /**
   * This does not clear a recorded error, so hasError can be true on a valid licence.
   */
  public void setValid() {
    this.valid = true;
  }
  
  public boolean isValid() {
    return valid;
  }
  
  public boolean isExpired() {
    // A null validUntil means there is no end date, so such a licence is never reported as
    // expired.
    return getValidUntil() != null && getValidUntil().before(Calendar.getInstance());
  }
  
  public boolean hasError() {
    return error != null;
  }

  public LicenseException getError() {
    return error;
  }
  
  public abstract String getOrderId();

  public LicenseSource getSource() {
    return source;
  }
  
  public String getSourceName() {
    return source != null ? source.name() : "null";
  }
  
  public LicenceType getType() {
    return licenceType;
  }

  public void setType(LicenceType licenceType) {
    this.licenceType = licenceType;
  }
  
  public String getTypeName() {
    return licenceType.name();
  }
  
  public abstract Calendar getValidUntil();
  
  public abstract Calendar getValidFrom();

  @Override
  public String toString() {
    return new ToStringHelper(this)
        .add("valid", valid)
        .add("source", source)
        .add("type", licenceType)
        .toString();
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }
  
}
