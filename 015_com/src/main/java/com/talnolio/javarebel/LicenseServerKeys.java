/*
 * String constants that name JSON fields in license server requests and replies. acquireLease uses
 * offlineKey as a request parameter name.
 */
package com.talnolio.javarebel;

/**
 * Common keys that will be used in JSON objects to and from license server
 */
public interface LicenseServerKeys {
    String statusCodeKey = "statusCode";
    /**
     * The wire name is "msg", not "message", so the wire string must match this value exactly.
     */
    String messageKey = "msg";
    String statusMessageKey = "statusMessage";
    String idKey = "id";
    String signatureKey = "signature";
    String serverRandomnessKey = "serverRandomness";
    String validFromKey = "validFrom";
    String validUntilKey = "validUntil";
    String licenseValidFromKey = "licenseValidFrom";
    String licenseValidUntilKey = "licenseValidUntil";
    String companyKey = "company";
    String serverVersionKey = "serverVersion";
    String serverProtocolVersionKey = "serverProtocolVersion";
    String offlineKey = "offline";
    String orderIdKey = "orderId";
    String serverGuidKey = "serverGuid";
    String zeroIdsKey = "zeroIds";
    String accountIdsKey = "accountIds";
    String seatPoolTypeKey = "seatPoolType";
    String evaluationLicenseKey = "evaluationLicense";
}
