/*
 * Joins license fields into semicolon-separated response strings, with or without validity times.
 * It also checks a signature by verifying a message made from a secret and the signature against a
 * locally held signature.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseResponses {

  private static final Logger logger = LoggerFactory.getLogger("Licensing-LS2");

  /**
   * Read once at class load; it prefixes every message that isResponseValid verifies.
   */
  private static final String secret = InstallationGuid.getGuid();

  /**
   * @return reconstructed server response without validity times.
   */
  public static String buildResponse(String email, String hashedKey, String signature) {
    String valid = Boolean.valueOf(false).toString(); //there is no expiration
    // Field order is key;signature;email;false, e.g. k;s;e;false.
    StringBuffer message = new StringBuffer()
      .append(hashedKey).append(";")
      .append(signature).append(";")
      .append(email).append(";")
      .append(valid);
    String msg = message.toString();
    logger.trace("Reconstructed server response: '{}'", msg);
    return msg;
  }

  public static String buildResponseWithTimes(String email, Long validFrom, Long validUntil, String hashedKey, String signature) {
    // Adds two trailing fields after true, e.g. k;s;e;true;100;200.
    String valid = Boolean.valueOf(true).toString(); //has expiration
    String from = formatLong(validFrom);
    String until = formatLong(validUntil);
    StringBuffer message = new StringBuffer()
            .append(hashedKey).append(";")
            .append(signature).append(";")
            .append(email).append(";")
            .append(valid).append(";")
            .append(from).append(";")
            .append(until);
    String msg = message.toString();
    logger.trace("Reconstructed server response: '{}'", msg);
    return msg;
  }


  /**
   * The secret, a semicolon and the signature form the message; the local signature becomes bytes
   * through ByteCodec, and SignatureVerifier2 decides; failures log at info, successes at trace.
   */
  public static boolean isResponseValid(String signature, String signatureLocal) {
    String message = new StringBuffer()
      .append(secret).append(";")
      .append(signature).toString();
    byte[] signBytes = ByteCodec.encodeToBytes(signatureLocal);
    boolean valid = SignatureVerifier2.verify(message.getBytes(), signBytes);
    if (!valid) {
      logger.info("Reconstructed server response: '{}' valid: {}", message, valid);
    }
    else {
      logger.trace("Reconstructed server response: '{}' valid: {}", message, valid);
    }
    return valid;
  }
  
  /**
   * A null Long resolves to String.valueOf(Object) and becomes the text null.
   */
  private static String formatLong( Long v )
  {
    return String.valueOf( v );
  }
}
