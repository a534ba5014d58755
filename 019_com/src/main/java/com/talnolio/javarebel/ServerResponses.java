/*
 * Rebuilds the semicolon-separated strings that the license server signs, and checks a server
 * signature over the installation GUID and server randomness through RsaVerifier2. The two
 * builders only assemble strings and trace-log them.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ServerResponses {
  private static final Logger LOG = LoggerFactory.getLogger("Licensing-LS2");

  /**
   * Read once at class load and used in every verification.
   */
  private static final String INSTALLATION_GUID = InstallationGuid.getGuid();
  private static final String SEPARATOR = ";";

  /**
   * For client randomness "c", company "co" and server randomness "s", this gives "c;co;s;false".
   */
  public static String buildOfflineResponse(String serverRandomness, String clientRandomness, String company) {
    String valid = Boolean.FALSE.toString();
    String response = clientRandomness + SEPARATOR + company + SEPARATOR + serverRandomness + SEPARATOR + valid;
    LOG.trace("Reconstructed server response: '{}'", response);
    return response;
  }

  /**
   * With the same inputs and bounds 100 and 200, this gives "c;co;s;true;100;200".
   */
  public static String buildResponse(String serverRandomness, Long validFrom, Long validUntil, String clientRandomness, String company) {
    String valid = Boolean.TRUE.toString();
    String validFromString = longToString(validFrom);
    String validUntilString = longToString(validUntil);
    String response = clientRandomness + SEPARATOR + company + SEPARATOR + serverRandomness + SEPARATOR + valid + SEPARATOR + validFromString + SEPARATOR + validUntilString;
    LOG.trace("Reconstructed server response: '{}'", response);
    return response;
  }

  /**
   * The signed text is "guid;serverRandomness". A failed check is logged at info with that text, a
   * passing one only at trace.
   */
  public static boolean verifyResponseSignature(String serverRandomness, String signature) {
    String signedString =  INSTALLATION_GUID + SEPARATOR + serverRandomness;
    byte[] signatureBytes = Base64Codec.decodeBase64(signature);
    boolean valid = RsaVerifier2.verifyBytes(signedString.getBytes(), signatureBytes);
    if (!valid) {
      LOG.info("Reconstructed server response: '{}' valid: {}", signedString, valid);
    } else {
      LOG.trace("Reconstructed server response: '{}' valid: {}", signedString, valid);
    }
    return valid;
  }

  private static String longToString(Long l) {
    // a missing value becomes "null"
    return String.valueOf(l);
  }

}
