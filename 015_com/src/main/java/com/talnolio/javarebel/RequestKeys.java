/*
 * Holds the string keys that name the fields of a request; each constant's value is the literal
 * key text, so changing a value changes the key everywhere the constant is used.
 */
package com.talnolio.javarebel;

interface RequestKeys {
  public static final String usernameKey = "username";
  public static final String guidKey = "guid";
  public static final String oldGuidKey = "oldGuid";
  public static final String clientTimeKey = "clientTime";
  public static final String tokenKey = "token";
  public static final String durationKey = "duration";
  public static final String redeploysKey = "redeploys";
  public static final String randomnessKey = "randomness";
  public static final String offlineKey = "offline";
  public static final String offlineDaysKey = "offlineDays";
  public static final String rebelVersionKey = "rebelVersion";
  public static final String clientProtocolVersionKey = "clientProtocolVersion";
  /**
   * Unlike the other constants, the name and value differ: the value is plain "signature", the
   * same text as ResponseKeys.signatureKey.
   */
  public static final String signatureRequestKey = "signature";
  public static final String definedUserIdKey = "definedUserId";
  public static final String productKey = "product";
}
