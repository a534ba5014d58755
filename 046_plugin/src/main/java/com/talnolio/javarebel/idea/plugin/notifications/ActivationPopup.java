/*
 * Turns a licensing activation result into HTML-style text and shows it in an IDE info balloon.
 * show() asks getText() for the message: license details built by getSuccess() through compose(),
 * the status's error string, or a fixed failure sentence. A balloon appears only when the status
 * is valid or carries an error.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.LicenseInfoFormatter;

import java.text.DateFormat;
import java.util.Locale;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;

public class ActivationPopup {

  private static final Log log = Log.getInstance(ActivationPopup.class);

  private LicensingStatus result;

  /**
   * Expiry dates are formatted in long style with English month names, whatever the IDE locale.
   */
  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);

  public ActivationPopup(LicensingStatus result) {
    this.result = result;
  }

  public void show() {
    String text = getText();
    // Empty text comes either from getSuccess() after it has shown its own error balloon, or from
    // an empty error string; in both cases no second balloon is shown.
    if (text.isEmpty()) {
      return;
    }
    if (result.hasError() || result.isValid()) {
      new IdeaBalloon(text, Level.INFO, false).show();
    }
  }

  private String getText() {
    if (result.isValid()) {
      return getSuccess();
    } else if (result.hasError()) {
      return result.error;
    } else {
      return "Failed to validate license.";
    }
  }

  private String getSuccess() {
    try {
      Licensing.SDKLicenseInfo info = result.license;
      // Both expiry parts stay empty for license source 1, a missing date or a Long.MAX_VALUE
      // date, so only the trailing "<br/>" is left.
      String validUntil = "";
      String validUntilInf = "";
      // License source 1 shows no expiry date
      if (info.getLicenseSource() != 1 &&
              info.getValidUntil() != null && info.getValidUntil().getTimeInMillis() != Long.MAX_VALUE) {
        validUntil = "Valid until: ";
        validUntilInf = dateFormat.format(info.getValidUntil().getTime());
      }
      boolean named = info.getLicenseeName() != null;
      String text = compose(
        "<b>License successfully activated</b>", "<br/>",
        named ? "Registered to: " : "", (named ? info.getLicenseeName() : ""),
        named ? "<br/>" : "",
        "License type: ", LicenseInfoFormatter.translateLicenseType(info.getLicenseType()), "<br/>",
        "License source: ", LicenseInfoFormatter.translateLicenseSource(info.getLicenseSource()), "<br/>",
        validUntil, validUntilInf, "<br/>"
      );
      return text;
    } catch (Exception e) {
      // A failure while reading the license details is logged and reported in an error balloon.
      // The empty string is then returned, so show() stops.
      log.error(e);
      new IdeaBalloon("Unknown error occurred.<br />.", Level.ERROR, false).show();
    }

    return "";
  }

  /**
   * Joins the parts in order with no separators, so callers must supply every "<br/>" themselves.
   */
  private String compose(String... parts) {

    StringBuilder strb = new StringBuilder();
    for (String s : parts) {
      strb.append(s);
    }
    return strb.toString();

  }

}
