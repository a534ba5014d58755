/*
 * Holds one set of license details: the constructor stores all sixteen values into final fields
 * and each getter returns its field as stored. It is Serializable through
 * Licensing$SDKLicenseInfo, so instances can be written out and read back while the class layout
 * and serialVersionUID match.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.util.Calendar;

/**
 * Implementation for {@link Licensing$SDKLicenseInfo}
 */
public class SDKLicenseInfoImpl implements Licensing$SDKLicenseInfo {

  /**
   * Deserialization compares this value with the one in the stream, so changing fields without
   * updating it can leave old streams unreadable or misread.
   */
  private static final long serialVersionUID = 563L;

  private final String uid;
  /**
   * One of the LICENSE_SOURCE_ constants, for example 4 for a license found in a file.
   */
  private final int licenseSource;
  /**
   * One of the LICENSE_TYPE_ values, which share the base 2 << 6 = 128 plus a low code;
   * LICENSE_TYPE_FULL is 128 | 7 = 135.
   */
  private final int licenseType;
  private final boolean valid;
  /**
   * Kept by reference, so changing the passed Calendar afterwards also changes what the getter
   * reports; may be null when the license has no start date.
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
  private final String orderId;
  private final String guid;

  /**
   * Parameter order differs from field order: guid comes second and licenseLocation precedes
   * licenseFile, so positional callers must follow this signature exactly. No argument is checked,
   * and nulls are stored as given.
   */
  public SDKLicenseInfoImpl(String uid, String guid, int licenseSource, int licenseType, boolean valid,
                            Calendar validFrom, Calendar validUntil, String licenseeName,
                            String licenseeOrganization, String additionalInfo, String email, URI licenseLocation,
                            File licenseFile, boolean offlineLease, String errorMessage,
                            String orderId) {

    this.uid = uid;
    this.guid = guid;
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
    this.orderId = orderId;
  }

  public String getUid() {
    return uid;
  }

  public String getGuid() {
    return guid;
  }

  public int getLicenseSource() {
    return licenseSource;
  }

  public int getLicenseType() {
    return licenseType;
  }

  public boolean isValid() {
    return valid;
  }

  public Calendar getValidFrom() {
    return validFrom;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public String getLicenseeName() {
    return licenseeName;
  }

  public String getLicenseeOrganization() {
    return licenseeOrganization;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public String getEMail() {
    return email;
  }

  public File getLicenseFile() {
    return licenseFile;
  }

  public boolean isOfflineLease() {
    return offlineLease;
  }

  public URI getLicenseLocation() {
    return licenseLocation;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getOrderId() {
    return orderId;
  }
}
