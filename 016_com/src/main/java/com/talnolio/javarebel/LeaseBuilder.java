/*
 * Collects lease attributes through chained setters and turns them into an OfflineLease, whose
 * constructor reads these package-private fields directly. buildOffline keeps the validity window
 * as the setters left it. buildTemporary replaces it with a short window that starts now. The
 * offline flag passed to the lease decides which data its signature check covers.
 */
package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;

import com.talnolio.licensing.LicenseType;

public class LeaseBuilder {


  String clientId;
  String clientName;
  Long leaseId;
  boolean evaluationLicense;


  String clientRandomness;
  String serverRandomness;
  byte[] signature;
  String licenseKind;
  Integer seatCount;

  String customerName;
  Calendar validFrom;
  Calendar validUntil;

  Calendar gracePeriodStart;
  Calendar gracePeriodEnd;

  String serverGuid;
  String serverVersion;
  List<String> zeroIds;
  String seatPoolType;

  boolean autoRenew;

  /**
   * Defaults to true. The built lease then verifies a signature over clientId and both randomness
   * values, plus the validity times for offline leases; false limits the check to clientId and
   * server randomness.
   */
  boolean timestamped = true;

  /**
   * Marks the lease as offline and keeps validFrom and validUntil as set. Callers must set both,
   * because the lease's validity check and toString call getTimeInMillis and getTime on them.
   */
  public OfflineLease buildOffline() {
    return new OfflineLease(this, true);
  }


  /**
   * Overwrites any validity set earlier. The window starts now and lasts one hour for a managed
   * license, otherwise two minutes; built at 10:00 it ends at 11:00 or 10:02.
   */
  public OfflineLease buildTemporary() {
    validFrom = Calendar.getInstance();
    // A separate Calendar is needed because add mutates in place; adding to validFrom itself would
    // shift the start as well.
    Calendar cal = Calendar.getInstance();
    cal.setTime(this.validFrom.getTime());
    if (isManaged()) {
      cal.add(Calendar.HOUR, 1);
    } else {
      cal.add(Calendar.MINUTE, 2);
    }
    validUntil = cal;
    return new OfflineLease(this, false);
  }
  
  private boolean isManaged() {
    // seatCount is passed as the license type code, so the managed check rests on that value and
    // not on a field of its own.
    return LicenseType.fromCode(seatCount) == LicenseType.LS_MANAGED;
  }
  public LeaseBuilder setTimestamped(boolean timestamped) {
    this.timestamped = timestamped;
    return this;
  }
  public LeaseBuilder setClientId(String clientId) {
    this.clientId = clientId;
    return this;
  }



  public LeaseBuilder setClientName(String clientName) {
    this.clientName = clientName;
    return this;
  }



  public LeaseBuilder setLeaseId(Long leaseId) {
    this.leaseId = leaseId;
    return this;
  }



  public LeaseBuilder setClientRandomness(String clientRandomness) {
    this.clientRandomness = clientRandomness;
    return this;
  }



  public LeaseBuilder setServerRandomness(String serverRandomness) {
    this.serverRandomness = serverRandomness;
    return this;
  }



  public LeaseBuilder setSignature(byte[] signature) {
    this.signature = signature;
    return this;
  }



  public LeaseBuilder setLicenseKind(String licenseKind) {
    this.licenseKind = licenseKind;
    return this;
  }



  public LeaseBuilder setSeatCount(Integer seatCount) {
    this.seatCount = seatCount;
    return this;
  }



  public LeaseBuilder setCustomerName(String customerName) {
    this.customerName = customerName;
    return this;
  }



  public LeaseBuilder setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
    return this;
  }



  public LeaseBuilder setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
    return this;
  }

  public LeaseBuilder setServerGuid(String serverGuid) {
    this.serverGuid = serverGuid;
    return this;
  }

  public LeaseBuilder setServerVersion(String serverVersion) {
    this.serverVersion = serverVersion;
    return this;
  }

  public LeaseBuilder setZeroIds(List<String> zeroIds) {
    this.zeroIds = zeroIds;
    return this;
  }

  public LeaseBuilder setSeatPoolType(String seatPoolType) {
    this.seatPoolType = seatPoolType;
    return this;
  }

  public LeaseBuilder setEvaluationLicense(boolean evaluationLicense) {
    this.evaluationLicense = evaluationLicense;
    return this;
  }

  public LeaseBuilder setAutoRenew(boolean autoRenew) {
    this.autoRenew = autoRenew;
    return this;
  }

  public LeaseBuilder setGracePeriodStart(Calendar gracePeriodStart) {
    this.gracePeriodStart = gracePeriodStart;
    return this;
  }

  public LeaseBuilder setGracePeriodEnd(Calendar gracePeriodEnd) {
    this.gracePeriodEnd = gracePeriodEnd;
    return this;
  }

}
