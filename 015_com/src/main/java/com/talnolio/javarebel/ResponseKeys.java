/*
 * Names the string keys read from a server response; StatusResponse uses them to pull its fields
 * out of the parsed JSON object, so a changed value makes the matching field come back null.
 */
package com.talnolio.javarebel;

public interface ResponseKeys {
  public static final String statusCodeKey = "statusCode";
  /**
   * The key text is the short "msg", separate from statusMessageKey's "statusMessage".
   */
  public static final String messageKey = "msg";
  public static final String statusMessageKey = "statusMessage";
  public static final String idKey = "id";
  /**
   * Same text as RequestKeys.signatureRequestKey, so requests and responses use one key name for
   * the signature.
   */
  public static final String signatureKey = "signature";
  public static final String serverRandomnessKey = "serverRandomness";
  public static final String validFromKey = "validFrom";
  public static final String validUntilKey = "validUntil";
  public static final String companyKey = "company";
  public static final String serverVersionKey = "serverVersion";
  public static final String serverProtocolVersionKey = "serverProtocolVersion";
  public static final String fallbackUrlKey = "fallbackUrl";
  public static final String orderIdKey = "orderId";
  public static final String licenseTypeKey = "licenseType";
  public static final String serverGuidKey = "serverGuid";
  public static final String zeroIdsKey = "zeroIds";
}
