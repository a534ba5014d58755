/*
 * Dispatches the agent's command-line switches. runCommand compares args[0] exactly and
 * case-sensitively against each known switch, runs the first match and returns true; it returns
 * false when args is empty or nothing matches, so the caller can carry on. The offline and online
 * switches pick their path by whether a license server URL is configured, using
 * LicenseServerClient when it is and LicenseClient tokens when it is not. Arguments after the
 * switch are read only by the handlers that need them, such as the number of offline days.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing.ActivationException;

public class JRebelCommands {

    /**
     * @return true if a command was recognized and executed
     */
    public static boolean runCommand(String args[]) throws Exception {
        // Every branch repeats the length check, so an empty array skips all of them and reaches
        // return false without an index error.
        if (args.length > 0 && "-validate-license".equals(args[0])) {
            LicenseValidationCommand.validateLicense(args);
            return true;
        }
        if (args.length > 0 && "-license".equals(args[0])) {
            LicenseExporter.exportLicense(args);
            return true;
        }
        if (args.length > 0 && "-statistics".equals(args[0])) {
            printStatistics(args);
            return true;
        }
        if (args.length > 0 && "-clean-prefs".equals(args[0])) {
            cleanSettings(args);
            return true;
        }
        if (args.length > 0 && "-print-prefs".equals(args[0])) {
            printPrefs(args);
            return true;
        }
        if (args.length > 0 && "-go-offline".equals(args[0])) {
            // getLicenseUrl returns the override when one is set, else rebel.license.url; only a
            // null result sends the command to the token path.
            if (LicensingSettings.getLicenseUrl() != null) {
                goOffline(args);
            } else {
                acquireOfflineToken(args);
            }
            return true;
        }
        if (args.length > 0 && "-go-online".equals(args[0])) {
            if (LicensingSettings.getLicenseUrl() != null) {
                removeOfflineToken();
            } else {
                acquireOnlineToken();
            }
            return true;
        }
        if (args.length > 0 && "-reserve-seat".equals(args[0])) {
            exitWithReserveSeatStatus();
            return true;
        }
        if (args.length > 0 && "-activate".equals(args[0])) {
            // Activation failures are reported and still count as a handled command; any other
            // exception leaves runCommand through its throws clause.
            try {
                LicenseActivator.activateFromArgs(args);
            } catch (ActivationException activationException) {
                LicenseActivator.reportActivationError(activationException);
            }
            return true;
        }
        return false;
    }

    private static void exitWithReserveSeatStatus() {
        // Ends the JVM with status 0 when a seat is held and 1 otherwise, so a calling script can
        // test the outcome; runCommand's following return is not reached.
        if (LicenseServerClient.getInstance().hasSeat()) {
            System.exit(0);
        } else {
            System.exit(1);
        }
    }

    private static void acquireOnlineToken() {
        Banner.print(true);
        RebelSessions.resolveLicense(null, null, false);
        System.out.println();
        if (LicenseClient.refreshLicense(true)) {
            System.out.println("SUCCESS: Acquired a new on-line license token.");
        } else {
            System.out.println("FAILED: Could not acquire an on-line license token.");
        }
    }

    private static void removeOfflineToken() {
        Banner.print(true);
        System.out.println("Removing offline token for license server 2 ..");
        if (!LicenseServerClient.getInstance().releaseOfflineToken()) {
            System.out.println("Go-online operation was NOT completely successful!");
        }
    }

    private static void acquireOfflineToken(String args[]) {
        Banner.print(true);
        RebelSessions.resolveLicense(null, null, false);

        Integer days = null;
        // Days are parsed only for a license server 1 license, so the tips printed by
        // parseOfflineDays never accompany the FAILED message below.
        if (RebelSessions.getLicense2().isLicenseServer1()) {
            days = parseOfflineDays(args);
        }

        System.out.println();
        if (!RebelSessions.getLicense2().isLicenseServer1()) {
            System.out.println("FAILED: You are not using a license server license.");
        } else {
            if (LicenseClient.acquireOfflineToken(days, true)) {
                System.out.println("SUCCESS: Acquired a new off-line license token.");
            } else {
                System.out.println("FAILED: Could not acquire an off-line license token.");
            }
        }
    }

    private static void goOffline(String args[]) {
        Banner.print(true);
        Integer days = parseOfflineDays(args);
        // A missing or unparseable day count falls back to 1. For example, "-go-offline abc"
        // prints the format message and goes offline for 1 day, while "-go-offline 20" is capped
        // to 15.
        int daysVal = 1;
        if (days != null) {
            daysVal = days.intValue();
        }
        System.out.println("License server: going offline ..");
        LicenseServerClient.getInstance().goOffline(daysVal);
    }

    /**
     * Returns null when no days are given or the days are given using an invalid format.
     * Else returns the number of offline days limited to the range 1 to 15.
     * @param args the arguments to parse for the day length
     * @return null when the days are missing or invalid, else the number of offline days between 1 and 15
     */
    private static Integer parseOfflineDays(String args[]) {
        Integer days = null;
        // Worked cases: "7" returns 7; "20" prints the maximum tip and returns 15; "0" or "-3"
        // prints the minimum note and returns 1; "x" prints the format message and returns null;
        // no second argument prints the usage tip and returns null. Integer.valueOf never returns
        // null, so days is non-null inside the checks.
        if (args.length > 1) {
            try {
                days = Integer.valueOf(args[1]);
                if (days != null && days.intValue() > 15) {
                    System.out.println();
                    System.out.println("Tip: the maximum length of offline period is 15 days");
                    System.out.println();
                    days = BoxedNumbers.of(15);
                } else if (days != null && days.intValue() < 1) {
                    System.out.println();
                    System.out.println("The minimum length of offline period is 1 days! (Using default value 1)");
                    System.out.println();
                    days = BoxedNumbers.of(1);
                }
            } catch (NumberFormatException e) {
                System.out.println();
                System.out.println("The number of offline days was given using an invalid format");
                System.out.println();
            }
        } else {
            System.out.println();
            System.out.println("Tip: add the number of offline days after \"-go-offline\" parameter!");
            System.out.println();
        }
        return days;
    }

    private static void cleanSettings(String args[]) {
        try {
            System.out.println("Cleaning up JRebel locally stored settings ..");
            // Any exception from clearing is printed with its message and swallowed, so
            // -clean-prefs still counts as a handled command.
            LicensePreferences.clearAll();
        } catch (Exception e) {
            System.out.println("Failed to clean Java settings. Exception was: " + e.getMessage());
        }
    }

    private static void printStatistics(String args[]) {
        Banner.print(true);
        new UsageStatistics().print();
    }

    private static void printPrefs(String args[]) {
        // PrefsPrinter is the callback handed to importPreferences; its apply prints a map of
        // entries sorted by key.
        PreferencesStore.importPreferences(new PrefsPrinter());
    }

}
