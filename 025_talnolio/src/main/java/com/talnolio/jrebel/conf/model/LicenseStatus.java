/*
 * Wraps the key/value results of a license query and answers questions about validity, licensing
 * source, license file path and expiry date. The results live in static fields, so every instance
 * reads whichever Properties were last passed to the one-argument constructor. isLicenseValid
 * reports false when no results exist, while the other queries throw a RuntimeException in that
 * case.
 */
package com.talnolio.jrebel.conf.model;

import java.util.Properties;

public class LicenseStatus {

    private static final String KEY_LICENSE_VALID = "license_valid";
    private static final String KEY_LICENSE_VALID_UNTIL = "license_valid_until";
    private static final String KEY_LICENSE_TYPE = "license_type";
    private static final String KEY_LICENSING_SOURCE = "licensing_source";
    private static final String KEY_LICENSE_FLAGS = "license_flags";
    private static final String KEY_EXIT_CAUSE = "exit_cause";
    private static final String KEY_LICENSE_FILE_PATH = "license_file_path";

    /**
     * Shared by all instances; the no-argument constructor leaves both this and the success flag
     * unchanged.
     */
    private static Properties properties;

    private static boolean querySuccessful = false;

    public LicenseStatus() {
    }

    /**
     * A null argument still replaces the stored Properties but leaves the success flag at its
     * previous value.
     */
    public LicenseStatus(Properties props) {
        LicenseStatus.properties = props;
        if (LicenseStatus.properties != null) {
            querySuccessful = true;
        }
    }

    public boolean isLicenseValid() {
        if (querySuccessful) {
            return "true".equals(properties.get(KEY_LICENSE_VALID));
        }
        return false;
    }

    public boolean isSubscriptionTokenLicensing() {
        if (querySuccessful) {
            Object source = getLicensingSource();
            // True only when the source equals "myjrebel" ignoring case; a missing key gives
            // false.
            return (source == null || !"myjrebel".equalsIgnoreCase((String) source)) ? false : true;
        }
        throw new RuntimeException("License info query failed!");
    }

    public boolean isLicenseFileLicensing() {
        if (querySuccessful) {
            Object source = getLicensingSource();
            // Both "license_file" and "license_server1", in any case, count as file-based
            // licensing; a missing key gives false.
            return (source == null || !("license_file".equalsIgnoreCase((String) source) || "license_server1"
                .equalsIgnoreCase((String) source))) ? false : true;
        }
        throw new RuntimeException("License info query failed!");
    }

    private Object getLicensingSource() {
        return properties.get(KEY_LICENSING_SOURCE);
    }

    public String getLicenseFilePath() {
        if (querySuccessful) {
            return properties.getProperty(KEY_LICENSE_FILE_PATH);
        }
        throw new RuntimeException("License info query failed!");
    }

    /**
     * @return return string indicating license's validity period
     */
    public String getValidUntil() {
        if (querySuccessful) {
            return properties.getProperty(KEY_LICENSE_VALID_UNTIL);
        }
        throw new RuntimeException("License info query failed!");
    }

    @Override
    public String toString() {
        return "license valid? " + isLicenseValid();
    }

}
