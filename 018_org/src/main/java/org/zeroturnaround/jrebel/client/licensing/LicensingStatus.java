/*
 * Holds one licensing snapshot in final fields: an optional license, an optional error text and an
 * optional activation status, plus a loading flag set only on the initial placeholder. Each
 * constructor passes its error text through removeUnnecessarySuffix, and the query methods derive
 * validity, seat ownership, server-connection failure, expiry and remaining evaluation days from
 * these fields, the expiry and connection checks by comparing exact error strings. Equality
 * compares the licenses field by field, then the error and the activation status.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;

import org.zeroturnaround.bundled.org.apache.commons.lang3.ObjectUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class LicensingStatus {

  /** milliseconds per day */
  private static final long MS_PER_DAY = TimeAmount.days(1).toMilliseconds();

  public final Licensing.SDKLicenseInfo license;

  public final String error;

  /**
   * Set only by the activation-status and exception constructors; the license-and-error
   * constructor leaves it null.
   */
  public final ActivationStatus activationStatus;

  /**
   * Not final because only createInitialLoadingStatus sets it, after construction.
   */
  private boolean isLoading = false;

  public LicensingStatus(ActivationStatus pendingStatus) {
    this.license = null;
    // The license is null here, so a status built this way is never valid.
    this.error = JRebelLicensing.removeUnnecessarySuffix(pendingStatus.getMessage());
    this.activationStatus = pendingStatus;
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license, String error) {
    this.license = license;
    this.error = JRebelLicensing.removeUnnecessarySuffix(error);
    this.activationStatus = null;
  }

  public LicensingStatus(Licensing.ActivationException activationException) {
    this.license = null;
    this.error = JRebelLicensing.removeUnnecessarySuffix(JRebelLicensing.getActivationExceptionFaultString(activationException));
    this.activationStatus = new ActivationStatus(activationException.getFaultCode(), JRebelLicensing.getActivationExceptionFaultString(activationException));
  }

  public static LicensingStatus createInitialLoadingStatus() {
    // The placeholder has no license, so hasLicense and isValid are false while loading.
    LicensingStatus status = new LicensingStatus(null, "Checking license status...");
    status.isLoading = true;
    return status;
  }

  public boolean isLoading() {
    return isLoading;
  }

  public boolean hasLicense() {
    return this.license != null;
  }

  public boolean hasServerLicense() {
    // Sources 3 and 1 count as server licenses; of these, only source 3 gets the extra date check
    // in isWithSeat.
    return hasLicense() && ((3 == license.getLicenseSource()) || (1 == license.getLicenseSource()));
  }

  public boolean hasValidLicenseType() {
    return hasLicense() && license.getLicenseSource() != 0;
  }

  public boolean hasError() {
    return this.error != null;
  }

  public boolean isValid() {
    return !hasError() && hasLicense() && license.isValid();
  }

  public boolean isValidWithSeat() {
    return isValid() && isWithSeat();
  }

  private boolean isWithSeat() {
    if (license == null) return false;
    // Any source other than 3 counts as holding a seat; source 3 needs both validity dates, so a
    // source-3 license without a valid-until date is valid but fails isValidWithSeat.
    if (license.getLicenseSource() != 3) return true;
    return license.getValidFrom() != null && license.getValidUntil() != null;
  }

  public boolean isLicenseServerConnectionFailure() {
    // Reports a failure only when the preferred license setting is 1 and the license has source 0;
    // in every other case it returns false even if the networking text matches.
    boolean isNetworkingError = "License server connection failed.".equals(error);
    Integer preferredLicense = JRebelConfiguration.getDefault().preferredLicense().getValue();
    if (preferredLicense != null && preferredLicense.equals(1) && license != null &&
        license.getLicenseSource() == 0) {
      return isNetworkingError;
    } else
      return false;
  }

  public boolean isExpired() {
    return "Your JRebel license has expired!".equals(this.error);
  }

  public Integer evaluationExpiryDays() {
    // Counts whole days left for source 5 and adds one: 36 hours left gives 1 + 1 = 2, and an hour
    // past expiry gives 0 + 1 = 1 because long division truncates toward zero; other sources or a
    // missing end date give null, and a null license throws NullPointerException.
    int licenseType = license.getLicenseSource();
    if (5 == licenseType && license.getValidUntil() != null) {
      long current = Calendar.getInstance().getTimeInMillis();
      long validUntil = license.getValidUntil().getTimeInMillis();
      long ms = validUntil - current;
      long days = ms / MS_PER_DAY;
      return (int) (days + 1);
    } else {
      return null;
    }
  }

  @Override
  public String toString() {
    return "LicensingStatus [ hasLicense = " + hasLicense() + "; hasValidLicenseType=" + hasValidLicenseType() + "; isValid=" + isValid() + "; errMessage = '" + this.error
        + "'; activationStatus=" + this.activationStatus + "; ]";
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  private static boolean licenseEquals(Licensing.SDKLicenseInfo mine, Licensing.SDKLicenseInfo other) {
    // Compares the fields one by one; ObjectUtils.equals treats two nulls as equal, and the
    // properties attached through setExtra are not among the compared fields.
    if (mine.isValid() != other.isValid()) return false;
    if (mine.getLicenseType() != other.getLicenseType()) return false;
    if (mine.getLicenseSource() != other.getLicenseSource()) return false;
    if (mine.isOfflineLease() != other.isOfflineLease()) return false;
    if (!ObjectUtils.equals(mine.getValidFrom(), other.getValidFrom())) return false;
    if (!ObjectUtils.equals(mine.getValidUntil(), other.getValidUntil())) return false;
    if (!ObjectUtils.equals(mine.getLicenseeName(), other.getLicenseeName())) return false;
    if (!ObjectUtils.equals(mine.getLicenseeOrganization(), other.getLicenseeOrganization())) return false;
    if (!ObjectUtils.equals(mine.getEMail(), other.getEMail())) return false;
    if (!ObjectUtils.equals(mine.getLicenseLocation(), other.getLicenseLocation())) return false;
    if (!ObjectUtils.equals(mine.getLicenseFile(), other.getLicenseFile())) return false;
    if (!ObjectUtils.equals(mine.getAdditionalInfo(), other.getAdditionalInfo())) return false;
    if (!ObjectUtils.equals(mine.getErrorMessage(), other.getErrorMessage())) return false;
    if (!ObjectUtils.equals(mine.getUid(), other.getUid())) return false;
    if (!ObjectUtils.equals(mine.getGuid(), other.getGuid())) return false;
    if (!ObjectUtils.equals(mine.getOrderId(), other.getOrderId())) return false;
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LicensingStatus)) return false;
    LicensingStatus other = (LicensingStatus) o;

    // Identical references, including both null, skip the field comparison; a null license on only
    // one side makes the statuses unequal.
    if (license != other.license) {
      if (license == null) return false;
      if (other.license == null) return false;
      if (!licenseEquals(license, other.license)) return false;
    }
    if (!ObjectUtils.equals(this.error, other.error)) return false;
    // When only the other side is null, ActivationStatus.equals decides the result.
    if (activationStatus != other.activationStatus) {
      if (activationStatus == null) return false;
      if (!activationStatus.equals(other.activationStatus)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    throw new UnsupportedOperationException("Implement when you need it");
  }
}
