package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;

/**
 * A license server lease as the license store keeps it between runs. Built by LeaseBuilder.
 */
public class Lease {

  final Long leaseId;
  final String clientRandomness;
  final String serverRandomness;
  final byte[] signature;
  final String licenseCompany;
  final Integer licenseType;
  final String orderId;
  final Calendar validFrom;
  final Calendar validUntil;
  final String serverGuid;
  final String serverVersion;
  final List<String> zeroIds;
  final String seatpoolType;
  final boolean evaluationLicense;
  final Calendar licenseValidFrom;
  final Calendar licenseValidUntil;

  Lease(LeaseBuilder b) {
    leaseId = b.leaseId;
    clientRandomness = b.clientRandomness;
    serverRandomness = b.serverRandomness;
    signature = b.signature;
    licenseCompany = b.licenseCompany;
    licenseType = b.licenseType;
    orderId = b.orderId;
    validFrom = b.validFrom;
    validUntil = b.validUntil;
    serverGuid = b.serverGuid;
    serverVersion = b.serverVersion;
    zeroIds = b.zeroIds;
    seatpoolType = b.seatpoolType;
    evaluationLicense = b.evaluationLicense;
    licenseValidFrom = b.licenseValidFrom;
    licenseValidUntil = b.licenseValidUntil;
  }

  public Long getLeaseId() { return leaseId; }
  public String getClientRandomness() { return clientRandomness; }
  public String getServerRandomness() { return serverRandomness; }
  public byte[] getSignature() { return signature; }
  public String getLicenseCompany() { return licenseCompany; }
  public Integer getLicenseType() { return licenseType; }
  public String getOrderId() { return orderId; }
  public Calendar getValidFrom() { return validFrom; }
  public Calendar getValidUntil() { return validUntil; }
  public String getServerGuid() { return serverGuid; }
  public String getServerVersion() { return serverVersion; }
  public List<String> getZeroIds() { return zeroIds; }
  public String getSeatpoolType() { return seatpoolType; }
  public boolean isEvaluationLicense() { return evaluationLicense; }
  public Calendar getLicenseValidFrom() { return licenseValidFrom; }
  public Calendar getLicenseValidUntil() { return licenseValidUntil; }
}
