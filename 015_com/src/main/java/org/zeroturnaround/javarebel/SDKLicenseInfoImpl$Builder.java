/*
 * Collects license details through chained setters and hands them in one call to the
 * SDKLicenseInfoImpl constructor. Each setter stores its argument and returns the same builder, so
 * calls can come in any order, and a repeated setter overwrites the earlier value. Any field never
 * set reaches the constructor with its default: null for objects, false for booleans, and 0 for
 * ints. The exceptions are licenseType and lsTokenType, which start at 128 and -1. build does not
 * reset the builder, so calling it twice yields two objects made from the same values.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;

public class SDKLicenseInfoImpl$Builder {
  private String uid;
  /**
   * Explicit 0 matches the int default; build passes it unchanged when licenseSource is never
   * called.
   */
  private int licenseSource = 0;
  /**
   * A builder that never calls licenseType passes 128 to the constructor, not 0.
   */
  private int licenseType = 128;
  /**
   * Passed as false when valid is never called; nothing here derives it from the validity dates.
   */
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
  private String errorMessage;
  private String orderId;
  private String guid;
  /**
   * Starts at -1 rather than 0, so an unset token type differs from an explicit 0.
   */
  private int lsTokenType = -1;
  private boolean areSeatsUnlimited;
  /**
   * Nothing here checks this against areSeatsUnlimited; both values pass through exactly as set.
   */
  private int numberOfSeats;
  private String typeAsString;
  private String sourceAsString;
  private boolean isLicenseSourceRemoting;
  private String ide;
  private String activationTimestamp;
  private String myJRebelAuthenticationCode;
  private String licenseServerVersion;
  private String licenseServerGuid;
  /**
   * Holds the reference passed to zeroIds without copying it at this point.
   */
  private List<String> zeroIds;

  public SDKLicenseInfoImpl$Builder uid(String uid) {
    this.uid = uid;
    return this;
  }

  public SDKLicenseInfoImpl$Builder licenseSource(int licenseSource) {
    this.licenseSource = licenseSource;
    return this;
  }

  public SDKLicenseInfoImpl$Builder licenseType(int licenseType) {
    this.licenseType = licenseType;
    return this;
  }

  public SDKLicenseInfoImpl$Builder valid(boolean valid) {
    this.valid = valid;
    return this;
  }

  /**
   * The Calendar is stored as given, and no check is made that validFrom precedes validUntil.
   */
  public SDKLicenseInfoImpl$Builder validFrom(Calendar validFrom) {
    this.validFrom = validFrom;
    return this;
  }

  public SDKLicenseInfoImpl$Builder validUntil(Calendar validUntil) {
    this.validUntil = validUntil;
    return this;
  }

  public SDKLicenseInfoImpl$Builder licenseeName(String licenseeName) {
    this.licenseeName = licenseeName;
    return this;
  }

  public SDKLicenseInfoImpl$Builder firstName(String firstName) {
    this.firstName = firstName;
    return this;
  }

  public SDKLicenseInfoImpl$Builder lastName(String lastName) {
    this.lastName = lastName;
    return this;
  }

  public SDKLicenseInfoImpl$Builder licenseeOrganization(String licenseeOrganization) {
    this.licenseeOrganization = licenseeOrganization;
    return this;
  }

  public SDKLicenseInfoImpl$Builder additionalInfo(String additionalInfo) {
    this.additionalInfo = additionalInfo;
    return this;
  }

  public SDKLicenseInfoImpl$Builder email(String email) {
    this.email = email;
    return this;
  }

  public SDKLicenseInfoImpl$Builder licenseFile(File licenseFile) {
    this.licenseFile = licenseFile;
    return this;
  }

  /**
   * Overload for an already parsed URI; null is accepted and stored as is.
   */
  public SDKLicenseInfoImpl$Builder licenseLocation(URI licenseLocation) {
    this.licenseLocation = licenseLocation;
    return this;
  }

  /**
   * Parses the text with new URI. A malformed string throws URISyntaxException, which is rethrown
   * wrapped in an unchecked RuntimeException so chained calls need no try block. When that happens
   * the earlier licenseLocation stays in place. A null argument makes the URI constructor throw
   * NullPointerException.
   */
  public SDKLicenseInfoImpl$Builder licenseLocation(String licenseLocation) {
    try {
      this.licenseLocation = new URI(licenseLocation);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    return this;
  }

  public SDKLicenseInfoImpl$Builder offlineLease(boolean offlineLease) {
    this.offlineLease = offlineLease;
    return this;
  }

  public SDKLicenseInfoImpl$Builder errorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  public SDKLicenseInfoImpl$Builder orderId(String orderId) {
    this.orderId = orderId;
    return this;
  }

  public SDKLicenseInfoImpl$Builder guid(String guid) {
    this.guid = guid;
    return this;
  }

  public SDKLicenseInfoImpl$Builder lsTokenType(int lsTokenType) {
    this.lsTokenType = lsTokenType;
    return this;
  }

  public SDKLicenseInfoImpl$Builder areSeatsUnlimited(boolean areSeatsUnlimited) {
    this.areSeatsUnlimited = areSeatsUnlimited;
    return this;
  }

  public SDKLicenseInfoImpl$Builder numberOfSeats(int numberOfSeats) {
    this.numberOfSeats = numberOfSeats;
    return this;
  }

  public SDKLicenseInfoImpl$Builder typeAsString(String typeAsString) {
    this.typeAsString = typeAsString;
    return this;
  }

  public SDKLicenseInfoImpl$Builder sourceAsString(String sourceAsString) {
    this.sourceAsString = sourceAsString;
    return this;
  }

  /**
   * The setter name drops the is prefix of the field it sets, so it is the one setter whose name
   * does not match its field.
   */
  public SDKLicenseInfoImpl$Builder licenseSourceRemoting(boolean isLicenseSourceRemoting) {
    this.isLicenseSourceRemoting = isLicenseSourceRemoting;
    return this;
  }

  public SDKLicenseInfoImpl$Builder ide(String ide) {
    this.ide = ide;
    return this;
  }

  public SDKLicenseInfoImpl$Builder activationTimestamp(String activationTimestamp) {
    this.activationTimestamp = activationTimestamp;
    return this;
  }

  public SDKLicenseInfoImpl$Builder myJRebelAuthenticationCode(String myJRebelAuthenticationCode) {
    this.myJRebelAuthenticationCode = myJRebelAuthenticationCode;
    return this;
  }

  public SDKLicenseInfoImpl$Builder licenseServerVersion(String licenseServerVersion) {
    this.licenseServerVersion = licenseServerVersion;
    return this;
  }

  public SDKLicenseInfoImpl$Builder licenseServerGuid(String licenseServerGuid) {
    this.licenseServerGuid = licenseServerGuid;
    return this;
  }

  /**
   * Any list passed here, including null, goes to the constructor as the same reference.
   */
  public SDKLicenseInfoImpl$Builder zeroIds(List<String> zeroIds) {
    this.zeroIds = zeroIds;
    return this;
  }

  /**
   * Arguments follow the constructor's parameter order, not the field order: guid comes right
   * after uid, licenseLocation before licenseFile, and firstName and lastName last. Many
   * neighbouring parameters share a type, so a swapped pair would still compile. Any change to the
   * fields or the constructor must keep this list matched by hand.
   */
  public SDKLicenseInfoImpl build() {
    return new SDKLicenseInfoImpl(
      uid,
      guid,
      licenseSource,
      licenseType,
      valid,
      validFrom,
      validUntil,
      licenseeName,
      licenseeOrganization,
      additionalInfo,
      email,
      licenseLocation,
      licenseFile,
      offlineLease,
      errorMessage,
      orderId,
      lsTokenType,
      areSeatsUnlimited,
      numberOfSeats,
      typeAsString,
      sourceAsString,
      isLicenseSourceRemoting,
      ide,
      activationTimestamp,
      myJRebelAuthenticationCode,
      licenseServerVersion,
      licenseServerGuid,
      zeroIds,
      firstName,
      lastName
    );
  }
}
