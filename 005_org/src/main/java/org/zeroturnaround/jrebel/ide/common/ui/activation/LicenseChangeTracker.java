package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Tells how the license changed between a status seen before (e.g. when the activation dialog
 * opened) and the status now.
 */
public class LicenseChangeTracker {

  /** License source of an evaluation (trial) license. */
  private static final int SOURCE_EVALUATION = 5;

  private final LicensingStatus initialStatus;
  private LicensingStatus currentStatus;

  /**
   * @param initialStatus the status before the change, null when none was known
   */
  public LicenseChangeTracker(LicensingStatus initialStatus) {
    this.initialStatus = initialStatus;
  }

  public void compareToInitialLicenseStatus(LicensingStatus currentStatus) {
    this.currentStatus = currentStatus;
  }

  /** A valid license now, where there was none before. */
  public boolean isLicenseActivated() {
    return isValid(currentStatus) && !isValid(initialStatus);
  }

  public boolean isTrialActivated() {
    return isLicenseActivated() && isTrial(currentStatus);
  }

  /** A full license is activated, and there was no full license before. */
  public boolean isLicenseActivatedForFirstTime() {
    return isLicenseActivated() && !isTrial(currentStatus) && !hasFullLicense(initialStatus);
  }

  /** A full license is activated in place of a full license that had stopped being valid. */
  public boolean isLicenseRenewed() {
    return isLicenseActivated() && !isTrial(currentStatus) && hasFullLicense(initialStatus);
  }

  private static boolean isValid(LicensingStatus status) {
    return status != null && status.isValid();
  }

  private static boolean isTrial(LicensingStatus status) {
    return status != null && status.hasLicense() && status.license.getLicenseSource() == SOURCE_EVALUATION;
  }

  private static boolean hasFullLicense(LicensingStatus status) {
    return status != null && status.hasLicense() && !isTrial(status);
  }
}
