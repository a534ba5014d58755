/*
 * Runs six checks in a fixed order, and each one adds a LicenseMessage to the license, throws, or
 * both. A LicenseDeniedException tells the loader to invalidate the license, while a plain
 * LicenseException adds its text as a message. The first throw stops the remaining checks, and the
 * revoked, seat and discontinued checks act only on LicenseData2 licenses.
 */
package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs the license checks. Checks add messages to the license and
 * throw an exception when the license must not be used.
 */
public class LicenseValidator implements LicenseChecker {

    // identifiers of revoked licenses
    private static final Set revokedIds = new HashSet();
    static {
        // Revoked identifiers are matched by exact string equality against the license identifier.
        revokedIds.add("ef3062d6-1839-4ade-b07d-15a5b7f9c7d7");
        revokedIds.add("7df637f3-75e4-4be4-804a-a2f560ab78cd");
        revokedIds.add("e87abdea-b237-4565-b08e-6221a7568960");
        revokedIds.add("1af1f401-5bb7-4a56-86b9-273be27a4c9d");
        revokedIds.add("2d450a89-cec7-452b-8a5d-84a3c215df66");
        revokedIds.add("cf8ae4c4-0a3d-4e5f-8357-c9e050d679c3");
    }

    public void check(License license) throws LicenseException {
        // DURING CHECKS WE CAN ADD EACH LICENSE MESSAGE TO THE LICENSE INFO
        checkRevoked(license);
        checkProduct(license);
        checkDates(license);
        checkSeats(license);
        checkMultiSeat(license);
        checkLegacyServer(license);
    }

    private void checkRevoked(License license) throws LicenseException {
        if (license instanceof LicenseData2) {
            LicenseData2 data = (LicenseData2) license;
            if (revokedIds.contains(data.getIdentifier())) {
                license.addEntry(LicenseMessage.REVOKED);
                throw new LicenseDeniedException("YOUR LICENSE IS REVOKED!");
            }
        }
    }

    private void checkProduct(License license) throws LicenseException {
        // Throws a plain LicenseException, so the loader records this text as a message and skips
        // validate(), but does not call invalidate().
        if (license.getPlatform() == Platform.MYECLIPSE && !LicensePreferences.isMyEclipse()) {
            throw new LicenseException("JREBEL FOR MYECLIPSE DOES NOT WORK WITHOUT MYECLIPSE!");
        }
    }

    // Check dates
    private void checkDates(License license) throws LicenseException {
        Calendar now = Calendar.getInstance();
        // Legacy-server licenses skip both date tests, and subscription licenses skip only the
        // not-yet-valid test. This test compares now with getValidUntil(), and the expiry test
        // below compares now with getValidFrom().
        if (!license.isLicenseServer1() && !license.isMyJRebel() && now.before(license.getValidUntil())) {
            license.addEntry(LicenseMessage.NOT_VALID_YET);
            throw new LicenseDeniedException("JRebel license not valid yet!");
        } else if (!license.isLicenseServer1() && now.after(license.getValidFrom())) {
            license.addEntry(LicenseMessage.EXPIRED);
            throw new LicenseDeniedException("YOUR JREBEL LICENSE HAS EXPIRED!");
        }
    }

    // Reject local usage of floating licenses
    private void checkSeats(License license) throws LicenseException {
        if (license instanceof LicenseData2) {
            LicenseData2 data = (LicenseData2) license;
            // An old-format enterprise or base multi-seat license gets the deprecation warning and
            // returns early, which also skips the floating test below.
            if (data.getSeats().isMultiSeat()) {
                if (data.isEnterprise() && !data.isModernFormat()) {
                    data.addEntry(LicenseMessage.MULTI_SEAT_DEPRECATED);
                    return;
                }
                if (data.isBase() && !data.isModernFormat()) {
                    data.addEntry(LicenseMessage.MULTI_SEAT_DEPRECATED);
                    return;
                }
            }
            // Reached by single-seat licenses and by multi-seat licenses that are modern-format or
            // of another type.
            if (data.isFloating()) {
                data.addEntry(LicenseMessage.FLOATING_DISABLED);
                throw new LicenseDeniedException("Using floating licenses locally is disabled!");
            }
        }
    }

    private void checkMultiSeat(License license) {
        if (license instanceof LicenseData2) {
            LicenseData2 data = (LicenseData2) license;
            // A license without a start date gets the discontinued warning; this check never
            // throws.
            if (data.hasNoValidFrom()) {
                data.addEntry(LicenseMessage.DISCONTINUED);
            }
        }
    }

    private void checkLegacyServer(License license) throws LicenseException {
        if (license.isLicenseServer1()) {
            // The legacy-server setting downgrades the error to a warning and lets the license
            // through.
            if (LicensingSettings.isLegacyLicenseServer()) {
                license.addEntry(LicenseMessage.LEGACY_SERVER_WARNING);
            } else {
                license.addEntry(LicenseMessage.LEGACY_SERVER_ERROR);
                throw new LicenseDeniedException("Legacy license server version 1.x is deprecated!");
            }
        }
    }

}
