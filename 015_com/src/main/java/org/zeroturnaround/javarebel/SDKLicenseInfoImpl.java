/*
 * Holds a snapshot of license details that Builder collects one setter at a time and that build()
 * passes to the constructor, which copies each builder field into a final field. The getters hand
 * back those stored references unchanged, so the Calendar and List objects given to the builder
 * are the very objects callers later read, and changes to them stay visible. The one part that can
 * change after construction is the extra Properties table: it starts empty on every instance, the
 * two setExtra methods fill it, and getExtra reads it.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {

  /**
   * Java serialization compares this number when reading a stored instance back, so changing it
   * makes earlier serialized forms fail to load.
   */
  private static final long serialVersionUID = 202413L;

  private final String uid;
  private final LicenseSource licenseSource;
  private final LicenseType licenseType;
  private final boolean valid;
  private final Calendar validFrom;
  private final Calendar validUntil;
  private final String licenseeName;
  private final String firstName;
  private final String lastName;
  private final String licenseeOrganization;
  private final String additionalInfo;
  private final String email;
  private final File licenseFile;
  private final URI licenseLocation;
  private final boolean offlineLease;
  private final LicensingMessage errorMessage;
  private final String orderId;
  private final String guid;
  /**
   * Not taken from the builder: each instance creates its own empty table, and only the setExtra
   * methods add to it after construction.
   */
  private final Properties extra;
  private final boolean areSeatsUnlimited;
  private final int numberOfSeats;
  private final boolean isLicenseSourceRemoting;
  private final String ide;
  private final String activationTimestamp;
  private final String licenseServerVersion;
  private final String licenseServerGuid;
  private final List<String> zeroIds;
  private final List<String> accountIds;
  private final List<String> tags;
  private final String licenseServerSeatPoolType;
  private final boolean licenseServerIsEvaluationLicense;
  private final Calendar licenseServerLicenseValidFrom;
  private final Calendar licenseServerLicenseValidUntil;
  private final Calendar licenseServerLicenseValidFromShortest;
  private final Calendar licenseServerLicenseValidUntilShortest;

  /**
   * Package-private; in this code only Builder.build() calls it. Builder fields that were never
   * set arrive as null, false or 0, except licenseSource and licenseType, which carry the
   * builder's defaults.
   */
  SDKLicenseInfoImpl(Builder builder) {
    uid = builder.uid;
    guid = builder.guid;
    licenseSource = builder.licenseSource;
    licenseType = builder.licenseType;
    valid = builder.valid;
    validFrom = builder.validFrom;
    validUntil = builder.validUntil;
    licenseeName = builder.licenseeName;
    licenseeOrganization = builder.licenseeOrganization;
    additionalInfo = builder.additionalInfo;
    email = builder.email;
    licenseFile = builder.licenseFile;
    offlineLease = builder.offlineLease;
    licenseLocation = builder.licenseLocation;
    errorMessage = builder.errorMessage;
    orderId = builder.orderId;
    // A new table per instance means two objects built from the same builder never share extras.
    extra = new Properties();
    areSeatsUnlimited = builder.areSeatsUnlimited;
    numberOfSeats = builder.numberOfSeats;
    isLicenseSourceRemoting = builder.isLicenseSourceRemoting;
    ide = builder.ide;
    activationTimestamp = builder.activationTimestamp;
    licenseServerVersion = builder.licenseServerVersion;
    licenseServerGuid = builder.licenseServerGuid;
    zeroIds = builder.zeroIds;
    accountIds = builder.accountIds;
    tags = builder.tags;
    firstName = builder.firstName;
    lastName = builder.lastName;
    licenseServerSeatPoolType = builder.licenseServerSeatPoolType;
    licenseServerIsEvaluationLicense = builder.licenseServerIsEvaluationLicense;
    licenseServerLicenseValidFrom = builder.licenseServerLicenseValidFrom;
    licenseServerLicenseValidUntil = builder.licenseServerLicenseValidUntil;
    licenseServerLicenseValidFromShortest = builder.licenseServerLicenseValidFromShortest;
    licenseServerLicenseValidUntilShortest = builder.licenseServerLicenseValidUntilShortest;
  }

  @Override
  public String getUid() {
    return uid;
  }

  @Override
  public String getGuid() {
    return guid;
  }

  @Override
  public LicenseSource getLicenseSource() {
    return licenseSource;
  }

  @Override
  public LicenseType getLicenseType() {
    return licenseType;
  }

  @Override
  public boolean isValid() {
    return valid;
  }

  @Override
  public Calendar getValidFrom() {
    return validFrom;
  }

  @Override
  public Calendar getValidUntil() {
    return validUntil;
  }

  @Override
  public String getLicenseeName() {
    return licenseeName;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public String getLicenseeOrganization() {
    return licenseeOrganization;
  }

  @Override
  public String getAdditionalInfo() {
    return additionalInfo;
  }

  @Override
  public String getEMail() {
    return email;
  }

  @Override
  public File getLicenseFile() {
    return licenseFile;
  }

  @Override
  public boolean isOfflineLease() {
    return offlineLease;
  }

  @Override
  public URI getLicenseLocation() {
    return licenseLocation;
  }

  @Override
  public LicensingMessage getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String getOrderId() {
    return orderId;
  }

  /**
   * Passing null as the default makes a missing name return null. For example, after setExtra("k",
   * "v"), getExtra("k") gives "v" and getExtra("x") gives null. Properties also returns null when
   * the stored value is not a String.
   */
  @Override
  public String getExtra(String name) {
    return extra.getProperty(name, null);
  }

  /**
   * Merges the given entries into this instance's extras: matching keys are overwritten, other
   * existing keys are kept, and a null argument leaves everything unchanged.
   */
  @Override
  public void setExtra(Properties extra) {
    if (extra != null) {
      // keys() lists only the table's own entries, so any defaults chained inside the argument are
      // not copied.
      for (Enumeration<?> i = extra.keys(); i.hasMoreElements(); ) {
        // The cast requires every key to be a String; any other key type raises ClassCastException
        // partway through, leaving the earlier keys already copied.
        String key = (String) i.nextElement();
        // getProperty returns null for a non-String value, and that null then reaches setProperty,
        // which rejects it.
        setExtra(key, extra.getProperty(key));
      }
    }
  }

  /**
   * Replaces any earlier value for the same name. The backing Hashtable throws
   * NullPointerException when either the name or the value is null.
   */
  @Override
  public void setExtra(String name, String value) {
    extra.setProperty(name, value);
  }

  @Override
  public boolean areSeatsUnlimited() {
    return areSeatsUnlimited;
  }

  @Override
  public int getNumberOfSeats() {
    return numberOfSeats;
  }

  @Override
  public String getIde() {
    return ide;
  }

  @Override
  public String getActivationTimestamp() {
    return activationTimestamp;
  }

  @Override
  public boolean isLicenseSourceRemoting() {
    return isLicenseSourceRemoting;
  }

  @Override
  public String getLicenseServerVersion() {
    return licenseServerVersion;
  }

  @Override
  public String getLicenseServerGuid() {
    return licenseServerGuid;
  }

  /**
   * Returns the list given to the builder as it is, or null if none was set. The same applies to
   * getAccountIds and getTags.
   */
  @Override
  public List<String> getZeroIds() {
    return zeroIds;
  }

  @Override
  public List<String> getAccountIds() {
    return accountIds;
  }

  @Override
  public List<String> getTags() {
    return tags;
  }

  @Override
  public String getLicenseServerSeatPoolType() { return licenseServerSeatPoolType; }


  @Override
  public boolean isLicenseServerIsEvaluationLicense() { return licenseServerIsEvaluationLicense; }

  @Override
  public Calendar getLicenseServerLicenseValidFrom() { return licenseServerLicenseValidFrom; }

  @Override
  public Calendar getLicenseServerLicenseValidUntil() { return licenseServerLicenseValidUntil; }

  @Override
  public Calendar getLicenseServerLicenseValidFromShortest() { return licenseServerLicenseValidFromShortest; }

  @Override
  public Calendar getLicenseServerLicenseValidUntilShortest() { return licenseServerLicenseValidUntilShortest; }

  /**
   * Collects values through chained setters that each return this, then creates the result with
   * build(). Fields are package-private, so the constructor reads them directly. build() can be
   * called many times, and each result shares the builder's Calendar and List references.
   */
  public static class Builder {

    String uid;
    /**
     * Without a call to licenseSource(...), the built object reports NONE instead of null.
     */
    LicenseSource licenseSource = LicenseSource.NONE;
    /**
     * Likewise, an unset license type reads as UNLICENSED.
     */
    LicenseType licenseType = LicenseType.UNLICENSED;
    /**
     * Defaults to false, so a license counts as invalid unless valid(true) is called.
     */
    boolean valid;
    Calendar validFrom;
    Calendar validUntil;
    String licenseeName;
    String firstName;
    String lastName;
    String licenseeOrganization;
    String additionalInfo;
    String email;
    File licenseFile;
    URI licenseLocation;
    boolean offlineLease;
    LicensingMessage errorMessage;
    String orderId;
    String guid;
    boolean areSeatsUnlimited;
    /**
     * Defaults to 0. Nothing here checks it against areSeatsUnlimited, so both are kept exactly as
     * given.
     */
    int numberOfSeats;
    boolean isLicenseSourceRemoting;
    String ide;
    String activationTimestamp;
    String licenseServerVersion;
    String licenseServerGuid;
    List<String> zeroIds;
    List<String> accountIds;
    List<String> tags;
    String licenseServerSeatPoolType;
    boolean licenseServerIsEvaluationLicense;
    Calendar licenseServerLicenseValidFrom;
    Calendar licenseServerLicenseValidUntil;
    Calendar licenseServerLicenseValidFromShortest;
    Calendar licenseServerLicenseValidUntilShortest;

    public Builder uid(String uid) {
      this.uid = uid;
      return this;
    }

    public Builder licenseSource(LicenseSource licenseSource) {
      this.licenseSource = licenseSource;
      return this;
    }

    public Builder licenseType(LicenseType licenseType) {
      this.licenseType = licenseType;
      return this;
    }

    public Builder valid(boolean valid) {
      this.valid = valid;
      return this;
    }

    public Builder validFrom(Calendar validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public Builder validUntil(Calendar validUntil) {
      this.validUntil = validUntil;
      return this;
    }

    public Builder licenseeName(String licenseeName) {
      this.licenseeName = licenseeName;
      return this;
    }

    public Builder firstName(String firstName) {
      this.firstName = firstName;
      return this;
    }

    public Builder lastName(String lastName) {
      this.lastName = lastName;
      return this;
    }

    public Builder licenseeOrganization(String licenseeOrganization) {
      this.licenseeOrganization = licenseeOrganization;
      return this;
    }

    public Builder additionalInfo(String additionalInfo) {
      this.additionalInfo = additionalInfo;
      return this;
    }

    public Builder email(String email) {
      this.email = email;
      return this;
    }

    public Builder licenseFile(File licenseFile) {
      this.licenseFile = licenseFile;
      return this;
    }

    public Builder licenseLocation(URI licenseLocation) {
      this.licenseLocation = licenseLocation;
      return this;
    }

    /**
     * Parses the text with the URI constructor. The field is assigned only when parsing succeeds,
     * so a failure leaves the earlier location in place. For example, "file:/tmp/x.lic" parses,
     * while "a b" fails on the space and is rethrown as an unchecked RuntimeException that wraps
     * the URISyntaxException. A null argument makes the URI constructor throw
     * NullPointerException.
     */
    public Builder licenseLocation(String licenseLocation) {
      try {
        this.licenseLocation = new URI(licenseLocation);
        return this;
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
    }

    public Builder offlineLease(boolean offlineLease) {
      this.offlineLease = offlineLease;
      return this;
    }

    public Builder errorMessage(LicensingMessage errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    public Builder orderId(String orderId) {
      this.orderId = orderId;
      return this;
    }

    public Builder guid(String guid) {
      this.guid = guid;
      return this;
    }

    public Builder areSeatsUnlimited(boolean areSeatsUnlimited) {
      this.areSeatsUnlimited = areSeatsUnlimited;
      return this;
    }

    public Builder numberOfSeats(int numberOfSeats) {
      this.numberOfSeats = numberOfSeats;
      return this;
    }

    /**
     * The setter name drops the "is" prefix, but it fills the field read by
     * isLicenseSourceRemoting().
     */
    public Builder licenseSourceRemoting(boolean isLicenseSourceRemoting) {
      this.isLicenseSourceRemoting = isLicenseSourceRemoting;
      return this;
    }

    public Builder ide(String ide) {
      this.ide = ide;
      return this;
    }

    public Builder activationTimestamp(String activationTimestamp) {
      this.activationTimestamp = activationTimestamp;
      return this;
    }

    public Builder licenseServerVersion(String licenseServerVersion) {
      this.licenseServerVersion = licenseServerVersion;
      return this;
    }

    public Builder licenseServerGuid(String licenseServerGuid) {
      this.licenseServerGuid = licenseServerGuid;
      return this;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list appear in every
     * object built afterwards and in those already built.
     */
    public Builder zeroIds(List<String> zeroIds) {
      this.zeroIds = zeroIds;
      return this;
    }

    public Builder accountIds(List<String> accountIds) {
      this.accountIds = accountIds;
      return this;
    }

    public Builder tags(List<String> tags) {
      this.tags = tags;
      return this;
    }

    public Builder licenseServerSeatPoolType(String licenseServerSeatPoolType) {
      this.licenseServerSeatPoolType = licenseServerSeatPoolType;
      return this;
    }

    public Builder licenseServerIsEvaluationLicense(boolean licenseServerIsEvaluationLicense) {
      this.licenseServerIsEvaluationLicense = licenseServerIsEvaluationLicense;
      return this;
    }

    /**
     * The license-server validity dates are kept apart from validFrom and validUntil. Nothing here
     * relates them to each other or checks their order.
     */
    public Builder licenseServerLicenseValidFrom(Calendar licenseServerLicenseValidFrom) {
      this.licenseServerLicenseValidFrom = licenseServerLicenseValidFrom;
      return this;
    }

    public Builder licenseServerLicenseValidUntil(Calendar licenseServerLicenseValidUntil) {
      this.licenseServerLicenseValidUntil = licenseServerLicenseValidUntil;
      return this;
    }

    public Builder licenseServerLicenseValidFromShortest(Calendar licenseServerLicenseValidFromShortest) {
      this.licenseServerLicenseValidFromShortest = licenseServerLicenseValidFromShortest;
      return this;
    }

    public Builder licenseServerLicenseValidUntilShortest(Calendar licenseServerLicenseValidUntilShortest) {
      this.licenseServerLicenseValidUntilShortest = licenseServerLicenseValidUntilShortest;
      return this;
    }

    /**
     * Every call creates a new instance from the builder's current values, so changing the builder
     * afterwards does not affect objects already built, apart from the shared mutable references.
     */
    public SDKLicenseInfoImpl build() {
      return new SDKLicenseInfoImpl(this);
    }
  }
}
