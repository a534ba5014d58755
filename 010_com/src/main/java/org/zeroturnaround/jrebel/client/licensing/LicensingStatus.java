/*
 * Holds a license, an error message or an activation status, built from one of several sources.
 * Each constructor passes its error text through JRebelLicensing.removeUnnecessarySuffix. The
 * query methods classify the license by its numeric source, and toEither turns the status into an
 * error-or-license result. equals compares licenses field by field, so callers can tell a real
 * change between two fetched statuses.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;

import org.apache.commons.lang3.ObjectUtils;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class LicensingStatus {

  private static final long MS_PER_DAY = TimeAmount.days(1).toMilliseconds();
  public final Licensing.SDKLicenseInfo license;
  public final String error;
  public final ActivationStatus activationStatus;

  /**
   * Set on the placeholder status used while the first license check is running.
   */
  private boolean isLoading = false;

  /**
   * Used for a pending or failed activation: there is no license, and the status message becomes
   * the error.
   */
  public LicensingStatus(ActivationStatus pendingStatus) {
    this.license = null;
    this.error = JRebelLicensing.removeUnnecessarySuffix(pendingStatus.getMessage());
    this.activationStatus = pendingStatus;
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license, String error) {
    this.license = license;
    this.error = JRebelLicensing.removeUnnecessarySuffix(error);
    this.activationStatus = null;
  }

  /**
   * The fault code and fault string become a new ActivationStatus, and the fault string is also
   * kept as the error.
   */
  public LicensingStatus(Licensing.ActivationException activationException) {
    license = null;
    error = JRebelLicensing.removeUnnecessarySuffix(activationException.getFaultString());
    activationStatus = new ActivationStatus(activationException.getFaultCode(), activationException.getFaultString());
  }

  public LicensingStatus(Either<String, Licensing.SDKLicenseInfo> either) {
    // A right value gives a license and no error; a left value gives an error and no license.
    license = either.isRight() ? either.getRight() : null;
    error = JRebelLicensing.removeUnnecessarySuffix(either.isLeft() ? either.getLeft() : null);
    activationStatus = null;
  }

  public Either<String, Licensing.SDKLicenseInfo> toEither() {
    if (isValid()) {
      return Either.<String, Licensing.SDKLicenseInfo>right(license);
    } else {
      // An error wins even when a license is present; with no error and no valid license, a fixed
      // message is used instead.
      return Either.<String, Licensing.SDKLicenseInfo>left(hasError() ? error : "You do not have a valid license!");
    }
  }

  public static LicensingStatus createInitialLoadingStatus() {
    // Carries an error, so it is never valid, and isLoading marks it as the placeholder.
    LicensingStatus status = new LicensingStatus(null, "Checking license status...");
    status.isLoading = true;
    return status;
  }

  public boolean isLoading() {
    return isLoading;
  }

  public boolean hasLicense() {
    return license != null;
  }

  public boolean hasServerLicense() {
    // Accepts sources 1, 2 and 3, a wider set than the seat reserver, which checks only 2 and 3.
    return hasLicense() && (2 == license.getLicenseSource() || 3 == license.getLicenseSource() || 1 == license.getLicenseSource());
  }

  /**
   * Returns true if there is a license whose source is not 0.
   */
  public boolean hasValidLicenseType() {
    return hasLicense() && license.getLicenseSource() != 0;
  }

  /* A status may carry both a license and an error. */
  public boolean hasError() {
    return error != null;
  }

  /**
   * person should have license and no errors
   */
  public boolean isValid() {
    // Needs all three: no error, a license, and the license itself reporting valid.
    return !hasError() && hasLicense() && license.isValid();
  }

  /**
   * True when the error says that the license has expired.
   */
  public boolean isExpired() {
    // An exact string match, so any other wording of the message gives false.
    return "Your JRebel license has expired!".equals(this.error);
  }

  /**
   * @return Null if this status of license does not have expiration date, otherwise the number of evaluation expiry days remaining.
   *         A number <= 0 means that the days remaining can be rounded to zero, i.e. today is expiration date,
   *         or the license is already expired.
   */
  public Integer evaluationExpiryDays() {
    // Requires a license to be present; only source 5 with an end date yields a number.
    int licenseType = license.getLicenseSource();
    if (5 == licenseType && license.getValidUntil() != null) {
      long current = Calendar.getInstance().getTimeInMillis();
      long validUntil = license.getValidUntil().getTimeInMillis();
      long ms = validUntil - current;
      long days = ms / MS_PER_DAY;
      // The division truncates, then one is added: an end date 36 hours ahead gives 1 full day,
      // which is returned as 2.
      return (int) (days + 1);
    }
    return null;
  }

  @Override
  public String toString() {
    return "LicensingStatus [ hasLicense = " + hasLicense() + " ; error = '" + error + "; activationStatus=" + activationStatus + "; ]";
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  // compare non-null licenses - they are not null here.
  private static boolean licenseEquals(Licensing.SDKLicenseInfo mine, Licensing.SDKLicenseInfo other) {
    // A single differing field makes the licenses unequal; dates and strings go through
    // ObjectUtils.equals, so two nulls match.
    if (mine.isValid() != other.isValid())
      return false;
    if (mine.getLicenseType() != other.getLicenseType())
      return false;
    if (mine.getLicenseSource() != other.getLicenseSource())
      return false;
    if (mine.isOfflineLease() != other.isOfflineLease())
      return false;

    if (!ObjectUtils.equals(mine.getValidFrom(), other.getValidFrom()))
      return false;
    if (!ObjectUtils.equals(mine.getValidUntil(), other.getValidUntil()))
      return false;
    if (!ObjectUtils.equals(mine.getLicenseeName(), other.getLicenseeName()))
      return false;
    if (!ObjectUtils.equals(mine.getLicenseeOrganization(), other.getLicenseeOrganization()))
      return false;
    if (!ObjectUtils.equals(mine.getEMail(), other.getEMail()))
      return false;
    if (!ObjectUtils.equals(mine.getLicenseLocation(), other.getLicenseLocation()))
      return false;
    if (!ObjectUtils.equals(mine.getLicenseFile(), other.getLicenseFile()))
      return false;
    if (!ObjectUtils.equals(mine.getAdditionalInfo(), other.getAdditionalInfo()))
      return false;

    if (!ObjectUtils.equals(mine.getErrorMessage(), other.getErrorMessage()))
      return false;
    if (!ObjectUtils.equals(mine.getUid(), other.getUid()))
      return false;

    if (!ObjectUtils.equals(mine.getGuid(), other.getGuid()))
      return false;

    if (!ObjectUtils.equals(mine.getOrderId(), other.getOrderId()))
      return false;

    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LicensingStatus))
      return false;
    LicensingStatus other = (LicensingStatus) o;
    // The same reference, including both being null, skips the field comparison; one null and one
    // non-null are unequal.
    if (license != other.license) {
      if (license == null)
        return false;
      if (other.license == null)
        return false;
      if (!licenseEquals(license, other.license))
        return false;
    }

    if (!ObjectUtils.equals(error, other.error))
      return false;

    // Activation statuses follow the same pattern and defer to ActivationStatus.equals when this
    // one is non-null.
    if (activationStatus != other.activationStatus) {
      if (activationStatus == null)
        return false;
      if (!activationStatus.equals(other.activationStatus))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Always throws, so statuses cannot be used as keys in hash-based collections.
    throw new UnsupportedOperationException("Implement when you need it");
  }

}
