package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Holds one lease from the license server: an offline lease that can be stored, or a temporary
 * one. The fields keep the builder's references as they are. A Calendar, list or signature array
 * changed after construction also changes this lease.
 */
public final class OfflineLease {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS"); //$NON-NLS-1$
  private final String clientId;
  private final String clientName;
  private final Long leaseId;
  private final Integer seatCount;
  private final boolean offline;
  private final Calendar validFrom;
  private final Calendar validUntil;
  private final String clientRandomness;
  private final String serverRandomness;
  private final byte[] signature;
  private final String licenseKind;
  private final String customerName;
  private final String serverGuid;
  private final String serverVersion;
  private final List<String> zeroIds;
  private final String seatPoolType;
  private final boolean evaluationLicense;
  private final Calendar gracePeriodStart;
  private final Calendar gracePeriodEnd;

  private final boolean autoRenew;

  private final boolean timestamped;

  /**
   * Only LeaseBuilder creates instances. buildOffline keeps the dates that were set;
   * buildTemporary replaces them with a window starting now.
   */
  OfflineLease(final LeaseBuilder builder, boolean offline) {
    this.offline = offline;
    clientId = builder.clientId;
    clientName = builder.clientName;
    leaseId = builder.leaseId;
    licenseKind = builder.licenseKind;
    clientRandomness = builder.clientRandomness;
    serverRandomness = builder.serverRandomness;
    signature = builder.signature;
    seatCount = builder.seatCount;
    customerName = builder.customerName;
    serverGuid = builder.serverGuid;
    serverVersion = builder.serverVersion;
    zeroIds = builder.zeroIds;
    seatPoolType = builder.seatPoolType;
    evaluationLicense = builder.evaluationLicense;
    autoRenew = builder.autoRenew;
    gracePeriodStart = builder.gracePeriodStart;
    gracePeriodEnd = builder.gracePeriodEnd;
    validFrom = builder.validFrom;
    validUntil = builder.validUntil;
    timestamped = builder.timestamped;
  }



  /**
   * @return the validFrom
   */
  public final Calendar getValidFrom() {
    return validFrom;
  }

  /**
   * @return the validUntil
   */
  public final Calendar getValidUntil() {
    return validUntil;
  }

  /**
   * Returns the license kind.
   * @return the license kind
   */
  public final String getLicenseKind() {
    return licenseKind;
  }

  /**
   * Formats the validity end date in a user friendly way
   *
   * @return text
   */
  public final String formatValidUntil() {
    return DateFormats.format(validUntil);
  }

  /**
   * Returns the leaseId.
   * @return the leaseId
   */
  public final Long getLeaseId() {
    return leaseId;
  }

  /**
   * Returns the clientId.
   * @return the clientId
   */
  public final String getClientId() {
    return clientId;
  }

  /**
   * Returns the clientName.
   * @return the clientName
   */
  public final String getClientName() {
    return clientName;
  }

  /**
   * Returns the clientRandomness.
   * @return the clientRandomness
   */
  public final String getClientRandomness() {
    return clientRandomness;
  }

  /**
   * Returns the serverRandomness.
   * @return the serverRandomness
   */
  public final String getServerRandomness() {
    return serverRandomness;
  }

  /**
   * Returns the signature.
   * @return the signature
   */
  public final byte[] getSignature() {
    return signature;
  }

  /**
   * @return true if this is an offline lease, false if it's a temporary lease
   */
  public final boolean getOffline() {
    return offline;
  }

  /**
   * @return the customerName
   */
  public final String getCustomerName() {
    return customerName;
  }

  /**
   * @return the seat count
   */
  public final Integer getSeatCount() {
    return seatCount;
  }

  /**
   * @return the server GUID
   */
  public final String getServerGuid() {
    return serverGuid;
  }

  public final String getServerVersion() {
    return serverVersion;
  }

  /**
   * @return the zeroIds
   */
  public final List<String> getZeroIds() {
    return zeroIds;
  }

  /**
   * @return the seatPoolType
   */
  public final String getSeatPoolType() {
    return seatPoolType;
  }


  public final boolean getEvaluationLicense() {
    return evaluationLicense;
  }

  public final boolean getAutoRenew() {
    return autoRenew;
  }

  @Override
  public final String toString() {
    // Calls getTime() on both dates, so validFrom and validUntil must be non-null. The signature,
    // client id and customer name are not included.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
          .append("leaseId", leaseId)
          .append("offline", offline)
          .append("clientRandomness", clientRandomness)
          .append("serverRandomness", serverRandomness)
          .append("validFrom", validFrom.getTime())
          .append("validUntil", validUntil.getTime())
          .append("serverGuid", serverGuid)
          .append("serverVersion", serverVersion)
          .append("zeroIds", zeroIds)
          .append("seatPoolType", seatPoolType)
          .append("evaluationLicense", evaluationLicense)
          .toString();
  }

  /**
   * @return true if signature is valid
   */
  public final boolean verifySignature() {
    // The signed payload depends on the flags, and the field order must match what was signed.
    // Untimestamped leases cover only clientId and serverRandomness. Offline leases also cover the
    // validity window in milliseconds, so changing either date makes verification fail. Temporary
    // leases cover no dates.
    String signedData;
    if (!timestamped) {
      signedData = SignedData.build( //
          clientId, //
          serverRandomness //
      );
    } else if (offline) {
        signedData = SignedData.build( //
            clientId, //
            validFrom.getTimeInMillis(), //
            validUntil.getTimeInMillis(), //
            clientRandomness, //
            serverRandomness //
        );
    } else {
      signedData = SignedData.build( //
            clientId, //
            clientRandomness, //
            serverRandomness //
        );
    }
    // getBytes() uses the JVM's default charset, so non-ASCII values are encoded differently
    // depending on the platform.
    return SignatureVerifier.verify(signedData.getBytes(), signature);
  }

  /**
   * @return true if the lease is currently valid, false otherwise
   */
  public final boolean isCurrentlyValid() {
    long currentTime = System.currentTimeMillis();
    long validFromTime = validFrom.getTimeInMillis();
    long validUntilTime = validUntil.getTimeInMillis();

    // Both bounds are inclusive: a time equal to validFrom or validUntil is still valid. A lease
    // ending more than six months from now is also rejected, and that case is reported to
    // AuthTokenStore instead of being logged.
    if (currentTime < validFromTime || currentTime > validUntilTime || hasMoreThanSixMonthsLeft()) {

      if (currentTime < validFromTime) {
        LOG.info("(license not valid because current time is *before* validity window)");
      } else if (currentTime > validUntilTime) {
        LOG.info("(license not valid because current time is *after* validity window)");
      } else if (hasMoreThanSixMonthsLeft()) {
        AuthTokenStore.reportLeaseTooLong();
      }
      return false;
    }
    return true;
  }

  /**
   * Adds six calendar months to now, in the default time zone. From 31 August this gives 28 or 29
   * February, because Calendar clamps the day. The check is strict, so a validUntil exactly six
   * months ahead is still accepted.
   */
  private boolean hasMoreThanSixMonthsLeft() {
    Calendar sixMonths = Calendar.getInstance();
    sixMonths.add(Calendar.MONTH, 6);
    return sixMonths.before(validUntil);
  }

  /**
   * Stores the lease.<br>
   * Note: calling this for non-offline (that is a temporary) lease, will
   * result in the lease not being persisted.
   *
   * @see #getOffline()
   */
  public final void saveOfflineLease() {
    // Only offline leases are persisted; a temporary lease is logged and skipped.
    if (!offline) {
      LOG.info("Not saving LSLicenseDto that is not an offline lease!");
    } else {
      AuthTokenStore.saveOfflineLease(this);
    }
  }

  /**
   * Loads the stored offline lease and verifies its signature.
   * @return A valid lease information or null
   */
  public static OfflineLease loadValidOfflineLease() {
    // Returns null both when nothing is stored and when the signature fails, so callers cannot
    // tell the two apart. The validity window is not checked here.
    OfflineLease lease = AuthTokenStore.loadOfflineLease();
    if (lease == null) {
      return null;
    } else if (!lease.verifySignature()) {
      LOG.warnEcho("Signature validation for offline lease information FAILED! Unable use the offline lease.");
      return null;
    } else {
      return lease;
    }
  }

  /**
   * @return the grace period start date or null
   */
  public final Calendar getGracePeriodStart() {
    return gracePeriodStart;
  }

  /**
   * @return the grace period end date or null
   */
  public final Calendar getGracePeriodEnd() {
    return gracePeriodEnd;
  }

  /**
   * Only works for offline leases, returns -1 for temporary leases.
   *
   * @return the length of the lease in days.
   */
  public final int getValidityDays() {
    if (offline) {
      Calendar validFrom = this.validFrom;
      Calendar validUntil = this.validUntil;
      // Integer division truncates, e.g. 36 hours gives 1 day and 23 hours gives 0.
      return (int) ((validUntil.getTimeInMillis() - validFrom.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
    }
    return -1;
  }

}
