package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Creates and verifies reconstructed server responses.
 */
public class LicenseResponses {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  private static final String serverKey = InstallationGuid.getGuid();

  /**
   * Separator between the tokens of a response.
   */
  private static final String SEPARATOR = ";";

  /**
   * Build a reconstructed server response.
   *
   * @return encoded server response
   */
  public static String buildResponse(String leaseName, String message, String signature) {
    String offlineAllowed = Boolean.FALSE.toString();
    String result = message + SEPARATOR + signature + SEPARATOR + leaseName + SEPARATOR + offlineAllowed;
    logger.trace("Reconstructed server response: '{}'", result);
    return result;
  }

  /**
   * Build a reconstructed server response that also carries the from and to values.
   *
   * @return encoded server response
   */
  public static String buildTimedResponse(String leaseName, Long from, Long to, String message, String signature) {
    String offlineAllowed = Boolean.TRUE.toString();
    String stringFrom = formatLong(from);
    String stringTo = formatLong(to);
    String result = message + SEPARATOR + signature + SEPARATOR + leaseName + SEPARATOR + offlineAllowed +
            SEPARATOR + stringFrom + SEPARATOR + stringTo;
    logger.trace("Reconstructed server response: '{}'", result);
    return result;
  }

  /**
   * Verify the signature of a reconstructed server response.
   *
   * @return true if the signature is valid
   */
  public static boolean isValidResponse(String leaseName, String message) {
    String response = serverKey + SEPARATOR + leaseName;
    byte[] bytes = SignatureDecoder.decode(message);
    boolean result = SignatureVerifier.verifyBytes(response.getBytes(), bytes);

    if (!result) {
      logger.info("Reconstructed server response: '{}' valid: {}", response, result);
    } else {
      logger.trace("Reconstructed server response: '{}' valid: {}", response, result);
    }

    return result;
  }

  private static String formatLong(Long value) {
    return String.valueOf(value);
  }

}
