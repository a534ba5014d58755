/*
 * Holds the details of one license as a value object built through the nested Builder. Callers
 * chain Builder setters, each of which stores its argument and returns the same Builder, then call
 * build, whose private constructor copies every builder field into a final field. The getters only
 * return those stored values, so nothing is computed or checked after construction. The one part
 * that can change later is the extra key/value table, which starts empty on every instance, is
 * filled only through the two setExtra methods and is read through getExtra.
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

  private static final long serialVersionUID = 628L;
  private final String uid;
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
  private final File licenseFile;
  private final URI licenseLocation;
  private final boolean offlineLease;
  private final LicensingMessage errorMessage;
  private final String orderId;
  private final String guid;
  private final int lsTokenType;
  /**
   * Mutable key/value table and the only state that changes after construction; getExtra reads it
   * and the setExtra methods write it.
   */
  private final Properties extra;
  private final boolean areSeatsUnlimited;
  private final int numberOfSeats;
  private final String typeAsString;
  private final String sourceAsString;
  private final boolean isLicenseSourceRemoting;
  private final String ide;
  private final String activationTimestamp;
  private final String myJRebelAuthenticationCode;
  private final String licenseServerVersion;
  private final String licenseServerGuid;
  private final List<String> zeroIds;
  private final String licenseServerSeatPoolType;
  private final boolean licenseServerIsEvaluationLicense;
  private final Calendar licenseServerLicenseValidFrom;
  private final Calendar licenseServerLicenseValidUntil;

  /**
   * Reachable only through Builder.build. Each field takes the builder's current value, so later
   * builder calls do not alter this instance, but objects such as Calendar, File, URI and the
   * zeroIds list are not copied, so this instance and the builder share them. extra is not taken
   * from the builder at all and always starts as a new empty table.
   */
  private SDKLicenseInfoImpl(Builder builder) {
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
    lsTokenType = builder.lsTokenType;
    extra = new Properties();
    areSeatsUnlimited = builder.areSeatsUnlimited;
    numberOfSeats = builder.numberOfSeats;
    typeAsString = builder.typeAsString;
    sourceAsString = builder.sourceAsString;
    isLicenseSourceRemoting = builder.isLicenseSourceRemoting;
    ide = builder.ide;
    activationTimestamp = builder.activationTimestamp;
    myJRebelAuthenticationCode = builder.myJRebelAuthenticationCode;
    licenseServerVersion = builder.licenseServerVersion;
    licenseServerGuid = builder.licenseServerGuid;
    zeroIds = builder.zeroIds;
    firstName = builder.firstName;
    lastName = builder.lastName;
    licenseServerSeatPoolType = builder.licenseServerSeatPoolType;
    licenseServerIsEvaluationLicense = builder.licenseServerIsEvaluationLicense;
    licenseServerLicenseValidFrom = builder.licenseServerLicenseValidFrom;
    licenseServerLicenseValidUntil = builder.licenseServerLicenseValidUntil;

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
  public int getLicenseSource() {
    return licenseSource;
  }

  @Override
  public int getLicenseType() {
    return licenseType;
  }

  @Override
  public boolean isValid() {
    return valid;
  }

  /**
   * Returns the stored Calendar itself, not a copy, so a change a caller makes to it shows up here
   * and in anything else holding the same Calendar.
   */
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

  @Override
  public int getLsTokenType() {
    return lsTokenType;
  }

  /**
   * Yields null when the key was never set, because the table has no defaults and null is passed
   * as the fallback.
   */
  @Override
  public String getExtra(String key) {
    return extra.getProperty(key, null);
  }

  /**
   * Merges the given table into this one key by key, overwriting entries with the same key and
   * leaving other entries in place; a null argument is ignored. Only keys stored directly in the
   * argument are visited, not those in its defaults, and each key is cast to String, so a
   * non-String key throws ClassCastException.
   */
  @Override
  public void setExtra(Properties extra) {
    if (extra != null) {
      for (Enumeration<?> keys = extra.keys(); keys.hasMoreElements();) {
        String key = (String) keys.nextElement();
        setExtra(key, extra.getProperty(key));
      }
    }
  }

  /**
   * Properties rejects a null key or value with NullPointerException, so this cannot be used to
   * remove an entry.
   */
  @Override
  public void setExtra(String key, String value) {
    this.extra.setProperty(key, value);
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
  public String getTypeAsString() {
    return typeAsString;
  }

  @Override
  public String getSourceAsString() {
    return sourceAsString;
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
  public String getMyJRebelAuthenticationCode() {
    return myJRebelAuthenticationCode;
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
   * Returns the list given to the builder as is, or null if zeroIds was never called.
   */
  @Override
  public List<String> getZeroIds() {
    return zeroIds;
  }

  @Override
  public String getLicenseServerSeatPoolType() {
    return licenseServerSeatPoolType;
  }

  @Override
  public boolean isLicenseServerIsEvaluationLicense() {
    return licenseServerIsEvaluationLicense;
  }

  @Override
  public Calendar getLicenseServerLicenseValidFrom() {
    return licenseServerLicenseValidFrom;
  }

  @Override
  public Calendar getLicenseServerLicenseValidUntil() {
    return licenseServerLicenseValidUntil;
  }

  /**
   * Collects values for a new SDKLicenseInfoImpl. Fields left unset keep the defaults below: null
   * for objects, false for booleans, 0 for plain ints, and the explicit starting values of
   * licenseType, lsTokenType, typeAsString and sourceAsString. A builder can be reused, since each
   * build call makes a new instance from whatever is set at that moment.
   */
  public static class Builder {

    private String uid;
    private int licenseSource = 0;
    private int licenseType = 128;
    private boolean valid;
    private Calendar validFrom;
    private Calendar validUntil;
    private String licenseeName;
    private String firstName;
    private String lastName;
    private String licenseeOrganization;
    private String additionalInfo;
    private String email;
    private File licenseFile;
    private URI licenseLocation;
    private boolean offlineLease;
    private LicensingMessage errorMessage;
    private String orderId;
    private String guid;
    private int lsTokenType = -1;
    private boolean areSeatsUnlimited;
    private int numberOfSeats;
    /**
     * Defaults to the enum constant's name, so a builder with no typeAsString call reports
     * UNLICENSED as its type text.
     */
    private String typeAsString = LicenceType.UNLICENSED.name();
    /**
     * The default is the four-letter text "null", not a null reference, so getSourceAsString
     * returns a non-null string unless sourceAsString(null) is called.
     */
    private String sourceAsString = "null";
    private boolean isLicenseSourceRemoting;
    private String ide;
    private String activationTimestamp;
    private String myJRebelAuthenticationCode;
    private String licenseServerVersion;
    private String licenseServerGuid;
    private List<String> zeroIds;
    private String licenseServerSeatPoolType;
    private boolean licenseServerIsEvaluationLicense;
    private Calendar licenseServerLicenseValidFrom;
    private Calendar licenseServerLicenseValidUntil;

    public Builder uid(String uid) {
      this.uid = uid;
      return this;
    }

    public Builder licenseSource(int licenseSource) {
      this.licenseSource = licenseSource;
      return this;
    }

    public Builder licenseType(int licenseType) {
      this.licenseType = licenseType;
      return this;
    }

    public Builder valid(boolean valid) {
      this.valid = valid;
      return this;
    }

    /**
     * Calendars are stored as given, with no check that validFrom comes before validUntil.
     */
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
     * Parses the text with java.net.URI. Text that is not a valid URI, such as one containing a
     * space, raises URISyntaxException, which is rethrown wrapped in an unchecked
     * RuntimeException, and null text makes the URI constructor throw NullPointerException. On
     * either failure the location set earlier is kept, because the assignment comes after the
     * parse.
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

    public Builder lsTokenType(int lsTokenType) {
      this.lsTokenType = lsTokenType;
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

    public Builder typeAsString(String typeAsString) {
      this.typeAsString = typeAsString;
      return this;
    }

    public Builder sourceAsString(String sourceAsString) {
      this.sourceAsString = sourceAsString;
      return this;
    }

    /**
     * The setter name drops the "is" prefix that the field and its getter use.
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
    
    public Builder myJRebelAuthenticationCode(String myJRebelAuthenticationCode) {
      this.myJRebelAuthenticationCode = myJRebelAuthenticationCode;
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
     * Stores the caller's list itself, so later additions to that list are seen through getZeroIds
     * of every instance built from this builder.
     */
    public Builder zeroIds(List<String> zeroIds) {
      this.zeroIds = zeroIds;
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

    public Builder licenseServerLicenseValidFrom(Calendar licenseServerLicenseValidFrom) {
      this.licenseServerLicenseValidFrom = licenseServerLicenseValidFrom;
      return this;
    }

    public Builder licenseServerLicenseValidUntil(Calendar licenseServerLicenseValidUntil) {
      this.licenseServerLicenseValidUntil = licenseServerLicenseValidUntil;
      return this;
    }

    /**
     * Each call returns a new instance; two calls give two objects with equal values that share
     * the same referenced objects, but each has its own empty extra table.
     */
    public SDKLicenseInfoImpl build() {
      return new SDKLicenseInfoImpl(this);
    }
  }
}
