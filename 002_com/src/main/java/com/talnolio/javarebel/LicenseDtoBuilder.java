package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;

class LicenseDtoBuilder {

  Long leaseId;
  String clientId;
  String sessionId;
  String clientRandomness;
  String serverRandomness;
  byte[] signature;
  boolean extendedSignature;
  String serverGuid;
  String serverVersion;
  String ownerName;
  String productId;
  List<String> zeroIds;
  List<String> extraIds;
  String seatPoolType;
  boolean evaluationLicense;
  Calendar validFrom;
  Calendar validUntil;
  Calendar licenseValidFrom;
  Calendar licenseValidUntil;
  Calendar supportValidFrom;
  Calendar supportValidUntil;

  LicenseDtoBuilder setLeaseId(Long v) { leaseId = v; return this; }
  LicenseDtoBuilder setClientId(String v) { clientId = v; return this; }
  LicenseDtoBuilder setSessionId(String v) { sessionId = v; return this; }
  LicenseDtoBuilder setClientRandomness(String v) { clientRandomness = v; return this; }
  LicenseDtoBuilder setServerRandomness(String v) { serverRandomness = v; return this; }
  LicenseDtoBuilder setSignature(byte[] v) { signature = v; return this; }
  LicenseDtoBuilder setExtendedSignature(boolean v) { extendedSignature = v; return this; }
  LicenseDtoBuilder setServerGuid(String v) { serverGuid = v; return this; }
  LicenseDtoBuilder setServerVersion(String v) { serverVersion = v; return this; }
  LicenseDtoBuilder setOwnerName(String v) { ownerName = v; return this; }
  LicenseDtoBuilder setProductId(String v) { productId = v; return this; }
  LicenseDtoBuilder setZeroIds(List<String> v) { zeroIds = v; return this; }
  LicenseDtoBuilder setExtraIds(List<String> v) { extraIds = v; return this; }
  LicenseDtoBuilder setSeatPoolType(String v) { seatPoolType = v; return this; }
  LicenseDtoBuilder setEvaluationLicense(boolean v) { evaluationLicense = v; return this; }
  LicenseDtoBuilder setValidFrom(Calendar v) { validFrom = v; return this; }
  LicenseDtoBuilder setValidUntil(Calendar v) { validUntil = v; return this; }
  LicenseDtoBuilder setLicenseValidFrom(Calendar v) { licenseValidFrom = v; return this; }
  LicenseDtoBuilder setLicenseValidUntil(Calendar v) { licenseValidUntil = v; return this; }
  LicenseDtoBuilder setSupportValidFrom(Calendar v) { supportValidFrom = v; return this; }
  LicenseDtoBuilder setSupportValidUntil(Calendar v) { supportValidUntil = v; return this; }

  LicenseDto buildOffline() {
    return new LicenseDto(this, true);
  }

  LicenseDto buildOnline() {
    return new LicenseDto(this, false);
  }
}
