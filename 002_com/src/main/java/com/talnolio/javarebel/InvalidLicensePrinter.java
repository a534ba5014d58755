package com.talnolio.javarebel;

/**
 * <p>
 * Writes a report about an invalid license.
 * </p>
 * <p>The report shows the validation failure, or a generic error line if there is none,
 * followed by a support contact.</p>
 */
public class InvalidLicensePrinter extends LicenseReport {
    /**
     * Validator failure lines take the place of the generic error line.
     */
    private final LicenseInfo licenseInfo;

    /**
     * <p>Constructor for InvalidLicensePrinter.</p>
     *
     * @param licenseInfo a {@link com.talnolio.javarebel.LicenseInfo} object.
     */
    protected InvalidLicensePrinter(LicenseInfo licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    /** {@inheritDoc} */
    @Override
    protected void fill() {
        printLicenseStatus();
    }

    
    private void printLicenseStatus() {
        // A recorded validation failure prints its own lines instead of the generic message.
        if (licenseInfo.hasValidator()) {
            addFailureLines(licenseInfo);
        } else {
            addBlankLine();
            addLine("Error! You do not have a valid license.");
        }
        // The support contact line is added in both cases.
        addBlankLine();
        addLine("If you think this is an error, contact support@vendor.example.");
    }
}
