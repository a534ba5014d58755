/*
 * Builds the license summary for a detailed license. It chooses one of three sections, full
 * licensee, evaluation notice or restricted license, and then always appends the generic license
 * info. The full and restricted paths share the expiry warning and report "personal" or
 * "corporate" through the license integration's logReporting.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LicenseIntegration;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LicenseSummaryReport extends LicenseReport2 {

  /**
   * The integration is fetched once, when the class initializes, and shared by every report
   * instance.
   */
  private static final LicenseIntegration LICENSE_INTEGRATION = InternalFactory.getInstance().getLicenseIntegration();
  private final DetailedLicenseInfo license;
  
  LicenseSummaryReport(DetailedLicenseInfo license) {
    this.license = license;
  }
  
  @Override
  protected void printReport() {
    // A license flagged as full takes the licensee path even if it is also flagged as evaluation.
    if (license.isFull()) {
      printLicensee();
    } else if (license.isEvaluation()) {
      printEvaluation();
    } else {
      printRestrictions();
    }
    printLicenseInfo(license);
  }

  private void printLicensee() {
    SeatLimit seats = license.getSeats();
    String organization = license.getOrganization();
    String name = license.getName();
  
    // With personal fixed at false, printLicensedTo always takes the organization branch, and
    // printSeatLimit prints only for unlimited seats.
    boolean personal = false;
  
    printLicensedTo(personal, name, organization);
    printSeatLimit(seats, personal);
    String comment = license.getComment();
    if (comment != null && !"".equals(comment)) {
      printLine(" " + comment);
    }
    printExpiryWarning();
  }
  
  private void printRestrictions() {
    printProductLicense();
    printLicenseNotes();
    printDeveloperSeats();
    String comment = license.getComment();
  
    if (comment != null && !"".equals(comment)) {
      printLine(" With the following restrictions: ");
      printLine(" " + comment);
    }
  
    printExpiryWarning();
  }
  
  private void printEvaluation() {
    if (license.isTimeLimited()) {
      Calendar now = Calendar.getInstance();
  
      // The +1 counts the current day, so a daysBetween result of 0 is shown as 1 day left.
      int daysLeft = CalendarUtil.daysBetween(license.getValidUntil(), now) + 1;
      printBlankLine();
      printLine(" You are running with an evaluation license.");
      printLine(" You have " + daysLeft + " days until the license expires. ");
      printBlankLine();
      printLine(" You will see this notification until you obtain a ");
      printLine(" full license for your installation. ");
    }
  
    printBlankLine();
    printLine(" Visit www.product.example for instructions on obtaining    ");
    printLine(" a full license. If you wish to continue your evaluation  ");
    printLine(" please e-mail to support@vendor.example.                 ");
    printLine("                                                          ");
    printLine(" If you think you should not see this message contact     ");
    printLine(" support@vendor.example or check that you have your       ");
    printLine(" license file in the same directory as the JAR file.      ");
  }
  
  private void printLicensedTo(boolean personal, String name, String organization) {
    printBlankLine();
  
    if (personal && StringUtils.hasText(name)) {
      if (StringUtils.hasText(organization)) {
        printLine(" This product is licensed to " + name + " (" + organization + ") ");
      } else {
        printLine(" This product is licensed to " + name);
      }
      LICENSE_INTEGRATION.logReporting("License: personal");
    } else {
      LICENSE_INTEGRATION.logReporting("License: corporate");
      printLine(" This product is licensed to " + organization);
    }
  }
  
  private void printSeatLimit(SeatLimit seats, boolean personal) {
    if (seats.isUnlimited()) {
      printLine(" for unlimited number of developer seats on site.");
    } else if (personal) {
      printLine(" for personal use only. ");
    } else if (personal && !seats.isManagedByLicenseServer()) {
      printLine(" for up to " + seats.getNumberOfSeats() + " developer seats on site. ");
    }
  }
  
  private void printExpiryWarning() {
    Calendar expiry = license.getValidUntil();
  
    if (expiry != null) {
      Calendar now = Calendar.getInstance();
  
      // The warning needs two things: millisBetween(expiry, now) must be non-negative, and
      // daysLeft must be below 31. A daysLeft of 30 prints the banner, while 31 prints nothing.
      if (CalendarUtil.millisBetween(expiry, now) >= 0) {
        int daysLeft = CalendarUtil.daysBetween(expiry, now);
        if (daysLeft < 31) {
          printLine("");
          printLine("*************************************************************");
          printLine("         Your license is about to EXPIRE!");
          printLine("*************************************************************");
          printLine("");
  
          printLine(" This license will expire in " + daysLeft + " days and "
                    + LicenseSettings.getCurrentLicenseType() + " will");
          // The embedded newline adds an extra blank line before the renewal address.
          printLine(" stop working after that. Renew your license at:\n");
  
          // With an order id the renewal link is specific to that order, otherwise a general sales
          // address is printed.
          if (license.getOrderId() != null) {
            printLine("    http://vendor.example/order/" + license.getOrderId() + "/renew");
          } else {
            printLine("    http://sales.vendor.example");
          }
        }
      }
    }
  }
  
  /**
   * Here personal is derived from the seat count: exactly one seat counts as personal, while a
   * null count or any other number counts as corporate. For example, one seat, name "Ann" and
   * organization "Acme" print "This product is licensed to Ann (Acme) ".
   */
  private void printProductLicense() {
    Calendar expiry = license.getValidUntil();
    SeatLimit seats = license.getSeats();
    String name = license.getName();
    String organization = license.getOrganization();
    Integer integer = seats.getNumberOfSeats();
    boolean personal = (integer != null && integer.intValue() == 1);
  
    StringBuffer buffer = new StringBuffer(" This product is licensed to ");
    if (personal && name != null && !"".equals(name)) {
      buffer.append(name);
      if (organization != null && !"".equals(organization)) {
        buffer.append(" (");
        buffer.append(organization);
        buffer.append(") ");
      }
      LICENSE_INTEGRATION.logReporting("License: personal");
    } else {
      LICENSE_INTEGRATION.logReporting("License: corporate");
      buffer.append(organization);
    }
  
    printBlankLine();
    printLine(buffer.toString());
    // The expiry line is printed only for time-limited licenses, using a long English date style.
    if (expiry != null) {
      printLine(" until " + DateFormatFactory.create(DateFormat.LONG, Locale.ENGLISH).format(expiry));
    }
  }
  
  private void printDeveloperSeats() {
    SeatLimit seats = license.getSeats();
    if (seats.isUnlimited()) {
      printLine(" for unlimited number of developer seats on site.");
    } else if (!seats.isManagedByLicenseServer()) {
      printLine(" for up to " + seats.getNumberOfSeats() + " developer seats on site. ");
    }
  }
  
  private void printLicenseNotes() {
    printValidity(license);
  }

}
