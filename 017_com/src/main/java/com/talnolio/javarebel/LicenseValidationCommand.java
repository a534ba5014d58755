/*
 * Validates one license source, named by the second argument, and prints a single result without a
 * trailing newline: either SUCCESS, or ERROR followed by the reason.
 */
package com.talnolio.javarebel;

public class LicenseValidationCommand {

    public static void validateLicense(String[] args) {
        // With fewer than two arguments only the usage error is printed; args[0] is the switch
        // itself.
        if (args.length < 2) {
            System.out.print("ERROR: Invalid arguments with -validate-license. Provide type (one of 'license-file', 'myjrebel', 'license-server') as second argument.");
            return;
        }

        try {
            LicenseSource2 licenseSource = createLicenseValidator(args[1]);
            RebelSession rebelLicense = RebelSessions.loadLicense(licenseSource);
            // A null session is turned into an exception, so the catch below prints it the same
            // way as an unknown type, as "ERROR: Not a valid license!".
            if (rebelLicense == null) {
                throw new IllegalArgumentException("Not a valid license!");
            } else if (rebelLicense.isValid()) {
                System.out.print("SUCCESS");
            } else {
                System.out.print("ERROR: " + rebelLicense.joinMessages());
            }
        } catch (Exception ex) {
            System.out.print("ERROR: " + ex.getMessage());
        }
    }

    private static LicenseSource2 createLicenseValidator(String type) {
        if ("license-file".equals(type)) {
            // The license-file check uses the path from the rebel.license property, obtained
            // through LicensingSettings.getLicense.
            return new LicenseFileSource(LicensingSettings.getLicense());
        } else if ("myjrebel".equals(type)) {
            return new MyJRebelSource();
        } else if ("license-server".equals(type)) {
            return new LicenseServerSource(false);
        } else {
            throw new IllegalArgumentException("Invalid license type. Must be one of: 'license-file', " +
                                               "'myjrebel', 'license-server'");
        }

    }
}
