/*
 * Gathers the string keys naming fields in license server responses: status code and messages,
 * lease id, signature and server randomness, two separate validity windows, company and order
 * data, server version, protocol version and GUID, the offline flag, and license, group and
 * seat-pool types.
 */
package com.talnolio.javarebel;

public abstract interface LicenseResponseKeys
{
  public static final String STATUS_CODE = "statusCode";
  public static final String MSG = "msg";
  public static final String STATUS_MESSAGE = "statusMessage";
  public static final String ID = "id";
  public static final String SIGNATURE = "signature";
  public static final String SERVER_RANDOMNESS = "serverRandomness";
  /**
   * This pair and the licenseValid pair below are distinct keys, so the two validity windows are
   * read separately.
   */
  public static final String VALID_FROM = "validFrom";
  public static final String VALID_UNTIL = "validUntil";
  public static final String LICENSE_VALID_FROM = "licenseValidFrom";
  public static final String LICENSE_VALID_UNTIL = "licenseValidUntil";
  public static final String COMPANY = "company";
  public static final String SERVER_VERSION = "serverVersion";
  public static final String SERVER_PROTOCOL_VERSION = "serverProtocolVersion";
  public static final String OFFLINE = "offline";
  public static final String ORDER_ID = "orderId";
  public static final String LICENSE_TYPE = "licenseType";
  public static final String GROUP_TYPE = "groupType";
  public static final String SERVER_GUID = "serverGuid";
  public static final String ZERO_IDS = "zeroIds";
  public static final String SEAT_POOL_TYPE = "seatPoolType";
  public static final String EVALUATION_LICENSE = "evaluationLicense";
}
