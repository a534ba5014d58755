/*
 * Holds one set of license details, filled once through the long constructor, usually from
 * SDKLicenseInfoImpl$Builder. Getters return fields exactly as stored. The one part that changes
 * after construction is the extra Properties map, which setExtra fills with string pairs and
 * getExtra reads back.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Holds license information for the licensing support classes.
 */
public class SDKLicenseInfoImpl implements Licensing$SDKLicenseInfo {
  private static final long serialVersionUID = 628L;
  private final String uid;
  private final String guid;
  private final int licenseSource;
  private final int licenseType;
  private final boolean valid;
  private final Calendar validFrom;
  private final Calendar validUntil;
  private final String licenseeName;
  private final String firstName;
  private final String lastName;
  private final String licenseeOrganization;
  private final String additionalInfo;
  private final String email;
  private final URI licenseLocation;
  private final String errorMessage;
  private final boolean offlineLease;
  private final File licenseFile;
  private final String orderId;
  private final int lsTokenType;
  /**
   * Created empty in the constructor and never replaced, so it is never null; the only state the
   * setExtra methods modify.
   */
  private final Properties extra;
  private final boolean areSeatsUnlimited;
  private final int numberOfSeats;
  private final String typeAsString;
  private final String sourceAsString;
  private final boolean isLicenseSourceRemoting;
  private final String ide;
  private final String activationTimestamp;
  /**
   * Not final, yet in this class assigned only in the constructor, like the three fields after it.
   */
  private String authenticationCode;
  private String licenseServerVersion;
  private String licenseServerGuid;
  private List zeroIds;

  /**
   * Stores each argument directly with no checks, so nulls are kept as given. Calendar, File, URI
   * and List arguments are not copied, so later changes through those objects show in the getters.
   * The parameter order differs from the field order, with firstName and lastName last.
   */
  public SDKLicenseInfoImpl(String uid, String guid, int licenseSource, int licenseType,
    boolean valid, Calendar validFrom, Calendar validUntil,
    String licenseeName, String licenseeOrganization, String additionalInfo, String email,
    URI licenseLocation, File licenseFile, boolean offlineLease, String errorMessage, String orderId,
    int lsTokenType, boolean areSeatsUnlimited, int numberOfSeats, String typeAsString, String sourceAsString,
    boolean isLicenseSourceRemoting, String ide, String activationTimestamp, String authenticationCode, String licenseServerVersion,
    String licenseServerGuid, List zeroIds, String firstName, String lastName) {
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
    this.lsTokenType = lsTokenType;
    this.extra = new Properties();
    this.areSeatsUnlimited = areSeatsUnlimited;
    this.numberOfSeats = numberOfSeats;
    this.typeAsString = typeAsString;
    this.sourceAsString = sourceAsString;
    this.isLicenseSourceRemoting = isLicenseSourceRemoting;
    this.ide = ide;
    this.activationTimestamp = activationTimestamp;
    this.authenticationCode = authenticationCode;
    this.licenseServerVersion = licenseServerVersion;
    this.licenseServerGuid = licenseServerGuid;
    this.zeroIds = zeroIds;
    this.firstName = firstName;
    this.lastName = lastName;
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

  /**
   * Returns the stored Calendar itself; a caller that changes it changes this object's value.
   */
  public Calendar getValidFrom() {
    return validFrom;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public String getLicenseeName() {
    return licenseeName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getLicenseeOrganization() {
    return licenseeOrganization;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  /**
   * Note the capital M in getEMail.
   */
  public String getEMail() {
    return email;
  }

  public File getLicenseFile() {
    return this.licenseFile;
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

  public int getLsTokenType() {
    return this.lsTokenType;
  }

  /**
   * Returns null when the key was never set; the explicit null default matches getProperty(key).
   */
  public String getExtra(String key) {
    return extra.getProperty(key, null);
  }

  /**
   * Copies every key held directly in the given Properties and ignores a null argument. Existing
   * entries with the same key are overwritten; others stay. A key that isn't a String fails the
   * cast with ClassCastException.
   */
  public void setExtra(Properties properties) {
    if (properties != null) {
      for (Enumeration iter = properties.keys(); iter.hasMoreElements(); ) {
        String key = (String)iter.nextElement();
        setExtra(key, properties.getProperty(key));
      }
    }
  }

  /**
   * Properties is a Hashtable, so a null key or value throws NullPointerException.
   */
  public void setExtra(String key, String value) {
    extra.setProperty(key, value);
  }

  @Override
  public boolean areSeatsUnlimited() {
    return this.areSeatsUnlimited;
  }

  @Override
  public int getNumberOfSeats() {
    return this.numberOfSeats;
  }

  @Override
  public String getTypeAsString() {
    return this.typeAsString;
  }

  @Override
  public String getSourceAsString() {
    return this.sourceAsString;
  }

  @Override
  public String getIde() {
    return ide;
  }

  @Override
  public String getActivationTimestamp() {
    return activationTimestamp;
  }

  /**
   * Reads the authenticationCode field that the builder fills from myJRebelAuthenticationCode.
   */
  @Override
  public String getMyJRebelAuthenticationCode() {
    return authenticationCode;
  }

  public boolean isLicenseSourceRemoting() {
    return this.isLicenseSourceRemoting;
  }

  public String getLicenseServerVersion() {
    return licenseServerVersion;
  }

  public String getLicenseServerGuid() {
    return licenseServerGuid;
  }

  /**
   * Returns the stored List itself, not a copy.
   */
  public List getZeroIds() {
    return zeroIds;
  }
}
