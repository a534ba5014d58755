/*
 * Builds a text report for a license read from a file by appending lines through LicenseReport's
 * addLine and addBlankLine during fill. The order is licensee, any restrictions, type and validity
 * dates, then failure lines. Evaluation licenses then get a days-left and contact block, and other
 * licenses get an expiry warning when fewer than 31 days remain.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * <p>
 * Writes a report about a valid license.
 * </p>
 * <p>The report lists the licensee, restrictions, license type and validity dates,
 * followed by evaluation details or an expiry warning.</p>
 */
public class LicenseInfoPrinter extends LicenseReport {

    private final FileLicenseInfo licenseInfo;

    /**
     * <p>Creates a new LicenseInfoPrinter object.</p>
     *
     * @param licenseInfo a {@link com.talnolio.javarebel.FileLicenseInfo} object.
     */
    LicenseInfoPrinter(FileLicenseInfo licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    /** {@inheritDoc} */
    @Override
    protected void fill() {
        // Restrictions come directly after the licensee line with no blank line between them, so "
        // with the following restrictions:" reads as part of the "Licensed to" entry.
        printLicensee(licenseInfo);
        printRestrictions(licenseInfo);
        printLicenseDetails(licenseInfo);

        // Both branches print the failure lines first. Only the follow-up differs by license type.
        if(licenseInfo.getLicenseType() == LicenseType.EVALUATION) {
            addFailureLines(licenseInfo);
            printEvaluation(licenseInfo);
        } else {
            addFailureLines(licenseInfo);
            printExpiryWarning();
        }
    }

    /**
     * <p>Adds the licensee name and organization.</p>
     */
    private void printLicensee(FileLicenseInfo info) {
        addBlankLine();

        String name = info.getName();
        String organization = info.getOrganization();
        // When neither name nor organization has text, only the blank line is added and no
        // licensee line appears.
        if (StringUtils.hasText(name) && StringUtils.hasText(organization)) {
            addLine("Licensed to " + name + " (" + organization + ")");
        } else if (StringUtils.hasText(name)) {
            addLine("Licensed to " + name);
        } else if (StringUtils.hasText(organization)) {
            addLine("Licensed to " + organization);
        }
    }

    /**
     * <p>Adds the license type and validity dates.</p>
     */
    private void printLicenseDetails(FileLicenseInfo info) {
        addBlankLine();
        addLine("License type: " + info.getLicenseType().getName());

        Calendar date1 = info.getValidFrom();
        Calendar date2 = info.getValidUntil();
        // The locale is fixed to English so that month names do not depend on the JVM default. The
        // pattern prints the full month name, the day without padding and a four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);

        // Either date can be null. FULL licenses built by LicenseInfoFactory have both null, so
        // only the type line is printed for them.
        if (date1 != null) {
            addLine("Valid from: " + format.format(date1.getTime()));
        }

        if (date2 != null) {
            addLine("Valid until: " + format.format(date2.getTime()));
        }
    }

    private void printRestrictions(FileLicenseInfo info) {
        String comment = info.getComment();
        if (StringUtils.hasText(comment)) {
            addLine(" with the following restrictions: ");
            addLine(" " + comment);
        }
    }

    private void printEvaluation(FileLicenseInfo info) {
        // An evaluation that is not marked valid skips the days-left lines but still gets the
        // sales and support contacts.
        if(info.isValid()) {
            Calendar today = Calendar.getInstance();
            // One is added to the CalendarUtils.daysBetween result. For example, a result of 0
            // prints "Days left until license expires: 1".
            int daysLeft = CalendarUtils.daysBetween(info.getValidUntil(), today) + 1;
            
            addBlankLine();
            addLine("You are using an " + info.getLicenseTypeName() + " license.");
            addLine("Days left until license expires: " + daysLeft);
        }
        addBlankLine();
        addLine("To extend your evaluation or purchase a license,");
        addLine("contact sales@vendor.example.");
        addBlankLine();
        addLine("If you think this is an error, contact support@vendor.example.");
    }

    /**
     * Adds a warning to the report, if the license expires soon.
     */
    private void printExpiryWarning() {
        Calendar validUntil = licenseInfo.getValidUntil();
        if (validUntil != null) {

            Calendar now = Calendar.getInstance();
            // A negative result from millisBetween with validUntil first returns early, so an
            // expired license gets no warning here.
            long difference = CalendarUtils.millisBetween(validUntil, now);
            if (difference < 0) {
                //already expired
                return;
            } else {
                int daysLeft = CalendarUtils.daysBetween(validUntil, now);
                // The threshold is strict. 30 days left prints the warning, and 31 does not.
                if (daysLeft < 31) {
                    addLine("");
                    addLine("*************************************************************");
                    addLine("         Your license is about to EXPIRE!");
                    addLine("*************************************************************");
                    addLine("");
                    addLine("This license will expire in " + daysLeft + " days and " + PluginConfig.getImplementationTitle() + " will");
                    addLine("stop working after that. Renew your license at:");
                    addLine("");
                    // With an order id, the renewal link embeds it. Otherwise a general product
                    // link is printed.
                    if (licenseInfo.getOrderId() != null) {
                        addLine("    https://vendor.example/order/" + licenseInfo.getOrderId() + "/renew");
                    } else {
                        addLine("    https://product.example/");
                    }
                }
            }
        }
    }
}
