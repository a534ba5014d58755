/*
 * Validates a LicenseInfo by running six checks in a fixed order, and stops at the first one that
 * throws. A check that rejects a license first records a LicenseNotification on the info and then
 * throws LicenseRejectedException, so callers can read why it failed. The MyEclipse check is the
 * exception: it throws a plain LicenseException and records no notification. Some checks only add
 * a notification and let validation continue.
 */
package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class LicenseValidator2 implements LicenseCheck {

    /**
     * License UIDs that checkRevoked rejects. The static block fills the set once, and afterwards
     * it is only read.
     */
    private static final Set<String> revokedLicenseIds = new HashSet<String>();
    static {
        revokedLicenseIds.add("ef3062d6-1839-4ade-b07d-15a5b7f9c7d7");
        revokedLicenseIds.add("7df637f3-75e4-4be4-804a-a2f560ab78cd");
        revokedLicenseIds.add("e87abdea-b237-4565-b08e-6221a7568960");
        revokedLicenseIds.add("1af1f401-5bb7-4a56-86b9-273be27a4c9d");
        revokedLicenseIds.add("2d450a89-cec7-452b-8a5d-84a3c215df66");
        revokedLicenseIds.add("cf8ae4c4-0a3d-4e5f-8357-c9e050d679c3");
    }

    @Override
    public void check(LicenseInfo info) throws LicenseException {
        // Order matters here: a revoked license is reported as revoked even if it has also
        // expired, because the first failing check ends validation.
        checkRevoked(info);
        checkMyEclipseProduct(info);
        checkValidityDates(info);
        checkFloatingLicense(info);
        checkFlaggedLicense(info);
        checkLegacyServer(info);
    }

    /**
     * Only DetailedLicenseInfo exposes a UID, so other LicenseInfo types always pass this check.
     */
    private void checkRevoked(LicenseInfo info) throws LicenseException {
        if (info instanceof DetailedLicenseInfo) {
            DetailedLicenseInfo detailedLicenseInfo = (DetailedLicenseInfo) info;
            if (revokedLicenseIds.contains(detailedLicenseInfo.getUid())) {
                info.addNotification(LicenseNotification.REVOKED);
                throw new LicenseRejectedException("YOUR LICENSE IS REVOKED!");
            }
        }
    }

    private void checkMyEclipseProduct(LicenseInfo info) throws LicenseException {
        if (info.getPlatform() == Platform.MYECLIPSE && !LicenseStore.isEclipse()) {
            throw new LicenseException("JREBEL FOR MYECLIPSE DOES NOT WORK WITHOUT MYECLIPSE!");
        }
    }

    /**
     * The start date is skipped for legacy license-server and MyJRebel licenses. The end date is
     * skipped only for legacy license-server licenses, so MyJRebel licenses can still be rejected
     * as expired here.
     */
    private void checkValidityDates(LicenseInfo info) throws LicenseException {
        Calendar now = Calendar.getInstance();
        if ((!info.isLicenseServer1()) && (!info.isMyJRebel()) && (now.before(info.getValidFrom()))) {
            info.addNotification(LicenseNotification.NOT_VALID_YET);
            throw new LicenseRejectedException("JRebel license not valid yet!");
        }
        if ((!info.isLicenseServer1()) && (now.after(info.getValidUntil()))) {
            info.addNotification(LicenseNotification.EXPIRED);
            throw new LicenseRejectedException("YOUR JREBEL LICENSE HAS EXPIRED!");
        }
    }

    /**
     * For an active seat on an enterprise or base license older than version 16, the method adds
     * OLD_VERSION and returns early. Such licenses never reach the floating-license rejection
     * below.
     */
    private void checkFloatingLicense(LicenseInfo info) throws LicenseException {
        if (info instanceof DetailedLicenseInfo) {
            DetailedLicenseInfo typedInfo = (DetailedLicenseInfo) info;
            if (typedInfo.getSeats().isActive()) {
                if (typedInfo.isEnterprise() && !typedInfo.isVersion16OrLater()) {
                    typedInfo.addNotification(LicenseNotification.OLD_VERSION);
                    return;
                }
                if (typedInfo.isBase() && !typedInfo.isVersion16OrLater()) {
                    typedInfo.addNotification(LicenseNotification.OLD_VERSION);
                    return;
                }
            }
            // Reached only when seats are inactive or neither early return applied. Any floating
            // license is then rejected.
            if (typedInfo.isFloating()) {
                typedInfo.addNotification(LicenseNotification.FLOATING_DISABLED);
                throw new LicenseRejectedException("Using floating licenses locally is disabled!");
            }
        }
    }

    /**
     * Never rejects. It only flags file licenses that carry no dates.
     */
    private void checkFlaggedLicense(LicenseInfo info) {
        if (info instanceof DetailedLicenseInfo) {
            DetailedLicenseInfo typedInfo = (DetailedLicenseInfo) info;
            if (typedInfo.isFileLicenseWithoutDates()) {
                typedInfo.addNotification(LicenseNotification.FILE_WITHOUT_DATES);
            }
        }
    }

    /**
     * A legacy server license passes only while LicenseSettings.isLegacyLicenseServer() is true.
     * Otherwise it is rejected after a DEPRECATED notification is added.
     */
    private void checkLegacyServer(LicenseInfo info) throws LicenseException {
        if (info.isLicenseServer1()) {
            if (LicenseSettings.isLegacyLicenseServer()) {
                info.addNotification(LicenseNotification.LEGACY_SERVER_ACCEPTED);
            } else {
                info.addNotification(LicenseNotification.LEGACY_SERVER_DEPRECATED);
                throw new LicenseRejectedException("Legacy license server version 1.x is deprecated!");
            }
        }
    }
}
