/*
 * Immutable snapshot of licensing state that combines optional SDK license info, an optional error
 * message, an optional activation status and a loading flag. Public constructors build it from a
 * pending activation, from license info with an error, or from an ActivationException, and a
 * factory builds the initial loading placeholder. Query methods derive validity, seat, expiry and
 * evaluation days from these fields. equals compares licenses field by field, with dates cut to
 * the day, and ignores the loading flag.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

public class LicensingStatus {

  private static final long MS_PER_DAY = TimeUnit.DAYS.toMillis(1);

  public final Licensing.SDKLicenseInfo license;
  public final LicensingMessage errorMessage;
  public final ActivationStatus activationStatus;
  private final boolean isLoading;

  /**
   * A pending status has no license, and its message comes from the activation status.
   */
  public LicensingStatus(ActivationStatus pendingStatus) {
    this(null, pendingStatus.getMessage(), pendingStatus, false);
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage errorMessage) {
    this(license, errorMessage, null, false);
  }

  /**
   * The fault code and fault string become the ActivationStatus, and the SDK's error message is
   * kept as the error.
   */
  public LicensingStatus(Licensing.ActivationException ex) {
    this(null, ex.getErrorMessage(), new ActivationStatus(ex.getFaultCode(),
        JRebelLicensing.getActivationExceptionFaultString(ex)), false);
  }

  private LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage errorMessage, ActivationStatus status, boolean loading) {
    this.license = license;
    this.errorMessage = errorMessage;
    this.activationStatus = status;
    this.isLoading = loading;
  }

  /**
   * The only place that sets isLoading. Because it carries a message, hasError is true and isValid
   * is false.
   */
  public static LicensingStatus createInitialLoadingStatus() {
    return new LicensingStatus(null, new LicensingMessage("Checking license status..."), null, true);
  }

  public boolean isLoading() {
    return isLoading;
  }

  public boolean hasLicense() {
    return license != null;
  }

  public boolean hasServerLicense() {
    return hasLicense() && (
        3 == license.getLicenseSource() || 1 == license.getLicenseSource()
    );
  }

  /**
   * Any license source other than 0 counts as a valid type.
   */
  public boolean hasValidLicenseType() {
    return hasLicense() && license.getLicenseSource() != 0;
  }

  public boolean hasError() {
    return errorMessage != null;
  }

  /**
   * An error message alone makes the status invalid, even when the license info itself reports
   * valid.
   */
  public boolean isValid() {
    return !hasError() && hasLicense() && license.isValid();
  }


  public boolean isValidWithSeat() {
    return isValid() && isWithSeat();
  }
  /**
   * Only license source 3 needs both a start and an end date to count as holding a seat. Every
   * other source counts as having one, and no license never does.
   */
  private boolean isWithSeat() {
    if (license == null) {
      return false;
    }
    if (license.getLicenseSource() != 3) {
      return true;
    }
    return license.getValidFrom() != null && license.getValidUntil() != null;
  }


  /**
   * With an end date, expiry is compared against now. Without one, it depends on the error being
   * MSG_LICENSE_EXPIRED, as set for an ExpiredLicenseException.
   */
  public boolean isExpired() {
    if (license != null && license.getValidUntil() != null) {
      return license.getValidUntil().before(Calendar.getInstance());
    } else {
      return errorMessage != null && JRebelLicensing.MSG_LICENSE_EXPIRED.equals(errorMessage);
    }
  }

  public boolean isEvaluation() {
    return license != null && 129 == license.getLicenseType();
  }

  /**
   * The license is dereferenced without a null check, so hasLicense must hold first. The value
   * compared with 5 is the license source. Division truncates toward zero: 36 h left gives 1+1=2,
   * 1 h left gives 1, 1 h past also gives 1, and 30 h past gives 0.
   */
  public Integer evaluationExpiryDays() {
    int licenseType = license.getLicenseSource();
    if (5 == licenseType && license.getValidUntil() != null) {
      long current = Calendar.getInstance().getTimeInMillis();
      long validUntil = license.getValidUntil().getTimeInMillis();
      long ms = validUntil - current;
      long days = ms / MS_PER_DAY;
      return (int) (days + 1);
    }
    return null;
  }

  @Override
  public String toString() {
    return "LicensingStatus [ hasLicense = " +
        hasLicense() +
        "; hasValidLicenseType=" +
        hasValidLicenseType() +
        "; isValid=" +
        isValid() +
        "; isExpired=" +
        isExpired() +
        "; errorMessage = '" +
        errorMessage +
        "'" +
        "; activationStatus=" +
        activationStatus +
        "; ]";
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  //
  // equality
  //

  @SuppressWarnings("SimplifiableIfStatement")
  private static boolean licenseEquals(@NotNull Licensing.SDKLicenseInfo mine, @NotNull Licensing.SDKLicenseInfo other) {
    // Fields are compared in order, and the first difference returns false. The two dates are
    // compared only to the day.
    if (mine.isValid() != other.isValid()) {
      return false;
    }
    if (mine.getLicenseType() != other.getLicenseType()) {
      return false;
    }
    if (mine.getLicenseSource() != other.getLicenseSource()) {
      return false;
    }
    if (mine.isOfflineLease() != other.isOfflineLease()) {
      return false;
    }
    if (mine.getLsTokenType() != other.getLsTokenType()) {
      return false;
    }
    if (!calendarsAreEqual(mine.getValidFrom(), other.getValidFrom())) {
      return false;
    }
    if (!calendarsAreEqual(mine.getValidUntil(), other.getValidUntil())) {
      return false;
    }
    if (!areEqual(mine.getLicenseeName(), other.getLicenseeName())) {
      return false;
    }
    if (!areEqual(mine.getLicenseeOrganization(), other.getLicenseeOrganization())) {
      return false;
    }
    if (!areEqual(mine.getEMail(), other.getEMail())) {
      return false;
    }
    if (!areEqual(mine.getLicenseLocation(), other.getLicenseLocation())) {
      return false;
    }
    if (!areEqual(mine.getLicenseFile(), other.getLicenseFile())) {
      return false;
    }
    if (!areEqual(mine.getAdditionalInfo(), other.getAdditionalInfo())) {
      return false;
    }
    if (!areEqual(mine.getErrorMessage(), other.getErrorMessage())) {
      return false;
    }
    if (!areEqual(mine.getUid(), other.getUid())) {  //do we need that?
      return false;
    }
    if (!areEqual(mine.getGuid(), other.getGuid())) {  //do we need that?
      return false;
    }
    if (!areEqual(mine.getOrderId(), other.getOrderId())) {  //do we need that?
      return false;
    }
    return true;
  }

  private static boolean calendarsAreEqual(Calendar c1, Calendar c2) {
    return areEqual(truncate(c1), truncate(c2));
  }

  /**
   * A null date stays null, so two missing dates compare equal but one missing date does not.
   * Truncating clears the time of day, so 10:15 and 23:59 on the same day are equal.
   */
  private static Calendar truncate(Calendar cal) {
    if (cal == null) {
      return null;
    }
    //5 - day of month
    return DateUtils.truncate(cal, Calendar.DATE);
  }

  /**
   * isLoading is not compared. Licenses go through licenseEquals, and activation statuses through
   * their own equals.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LicensingStatus)) {
      return false;
    }
    LicensingStatus other = (LicensingStatus) o;
    // The same reference, including both being null, skips the field-by-field comparison.
    if (license != other.license) {
      if (license == null) {
        return false;
      }
      if (other.license == null) {
        return false;
      }
      if (!licenseEquals(license, other.license)) {
        return false;
      }
    }
    if (!areEqual(errorMessage, other.errorMessage)) {
      return false;
    }
    if (activationStatus != other.activationStatus) {
      if (activationStatus == null) {
        return false;
      }
      if (!activationStatus.equals(other.activationStatus)) {
        return false;
      }
    }
    return true;
  }

  private static boolean areEqual(Object o1, Object o2) {
    return ObjectUtils.equals(o1, o2);
  }

  @Override
  public int hashCode() {
    // Always throws, so instances cannot serve as keys in hash-based maps or sets.
    throw new UnsupportedOperationException("Implement when you need it");
  }
}
