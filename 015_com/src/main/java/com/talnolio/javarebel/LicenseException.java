/*
 * Checked exception for licensing failures, with shared message constants for expired, revoked,
 * not-yet-valid, server-only and unsupported licenses.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class LicenseException extends Exception {

  public static final String EXPIRED        = "License expired.";
  public static final String TRIAL_EXPIRED  = "Trial License expired.";
  public static final String REVOKED        = "License revoked.";
  /**
   * Holds a %s placeholder, so it must be passed through String.format with the start date before
   * it is shown.
   */
  public static final String NOT_YET_VALID  = "This license becomes valid on %s.";

  public static final String SERVER_ONLY         = "This license can only be used with the License Server.";
  public static final String UNSUPPORTED         = "This license is not supported since JRebel 6. Update your license.";

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");
  private static final long serialVersionUID = 1L;

  /**
   * Only this constructor logs the message; the constructor that takes a cause does not.
   */
  public LicenseException(String message) {
    super(message);  
    LOG.info("Licensing exception: " + message);
  }

  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
  
}
