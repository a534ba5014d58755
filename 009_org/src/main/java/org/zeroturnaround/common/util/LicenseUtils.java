package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Sorts a licensing status into trial and non-trial, valid and expired ones. It only reads the
 * status that the licensing gives; it decides nothing about its validity.
 */
public final class LicenseUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseUtils.class);

  /** Preferred license value of the license server (0 is a license file, 2 an activation code). */
  private static final int PREFERRED_LICENSE_SERVER = 1;
  private static final int PREFERRED_MYJREBEL = 2;

  private LicenseUtils() {
  }

  /**
   * @return whether the status holds an evaluation (trial) license.
   */
  public static boolean isTrial(LicensingStatus status) {
    return status != null && status.isEvaluation();
  }

  /**
   * @return whether the status holds a license from a real source that is no evaluation license.
   */
  public static boolean isNonTrial(LicensingStatus status) {
    return status != null && status.hasValidLicenseType() && !status.isEvaluation();
  }

  public static boolean isValidTrial(LicensingStatus status) {
    return isTrial(status) && status.isValid() && !status.isExpired();
  }

  public static boolean isValidNonTrial(LicensingStatus status) {
    return isNonTrial(status) && status.isValid() && !status.isExpired();
  }

  public static boolean isExpiredTrial(LicensingStatus status) {
    return isTrial(status) && status.isExpired();
  }

  public static boolean isExpiredNonTrial(LicensingStatus status) {
    return isNonTrial(status) && status.isExpired();
  }

  /**
   * @return whether the license of the status comes from a license server, or, without a license,
   * whether the license server is the preferred license.
   */
  public static boolean isSourceLicenseServer(LicensingStatus status) {
    if (status != null && status.hasLicense())
      return status.license.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2;
    return isPreferredLicenseServer();
  }

  public static boolean isPreferredLicenseServer() {
    return getPreferredLicense() == PREFERRED_LICENSE_SERVER;
  }

  public static boolean isPreferredMyJRebel() {
    return getPreferredLicense() == PREFERRED_MYJREBEL;
  }

  private static int getPreferredLicense() {
    Integer preferred = JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
    return preferred == null ? -1 : preferred.intValue();
  }

  /**
   * @return whether the licensing found signs of an earlier trial on this machine.
   */
  public static boolean hasFootstepOfTrial() {
    return JRebelLicensing.getInstance().isTrialFootprintDetected(false);
  }

  /**
   * @return the end of the earlier trial that the licensing found, or <code>null</code>.
   */
  public static Calendar getDetectedTrialEndDate() {
    return JRebelLicensing.getInstance().getFoundTrialLicenseEndDate();
  }

  public static String getExpiryDateDisplayStringForOfflineLease(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
  }

  public static String getExpiryDateDisplayStringForDedicatedLicense(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
  }

  public static void traceLog(LicensingStatus status) {
    if (!log.isTraceEnabled())
      return;
    log.trace("Licensing status: {}, trial: {}, non-trial: {}, valid: {}, expired: {}", status, isTrial(status),
        isNonTrial(status), status != null && status.isValid(), status != null && status.isExpired());
  }
}
