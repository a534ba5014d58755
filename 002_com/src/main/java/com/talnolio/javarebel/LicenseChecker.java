/*
 * Validates a license by running four checks in a fixed order: revocation, date window,
 * license-server requirement and legacy perpetual format. Each check throws a LicensingException
 * with one of that class's fixed messages, so the first failure stops the chain. The revocation,
 * server and legacy checks act only on FileLicenseInfo instances, while the date check applies to
 * any LicenseInfo. Date bounds are widened to whole days, so a license is valid from the start of
 * its first day through the last millisecond of its final day.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LicenseType;

public class LicenseChecker implements LicenseValidator {

  // license ids that are no longer accepted
  private static final Set<String> LICENSE_CHECKER_REVOKED_KEYS;
  static {
    // IDs are matched against FileLicenseInfo.getUid() by exact string equality.
    LICENSE_CHECKER_REVOKED_KEYS = new HashSet<String>();
    LICENSE_CHECKER_REVOKED_KEYS.add("ef3062d6-1839-4ade-b07d-15a5b7f9c7d7");
    LICENSE_CHECKER_REVOKED_KEYS.add("7df637f3-75e4-4be4-804a-a2f560ab78cd");
    LICENSE_CHECKER_REVOKED_KEYS.add("e87abdea-b237-4565-b08e-6221a7568960");
    LICENSE_CHECKER_REVOKED_KEYS.add("1af1f401-5bb7-4a56-86b9-273be27a4c9d");
    LICENSE_CHECKER_REVOKED_KEYS.add("2d450a89-cec7-452b-8a5d-84a3c215df66");
    LICENSE_CHECKER_REVOKED_KEYS.add("cf8ae4c4-0a3d-4e5f-8357-c9e050d679c3");
  }

  @Override
  public void check(LicenseInfo info) throws LicensingException {
    // The order decides the message. A license that is both revoked and expired reports "License
    // revoked."
    checkRevoked(info);
    checkValidity(info);
    checkLicenseServerRequirement(info);
    checkNotLegacy(info);
  }

  private void checkRevoked(LicenseInfo info) throws LicensingException {
    if (info instanceof FileLicenseInfo) {
      FileLicenseInfo fileLicenseInfo = (FileLicenseInfo) info;
      if (LICENSE_CHECKER_REVOKED_KEYS.contains(fileLicenseInfo.getUid())) {
        throw new LicensingException(LicensingException.REVOKED_MESSAGE);
      }
    }
  }

  /**
   * When set, checkValidity takes a clone of this value as the current time instead of reading the
   * clock.
   */
  private Calendar fixedTime = null;

  // NOTE: fixedTime is not synchronized

  private Date dayBoundary(Calendar original, boolean start) {
    if (original == null) return null;
    Calendar clone = Calendar.getInstance();
    clone.setTime(original.getTime());
    if (start) {
      clone.set(Calendar.HOUR_OF_DAY, 0);
      clone.set(Calendar.MINUTE, 0);
      clone.set(Calendar.SECOND, 0);
      clone.set(Calendar.MILLISECOND, 0);
    } else {
      clone.set(Calendar.HOUR_OF_DAY, 23);
      clone.set(Calendar.MINUTE, 59);
      clone.set(Calendar.SECOND, 59);
      clone.set(Calendar.MILLISECOND, 999);
    }
    return clone.getTime();
  }

  /**
   * A null operand gives false, so a missing bound never fails the check.
   */
  private static boolean isBefore(Date curr, Date other) {
    if (curr == null || other == null) return false;
    return curr.before(other);
  }

  private static boolean isAfter(Date curr, Date other) {
    if (curr == null || other == null) return false;
    return curr.after(other);
  }

  private void checkValidity(LicenseInfo info) throws LicensingException {
    // fixedTime is cloned before it is read, so the shared Calendar is never changed here.
    Date now = fixedTime == null ? new Date(Calendar.getInstance().getTimeInMillis()) : new Date(((Calendar) fixedTime.clone()).getTimeInMillis());
    // If the license starts on a given day, any moment before midnight at the start of that day
    // throws, and the start date is formatted as "MMM dd, yyyy".
    if (isBefore(now, dayBoundary(info.getValidFrom(), true))) {
      SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
      String from = df.format(info.getValidFrom().getTime());
      throw new LicensingException(String.format(LicensingException.NOT_YET_VALID_MESSAGE, from));
    }
    if (isAfter(now, dayBoundary(info.getValidUntil(), false))) {
      // An expired evaluation file license gets the trial-specific message. Every other expired
      // license gets the general one.
      if (info instanceof FileLicenseInfo && ((FileLicenseInfo) info).getLicenseType().equals(LicenseType.EVALUATION)) {
        throw new LicensingException(LicensingException.TRIAL_EXPIRED_MESSAGE);
      }
      throw new LicensingException(LicensingException.EXPIRED_MESSAGE);
    }
  }

  private void checkLicenseServerRequirement(LicenseInfo info) throws LicensingException {

     if (info instanceof FileLicenseInfo) {
      FileLicenseInfo fileLicenseInfo = (FileLicenseInfo) info;

      // Multi-seat enterprise or base licenses in the older format are accepted only through the
      // license server.
      if (fileLicenseInfo.getSeats().allowsMultipleSeats() &&
          (fileLicenseInfo.getLicenseType() == LicenseType.ENTERPRISE || fileLicenseInfo.getLicenseType() == LicenseType.BASE) &&
          !fileLicenseInfo.isModernFormat()
         ) {
        throw new LicensingException(LicensingException.LICENSE_SERVER_ONLY_MESSAGE);
      }

      // Floating and managed file licenses are rejected regardless of seats or format.
      if (LicenseType.FLOATING.equals(fileLicenseInfo.getLicenseType())
            || LicenseType.MANAGED.equals(fileLicenseInfo.getLicenseType())) {
        throw new LicensingException(LicensingException.LICENSE_SERVER_ONLY_MESSAGE);
      }

    }
  }

  /**
   * A file license flagged as perpetual is rejected with the legacy message.
   */
  private void checkNotLegacy(LicenseInfo info) throws LicensingException {
    if (info instanceof FileLicenseInfo && ((FileLicenseInfo) info).isPerpetualFileLicense()) {
      throw new LicensingException(LicensingException.LEGACY_MESSAGE);
    }
  }
}
