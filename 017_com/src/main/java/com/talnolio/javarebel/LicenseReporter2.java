/*
 * Writes the startup license banner for a LicenseData2 license through the LicenseBanner line
 * methods. print picks one of three layouts by type: FULL, EVALUATION, or anything else as
 * restricted. Every layout ends with the shared footer. The full and restricted layouts name the
 * licensee, describe seats and print the comment, then add an expiry warning when fewer than 31
 * days are counted. Each licensee line also reports personal or corporate through a
 * LicenseIntegration shared by the class.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LicenseIntegration;

import java.util.Calendar;
import java.util.Locale;

public class LicenseReporter2 extends LicenseBanner {
	
	/**
	 * Fetched once when the class loads and shared by every reporter instance.
	 */
	private static final LicenseIntegration licenseIntegration = InternalFactory.getInstance().getLicenseIntegration();

	private final LicenseData2 license;

	LicenseReporter2(LicenseData2 license) {
		this.license = license;
	}

	protected void print() {
		if (license.isFull()) {
			printLicensed();
		} else if (license.isEvaluation()) {
			printEvaluation();
		} else {
			printRestricted();
		}

		addFooter(license);
	}

	private void printLicensed() {
		LicenseSeats seats = license.getSeats();
		String organization = license.getOrganization();
		String name = license.getName();
		// Always false here, so the full layout takes the corporate branches in printLicenseeLine
		// and printSeats.
		boolean personal = false;

		printLicenseeLine(personal, name, organization);
		printSeats(seats, personal);

		String comment = license.getComment();
		// Null and empty comments are skipped rather than printed as a blank line.
		if (comment != null && !"".equals(comment)) {
			addLine(" " + comment);
		}

		printExpiryWarning();
	}

	private void printRestricted() {
		printLicenseHeader();
		printStatus();
		printSeatLimit();
		String comment = license.getComment();
		if (comment != null && !"".equals(comment)) {
			addLine(" With the following restrictions: ");
			addLine(" " + comment);
		}
		printExpiryWarning();
	}

	/**
	 * The days shown are CalendarUtils.daysBetween from getValidFrom to now, plus one, so a result
	 * of 13 prints 14. An invalid license skips straight to the guidance text.
	 */
	private void printEvaluation() {
		if (license.isValid()) {
			Calendar now = Calendar.getInstance();
			int days = CalendarUtils.daysBetween(license.getValidFrom(), now) + 1;
			addBlankLine();
			addLine(" You are running with an evaluation license.");
			addLine(" You have " + days + " days until the license expires. ");
			addBlankLine();
			addLine(" You will see this notification until you obtain a ");
			addLine(" full license for your installation. ");
		}

		addBlankLine();
		addLine(" Visit www.vendor.example for instructions on obtaining");
		addLine(" a full license. If you wish to continue your evaluation  ");
		addLine(" please e-mail to support@vendor.example.                 ");
		addLine("                                                          ");
		addLine(" If you think you should not see this message contact     ");
		addLine(" support@vendor.example or check that you have your       ");
		addLine(" license file in the same directory as the JAR file.      ");
	}

	/**
	 * Only a personal license with a non-blank name is shown under that name, with the
	 * organization in brackets if present; otherwise only the organization is printed.
	 */
	private void printLicenseeLine(boolean personal, String name, String organization) {
		addBlankLine();
		if (personal && StringUtil.hasText(name)) {
			if (StringUtil.hasText(organization)) {
				addLine(" This product is licensed to " + name + " (" + organization + ") ");
			} else {
				addLine(" This product is licensed to " + name);
			}
			licenseIntegration.logReporting("License: personal");
		} else {
			licenseIntegration.logReporting("License: corporate");
			addLine(" This product is licensed to " + organization);
		}
	}

	/**
	 * Unlimited takes precedence over personal, and a server-managed seat count prints no seat
	 * line at all.
	 */
	private void printSeats(LicenseSeats seats, boolean personal) {
		if (seats.isUnlimited()) {
			addLine(" for unlimited number of developer seats on site.");
		} else if (personal) {
			addLine(" for personal use only. ");
		} else if (!personal && !seats.isManagedByLicenseServer()) {
			addLine(" for up to " + seats.getNumberOfSeats() + " developer seats on site. ");
		}
	}

	/**
	 * The warning needs a non-negative millisecond difference from getValidFrom to now and fewer
	 * than 31 whole days; for example 10 days prints "expire in 10 days". Without a renewal id,
	 * the generic sales link is shown instead.
	 */
	private void printExpiryWarning() {
		// within 31 days of expiry - issue a warning
		Calendar validFrom = license.getValidFrom();
		if (validFrom != null) {
			Calendar nowCal = Calendar.getInstance();
			long difMs = CalendarUtils.millisBetween(validFrom, nowCal);

			if (difMs >= 0) {
				int days = CalendarUtils.daysBetween(validFrom, nowCal);

				if (days < 31) {
					addLine("");
					addLine("*************************************************************");
					addLine("         Your license is about to EXPIRE!");
					addLine("*************************************************************");
					addLine("");
					addLine(" This license will expire in " + days + " days and " + LicensingSettings.getImplementationTitle()
							+ " will");
					addLine(" stop working after that. Renew your license at:\n");
					if (license.getRenewalId() != null) {
						addLine("    http://vendor.example/order/" + license.getRenewalId() + "/renew");
					} else {
						addLine("    http://sales.vendor.example");
					}
				}
			}
		}
	}

	/**
	 * A seat count of exactly 1 plus a non-empty name uses that name and the optional
	 * organization; an unknown count, more seats or no name falls back to the organization.
	 */
	private void printLicenseHeader() {
		Calendar validFrom = license.getValidFrom();
		LicenseSeats seats = license.getSeats();
		String name = license.getName();
		String organization = license.getOrganization();
		Integer numSeats = seats.getNumberOfSeats();
		boolean singleSeat = (numSeats != null && numSeats.intValue() == 1);

		StringBuffer sb = new StringBuffer(" This product is licensed to ");

		if (singleSeat && (name != null && !"".equals(name))) {
			sb.append(name);

			if (organization != null && !"".equals(organization)) {
				sb.append(" (");
				sb.append(organization);
				sb.append(") ");
			}
			licenseIntegration.logReporting("License: personal");
		} else {
			licenseIntegration.logReporting("License: corporate");
			sb.append(organization);
		}

		addBlankLine();
		addLine(sb.toString());

		// Formatted with DateFormatProvider style 1 in English, and skipped when getValidFrom is
		// null.
		if (validFrom != null) {
			addLine(" until " + DateFormatProvider.getFormatter(1, Locale.ENGLISH).format(validFrom));
		}
	}

	/**
	 * Same seat wording as printSeats, minus the personal case.
	 */
	private void printSeatLimit() {
		LicenseSeats seats = license.getSeats();
		if (seats.isUnlimited()) {
			addLine(" for unlimited number of developer seats on site.");
		} else if (!seats.isManagedByLicenseServer()) {
			addLine(" for up to " + seats.getNumberOfSeats() + " developer seats on site. ");
		}
	}

	private void printStatus() {
		addStatus(license);
	}
}
