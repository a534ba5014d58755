package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;

public class LeaseBuilder {

  Long leaseId;
  String clientRandomness;
  String serverRandomness;
  byte[] signature;
  String licenseCompany;
  Integer licenseType;
  String orderId;
  Calendar validFrom;
  Calendar validUntil;
  String serverGuid;
  String serverVersion;
  List<String> zeroIds;
  String seatpoolType;
  boolean evaluationLicense;
  Calendar licenseValidFrom;
  Calendar licenseValidUntil;

  public LeaseBuilder leaseId(Long v) { leaseId = v; return this; }
  public LeaseBuilder clientRandomness(String v) { clientRandomness = v; return this; }
  public LeaseBuilder serverRandomness(String v) { serverRandomness = v; return this; }
  public LeaseBuilder signature(byte[] v) { signature = v; return this; }
  public LeaseBuilder licenseCompany(String v) { licenseCompany = v; return this; }
  public LeaseBuilder licenseType(Integer v) { licenseType = v; return this; }
  public LeaseBuilder orderId(String v) { orderId = v; return this; }
  public LeaseBuilder validFrom(Calendar v) { validFrom = v; return this; }
  public LeaseBuilder validUntil(Calendar v) { validUntil = v; return this; }
  public LeaseBuilder serverGuid(String v) { serverGuid = v; return this; }
  public LeaseBuilder serverVersion(String v) { serverVersion = v; return this; }
  public LeaseBuilder zeroIds(List<String> v) { zeroIds = v; return this; }
  public LeaseBuilder seatpoolType(String v) { seatpoolType = v; return this; }
  public LeaseBuilder evaluationLicense(boolean v) { evaluationLicense = v; return this; }
  public LeaseBuilder licenseValidFrom(Calendar v) { licenseValidFrom = v; return this; }
  public LeaseBuilder licenseValidUntil(Calendar v) { licenseValidUntil = v; return this; }

  public Lease build() {
    return new Lease(this);
  }
}
