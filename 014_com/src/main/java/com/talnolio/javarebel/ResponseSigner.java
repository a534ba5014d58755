package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/** 
 * A convenience class for on-the-fly server response reconstruction & signature verification
 */
public class ResponseSigner {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing-LS2");

  private static final String INSTALLATION_GUID = InstallationGuid.getGuid();

  private static final String SEPARATOR = ";";

  /**
   * Creates the server response text (as it was received from the server).
   */
  public static String buildUnlicensedResponse(String randomness, String username, String company) {
    String licensed = Boolean.FALSE.toString();
    String response = username + SEPARATOR + company + SEPARATOR + randomness + SEPARATOR + licensed;
    LOG.trace("Reconstructed server response: '{}'", response);
    return response;
  }

  /**
   * Creates the server response text (as it was received from the server).
   */
  public static String buildLicensedResponse(String randomness, Long validFrom, Long validUntil, String username, String company) {
    String licensed = Boolean.TRUE.toString();
    String validFromTxt = formatLong(validFrom);
    String validUntilTxt = formatLong(validUntil);
    String response = username + SEPARATOR + company + SEPARATOR + randomness + SEPARATOR + licensed + SEPARATOR + validFromTxt + SEPARATOR + validUntilTxt;
    LOG.trace("Reconstructed server response: '{}'", response);
    return response;
  }  
  
  /**
   * Verifies the signature against the server response.
   */
  public static boolean verifySignature(String randomness, String signature) {
    String serverResponse = INSTALLATION_GUID + ";" + randomness;
    byte[] signatureBytes = BytesUtil.textToBytes(signature);
    boolean signatureOK = SignatureVerifier.verifyBytes(serverResponse.getBytes(), signatureBytes);

    if (!signatureOK)
      LOG.info("Reconstructed server response: '{}' valid: {}", serverResponse, signatureOK);
    else
      LOG.trace("Reconstructed server response: '{}' valid: {}", serverResponse, signatureOK);
    return signatureOK;
  }
  
  
  /*
   ************************************** PRIVATE METHODS ********************************************
   */

  private static String formatLong(Long longValue) {
    return String.valueOf(longValue);
  }

}
