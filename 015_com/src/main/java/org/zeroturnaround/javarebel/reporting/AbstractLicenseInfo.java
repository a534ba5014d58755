/*
 * Supplies a fixed default for every SDKLicenseInfo accessor except isValid, so a subclass
 * overrides only what it can fill in. Defaults follow the return type: strings are empty, booleans
 * false, the seat count zero, and URI, list and Calendar values null.
 */
package org.zeroturnaround.javarebel.reporting;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.ILicensing.SDKLicenseInfo;

/**
 * Base license info returning empty defaults; only validity must be implemented.
 */
public abstract class AbstractLicenseInfo implements SDKLicenseInfo {
    @Override
    public String getEMail() {
        return "";
    }

    /**
     * Redeclared abstract so it stays the one method each subclass must write.
     */
    @Override
    public abstract boolean isValid();

    @Override
    public boolean areSeatsUnlimited() {
        // No unlimited seats and, below, zero seats by default.
        return false;
    }

    @Override
    public int getNumberOfSeats() {
        return 0;
    }

    @Override
    public boolean isLicenseTypeEval() {
        return false;
    }

    @Override
    public boolean isLicenseTypeUnlicensed() {
        return false;
    }

    @Override
    public String getLicenseeOrganization() {
        return "";
    }

    @Override
    public String getGuid() {
        return "";
    }

    @Override
    public String getActivationTimestamp() {
        return "";
    }

    @Override
    public boolean isLicenseSourceServer() {
        return false;
    }

    @Override
    public boolean isLicenseSourceFile() {
        return false;
    }

    /**
     * All four source flags default to false, so a subclass that overrides none of them reports no
     * source at all, not even isLicenseSourceNone.
     */
    @Override
    public boolean isLicenseSourceNone() {
        return false;
    }

    @Override
    public boolean isLicenseSourceRemoting() {
        return false;
    }

    @Override
    public String getLicenseServerVersion() {
        return "";
    }

    @Override
    public URI getLicenseLocation() {
        // Null, unlike the String accessors, which return empty strings; callers must check before
        // using the location.
        return null;
    }

    @Override
    public boolean isOfflineLease() {
        return false;
    }

    @Override
    public List<String> getTags() {
        // Null rather than an empty list, as are getZeroIds and getAccountIds, so iterating the
        // result needs a null check.
        return null;
    }

    @Override
    public String getOrderId() {
        return "";
    }

    @Override
    public String getFirstName() {
        return "";
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public List<String> getZeroIds() {
        return null;
    }

    @Override
    public List<String> getAccountIds() {
        return null;
    }

    @Override
    public String getLicenseServerGuid() {
        return "";
    }

    @Override
    public String getUid() {
        return "";
    }

    @Override
    public Calendar getLicenseServerLicenseValidFrom() {
        // All four date accessors return null by default.
        return null;
    }

    @Override
    public Calendar getLicenseServerLicenseValidUntil() {
        return null;
    }

    @Override
    public Calendar getValidFrom() {
        return null;
    }

    @Override
    public Calendar getValidUntil() {
        return null;
    }

    @Override
    public String getLicenseSourceCode() {
        return "";
    }

    @Override
    public boolean isLicenseServerIsEvaluationLicense() {
        return false;
    }

    @Override
    public String getLicenseServerSeatPoolType() {
        return "";
    }

    @Override
    public String getLicenseTypeName() {
        return "";
    }
}
