/*
 * Holds the fixed English texts shown by the activation dialog and builds license and trial status
 * messages from a LicensingStatus. Each builder reads the license carried by the status, so
 * callers must pass a status whose license is not null. Dates are written with English month names
 * whatever the default locale is. wrapHtml turns plain text into the HTML form that Swing labels
 * render, with newlines kept as breaks or flattened to spaces.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class Messages {
  public static final String TXT_CONFIRMATION_YOU_USING_MYJEREBEL_LICENSING = "You are using myJRebel licensing.";
  /**
   * The 1$ index makes each conversion read the same single date argument, giving the full month
   * name, the day of month without padding and the four-digit year, so one argument fills all
   * three fields.
   */
  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED = "Your JRebel license expires on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED = "Your JRebel trial ends on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED = "Your JRebel trial ended on %1$tB %1$te, %1$tY.";
  /**
   * Same pattern as the other date texts, with %1$tR added to show the 24-hour hour and minute.
   */
  public static final String TXT_CONFIRMATION_YOUR_OFFLINE_SEAT_EXPIRES_ON_FORMATTED = "Your offline seat expires on %1$tB %1$te, %1$tY %1$tR.";
  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED = "Your JRebel license expired on %1$tB %1$te, %1$tY.";
  /**
   * %n becomes the platform line separator rather than a bare "\n"; %s takes the email address.
   */
  public static final String TXT_CONFIRMATION_SENT_EMAIL_TO_FORMATTED = "We have also sent you a confirmation at%n%s";

  public static final String TXT_CHANGE_LICENSE_QUESTION = "Do you want to change your license?";
  public static final String TXT_CHECKING_LICENSE_STATUS = "Checking license status...";

  public static final String BTN_EXTEND_TRIAL = "Contact us";

  public static final String LBL_CONFIRMATION_JREBEL_ACTIVATED = "JRebel activated";
  public static final String LBL_CONFIRMATION_YOUR_TRIAL_EXPIRED = "JRebel Trial has ended";
  public static final String LBL_JREBEL_LICENSE_EXPIRED = "JRebel has expired";
  public static final String LBL_JREBEL_IS_ACTIVATED = "JRebel activated";
  public static final String LBL_ACTIVATE_JREBEL_WITH_LICENSE = "Choose the option below to activate your JRebel license.";

  public static final String ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING = "Please provide your first name.";
  public static final String ERR_TRIAL_ACTIVATION_LASTNAME_MISSING = "Please provide your last name.";
  public static final String ERR_TRIAL_ACTIVATION_PHONE_MISSING = "Please provide your phone number.";
  public static final String ERR_TRIAL_ACTIVATION_COMPANY_MISSING = "Please specify your organization name.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_INVALID = "Please provide a valid email address.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED = "This email has already been used for a trial license.";


  /**
   * Every member is static, so an instance carries no state.
   */
  public Messages() {
  }

  /**
   * Null input gives an empty body. Each "\n" becomes "<br>" when lineBreakEnabled is true,
   * otherwise a space, so "a\nb" with true yields "<html><body>a<br>b</body></html>". Other
   * characters are copied unchanged, so any markup in the input is rendered.
   */
  public static String wrapHtml(String input, boolean lineBreakEnabled) {
    StringBuilder builder = new StringBuilder();
    builder.append("<html><body>");
    builder.append(input != null ? input.replace("\n", lineBreakEnabled ? "<br>" : " ") : "");
    builder.append("</body></html>");
    return builder.toString();
  }

  /**
   * Builds up to two lines. Source value 1 gets the fixed licensing line. Any source other than 1
   * and 3 gets the expiry line, but only when a valid-until date exists. Source 3 gets neither. A
   * non-blank licensee name then adds "Licensed to <name>.", so the result can be empty.
   */
  public static String getLicenseActivatedMessage(LicensingStatus licensingStatus) {
    StringBuilder builder;
    builder = new StringBuilder();

    if (licensingStatus.license.getLicenseSource() == 1) {
      builder.append(TXT_CONFIRMATION_YOU_USING_MYJEREBEL_LICENSING);

      builder.append("\n");
    } else if (licensingStatus.license.getLicenseSource() != 3) {
      if (licensingStatus.license.getValidUntil() != null) {
        builder.append(
            String.format(
                Locale.ENGLISH,
                TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED,
                licensingStatus.license.getValidUntil()));

        builder.append("\n");
      }
    }

    // isNotBlank rejects null, empty and whitespace-only names, so no bare "Licensed to ." is
    // produced.
    if (StringUtils.isNotBlank(licensingStatus.license.getLicenseeName())) {
      builder
          .append("Licensed to ")
          .append(licensingStatus.license.getLicenseeName())
          .append(".");
    }

    return builder.toString();
  }

  /**
   * The first line is the trial end date and the second is the confirmation email. The locale is
   * given only for the date, since the email format has no locale-sensitive conversions.
   */
  public static String getTrialActivatedMessage(LicensingStatus licensingStatus) {
    StringBuilder builder;
    builder = new StringBuilder();

    builder.append(
        String.format(
            Locale.ENGLISH,
            TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED,
            licensingStatus.license.getValidUntil()));

    builder.append("\n");
    builder.append(String.format(TXT_CONFIRMATION_SENT_EMAIL_TO_FORMATTED, licensingStatus.license.getEMail()));

    return builder.toString();
  }

  /**
   * Single line with the trial end date taken from the license's valid-until value.
   */
  public static String getTrialActiveMessage(LicensingStatus licensingStatus) {
    return String.format(
        Locale.ENGLISH,
        TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED,
        licensingStatus.license.getValidUntil());
  }

  /**
   * Same date pattern, worded in the past tense for a trial that has ended.
   */
  public static String getTrialExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(
        Locale.ENGLISH,
        TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED,
        licensingStatus.license.getValidUntil());
  }

  /**
   * Past-tense expiry text for a paid license, taking its date from valid-until.
   */
  public static String getLicenseExpiredMessage(LicensingStatus licensingStatus) {

    return String.format(
        Locale.ENGLISH,
        TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED,
        licensingStatus.license.getValidUntil());
  }

  /**
   * The "<br>" only breaks the line when the caller renders the text as HTML, for example through
   * wrapHtml.
   */
  public static String getEmailAlreadyUsedMessage(String email) {
    return String.format("This email has already been used for a JRebel trial.<br>(%s)", email);
  }
}
