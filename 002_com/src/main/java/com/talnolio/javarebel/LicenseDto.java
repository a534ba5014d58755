package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * A lease given by a license server. Built by LicenseDtoBuilder from the server's response; only
 * a lease whose server signature verifies is trusted. An offline lease carries its own validity
 * window and is kept by the ActivationManager; an online one is valid while it is renewed.
 */
public class LicenseDto implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  final Long leaseId;
  final boolean offline;
  final String clientId;
  final String sessionId;
  final String clientRandomness;
  final String serverRandomness;
  final byte[] signature;
  final boolean extendedSignature;
  final String serverGuid;
  final String serverVersion;
  final String ownerName;
  final String productId;
  final List<String> zeroIds;
  final List<String> extraIds;
  final String seatPoolType;
  final boolean evaluationLicense;
  final Calendar validFrom;
  final Calendar validUntil;
  final Calendar licenseValidFrom;
  final Calendar licenseValidUntil;
  final Calendar supportValidFrom;
  final Calendar supportValidUntil;

  LicenseDto(LicenseDtoBuilder b, boolean offline) {
    this.offline = offline;
    leaseId = b.leaseId;
    clientId = b.clientId;
    sessionId = b.sessionId;
    clientRandomness = b.clientRandomness;
    serverRandomness = b.serverRandomness;
    signature = b.signature;
    extendedSignature = b.extendedSignature;
    serverGuid = b.serverGuid;
    serverVersion = b.serverVersion;
    ownerName = b.ownerName;
    productId = b.productId;
    zeroIds = b.zeroIds;
    extraIds = b.extraIds;
    seatPoolType = b.seatPoolType;
    evaluationLicense = b.evaluationLicense;
    validFrom = b.validFrom;
    validUntil = b.validUntil;
    licenseValidFrom = b.licenseValidFrom;
    licenseValidUntil = b.licenseValidUntil;
    supportValidFrom = b.supportValidFrom;
    supportValidUntil = b.supportValidUntil;
  }

  /**
   * The stored offline lease, or null when there is none or its signature does not verify.
   */
  public static LicenseDto loadOfflineLease() {
    LicenseDto lease = ActivationManager.getInstance().getOfflineLease();
    if (lease != null && !lease.verifySignature()) {
      LOG.warnEcho("Signature validation for offline lease information FAILED! Unable use the offline lease.");
      return null;
    }
    return lease;
  }

  public void saveIfOffline() {
    if (offline) {
      ActivationManager.getInstance().saveOfflineLease(this);
    }
  }

  /**
   * The server signs the client id and both randomness values; an extended signature of an
   * offline lease also covers its validity window.
   */
  public boolean verifySignature() {
    String signedData;
    if (!extendedSignature) {
      signedData = clientId + ";" + serverRandomness;
    } else if (offline) {
      signedData = clientId + ";" + validFrom.getTimeInMillis() + ";" + validUntil.getTimeInMillis() + ";"
          + clientRandomness + ";" + serverRandomness;
    } else {
      signedData = clientId + ";" + clientRandomness + ";" + serverRandomness;
    }
    return signature != null && SignatureVerifier.verify(signedData, signature);
  }

  /**
   * An online lease has no window of its own: it is valid while the server renews it.
   */
  public boolean isValidNow() {
    if (!offline) {
      return true;
    }
    long now = System.currentTimeMillis();
    return validFrom != null && validUntil != null
        && now >= validFrom.getTimeInMillis() && now <= validUntil.getTimeInMillis();
  }

  public String getValidUntilText() {
    return validUntil == null ? "-" : String.format("%tF %<tR", validUntil);
  }

  public Long getLeaseId() { return leaseId; }
  public boolean isOffline() { return offline; }
  public String getClientId() { return clientId; }
  public String getSessionId() { return sessionId; }
  public String getClientRandomness() { return clientRandomness; }
  public String getServerGuid() { return serverGuid; }
  public String getServerVersion() { return serverVersion; }
  public String getOwnerName() { return ownerName; }
  public String getProductId() { return productId; }
  public List<String> getZeroIds() { return zeroIds; }
  public List<String> getExtraIds() { return extraIds; }
  public String getSeatPoolType() { return seatPoolType; }
  public boolean isEvaluationLicense() { return evaluationLicense; }
  public Calendar getValidFrom() { return validFrom; }
  public Calendar getValidUntil() { return validUntil; }
  public Calendar getLicenseValidFrom() { return licenseValidFrom; }
  public Calendar getLicenseValidUntil() { return licenseValidUntil; }
  public Calendar getSupportValidFrom() { return supportValidFrom; }
  public Calendar getSupportValidUntil() { return supportValidUntil; }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
        .append("leaseId", leaseId)
        .append("offline", offline)
        .append("validUntil", getValidUntilText())
        .append("serverGuid", serverGuid)
        .append("serverVersion", serverVersion)
        .append("seatPoolType", seatPoolType)
        .append("evaluationLicense", evaluationLicense)
        .toString();
  }
}
