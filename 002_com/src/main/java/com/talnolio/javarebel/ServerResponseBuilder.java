/*
 * Rebuilds server responses as ";"-joined strings in three layouts: failure, signed success, and
 * signature plus serialized lease. Each result is logged at trace level. Fields are concatenated
 * as they are, so a null becomes the text "null", and a field containing ";" shifts every field
 * after it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

class ServerResponseBuilder {
  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");
  private static final String SEPARATOR = ";";

  static String buildFailureResponse(String statusCode, String message, String description) {
    String isSigned = Boolean.FALSE.toString();
    // Failure layout is message;description;statusCode;false, e.g. "M;D;401;false", with the
    // unsigned flag last.
    String serverResponse = message + SEPARATOR + description + SEPARATOR + statusCode + SEPARATOR + isSigned;
    log.trace("Reconstructed server response: '{}'", serverResponse);
    return serverResponse;
  }

  static String buildSuccessResponse(String signature, Long leaseExpirationTime, Long timestamp, String message, String description) {
    String isSigned = Boolean.TRUE.toString();

    String expirationTimeStr = longToString(leaseExpirationTime);
    String timestampStr = longToString(timestamp);
    // Success layout holds the signature in the third slot and "true" in the fourth, then
    // expiration time and timestamp. A null Long comes out as "null" through String.valueOf.
    String serverResponse = message + SEPARATOR + description + SEPARATOR + signature + SEPARATOR + isSigned + SEPARATOR + expirationTimeStr + SEPARATOR + timestampStr;
    log.trace("Reconstructed server response: '{}'", serverResponse);
    return serverResponse;
  }

  static String buildResponse(String signature, String serializedLease) {
    String serverResponse = signature + SEPARATOR + serializedLease;
    log.trace("Reconstructed server response: '{}'", serverResponse);
    return serverResponse;
  }

  private static String longToString(Long instant) {
    return String.valueOf(instant);
  }
}
