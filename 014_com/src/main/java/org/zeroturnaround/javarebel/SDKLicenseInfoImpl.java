/*
 * Holds license details behind Licensing.SDKLicenseInfo using only final fields. The constructor
 * takes every value once, and each getter returns its field as stored, with no checks, conversions
 * or derived values.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.util.Calendar;

public class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {

  /**
   * A fixed serialization identifier, which takes effect only if the implemented interface is
   * serializable.
   */
  private static final long serialVersionUID = 555L;

  private final String uid;
  /**
   * The source and type codes are stored as plain ints and are not interpreted or range-checked
   * here.
   */
  private final int licenseSource;
  private final int licenseType;
  private final boolean valid;
  /**
   * The Calendar objects are kept and later returned as the same references, so a caller that
   * changes one also changes what this object reports.
   */
  private final Calendar validFrom;
  private final Calendar validUntil;
  private final String licenseeName;
  private final String licenseeOrganization;
  private final String additionalInfo;
  private final String email;
  private final File licenseFile;
  private final URI licenseLocation;
  private final boolean offlineLease;
  private final String errorMessage;

  /**
   * Near the end the parameter order differs from the field order: the URI location comes before
   * the File, so callers must pass them in that order. No argument is validated, so null values
   * are stored and returned as given.
   */
  public SDKLicenseInfoImpl(String uid, int licenseSource, int licenseType, boolean valid, Calendar validFrom, Calendar validUntil, String licenseeName, String licenseeOrganization, String additionalInfo, String email, URI licenseLocation, File licenseFile, boolean offlineLease, String errorMessage) {
    this.uid = uid;
    this.licenseSource = licenseSource;
    this.licenseType = licenseType;
    this.valid = valid;
    this.validFrom = validFrom;
    this.validUntil = validUntil;
    this.licenseeName = licenseeName;
    this.licenseeOrganization = licenseeOrganization;
    this.additionalInfo = additionalInfo;
    this.email = email;
    this.licenseFile = licenseFile;
    this.offlineLease = offlineLease;
    this.licenseLocation = licenseLocation;
    this.errorMessage = errorMessage;
  }

  /** {@inheritDoc} */

  public String getUid() {
    return uid;
  }

  /** {@inheritDoc} */

  public int getLicenseSource() {
    return licenseSource;
  }

  /** {@inheritDoc} */

  public int getLicenseType() {
    return licenseType;
  }

  /** {@inheritDoc} */

  public boolean isValid() {
    return valid;
  }

  /** {@inheritDoc} */

  public Calendar getValidFrom() {
    return validFrom;
  }

  /** {@inheritDoc} */

  public Calendar getValidUntil() {
    return validUntil;
  }

  /** {@inheritDoc} */

  public String getLicenseeName() {
    return licenseeName;
  }

  /** {@inheritDoc} */

  public String getLicenseeOrganization() {
    return licenseeOrganization;
  }

  /** {@inheritDoc} */

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  /** {@inheritDoc} */

  public String getEMail() {
    return email;
  }

  /** {@inheritDoc} */

  public File getLicenseFile() {
    return licenseFile;
  }

  /** {@inheritDoc} */

  public boolean isOfflineLease() {
    return offlineLease;
  }

  /** {@inheritDoc} */

  public URI getLicenseLocation() {
    return licenseLocation;
  }

  /** {@inheritDoc} */

  public String getErrorMessage() {
    return errorMessage;
  }
}
