/*
 * Checked exception that carries a LicensingMessage for licensing failures, plus the fixed message
 * texts that the validators throw. The String constructor wraps its text in a LicensingMessage and
 * delegates, so both single-argument paths log the message at info level. The constructor that
 * takes a cause does not log. isManagedLicensePending looks at the cause to detect a pending
 * managed-license activation.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;

public class LicensingException extends Exception {

  public static final String EXPIRED_MESSAGE = "License expired.";
  public static final String TRIAL_EXPIRED_MESSAGE = "Trial License expired.";
  public static final String REVOKED_MESSAGE = "License revoked.";
  /**
   * A format string. LicenseChecker fills %s with the start date formatted as "MMM dd, yyyy".
   */
  public static final String NOT_YET_VALID_MESSAGE = "This license becomes valid on %s.";
  public static final String LICENSE_SERVER_ONLY_MESSAGE = "This license can only be used with the License Server.";
  public static final String XREBEL_MESSAGE = "Cannot activate JRebel using a XRebel license.";
  public static final String LEGACY_MESSAGE = "This license is not supported since JRebel 6. Update your license.";

  private final static LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  private static final long serialVersionUID = 1L;

  private final LicensingMessage licensingMessage;

  public LicensingException(String message) {
    this(new LicensingMessage(message));
  }

  public LicensingException(LicensingMessage message) {
    super(message.getText());
    this.licensingMessage = message;
    LOG.info("Licensing exception: " + message);
  }

  /**
   * Unlike the other constructors, this one does not log.
   */
  public LicensingException(LicensingMessage message, Throwable cause) {
    super(message.getText(), cause);
    this.licensingMessage = message;
  }

  public LicensingMessage getLicensingMessage() {
    return licensingMessage;
  }

  /**
   * Returns false when the cause is null or is not an ActivationException. Otherwise the decision
   * is left to ActivationException.
   */
  public boolean isManagedLicensePending() {
    Throwable cause = this.getCause();
    if (!(cause instanceof ActivationException)) {
      return false;
    }

    ActivationException activationException = (ActivationException) cause;
    return ActivationException.isManagedLicensePendingException(activationException);
  }
}
