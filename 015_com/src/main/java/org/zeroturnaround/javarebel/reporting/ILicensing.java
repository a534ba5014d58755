/*
 * Declares SDKLicenseInfo, the read-only license details for messages: validity, seats, license
 * type and source, licensee and account identifiers, license server data and validity dates.
 */
package org.zeroturnaround.javarebel.reporting;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

/**
 * Interface used to provide information required for sending messages.
 */
public interface ILicensing {
    /**
     * AbstractLicenseInfo implements every method here except isValid with a fixed default value.
     */
    interface SDKLicenseInfo {
        String getEMail();

        boolean isValid();

        boolean areSeatsUnlimited();

        int getNumberOfSeats();

        boolean isLicenseTypeEval();

        boolean isLicenseTypeUnlicensed();

        String getLicenseeOrganization();

        String getGuid();

        String getActivationTimestamp();

        /**
         * The source is exposed as four separate booleans, alongside getLicenseSourceCode.
         */
        boolean isLicenseSourceServer();

        boolean isLicenseSourceFile();

        boolean isLicenseSourceNone();

        boolean isLicenseSourceRemoting();

        String getLicenseServerVersion();

        URI getLicenseLocation();

        boolean isOfflineLease();

        List<String> getTags();

        String getOrderId();

        String getFirstName();

        String getLastName();

        List<String> getZeroIds();

        List<String> getAccountIds();

        /**
         * Returns UUID of license server config item
         *
         * @return UUID of license server config item
         */
        String getLicenseServerGuid();

        String getUid();

        /**
         * Two pairs of validity dates: one for the license server's license, one for the license
         * itself.
         */
        Calendar getLicenseServerLicenseValidFrom();

        Calendar getLicenseServerLicenseValidUntil();

        Calendar getValidFrom();

        Calendar getValidUntil();

        String getLicenseSourceCode();

        boolean isLicenseServerIsEvaluationLicense();

        String getLicenseServerSeatPoolType();

        String getLicenseTypeName();
    }
}
