/*
 * Turns the outcome of a license activation into a popup, where the Either's right side holds
 * license info and its left side holds an error message. show gets its text from getText, which
 * picks getSuccess's HTML summary for a valid license or else the error message. It marks the
 * popup as an error when the result is a left value. Empty text suppresses the popup.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.settings.LicenseInfoFormatter;

import java.text.DateFormat;
import java.util.Locale;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;

public class ActivationPopup {

  private Log log = LoggerManager.getInstance().getLogger("Intellij UI");

  private Either<String, Licensing.SDKLicenseInfo> result;

  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);

  public ActivationPopup(Either<String, Licensing.SDKLicenseInfo> result) {
    this.result = result;
  }

  public void show() {
    String text = getText();
    // getSuccess returns empty only after its catch block has logged the failure and shown its own
    // error popup, so no second popup follows.
    if (text.isEmpty()) {
      return;
    }
    PopupManager.JRebelPopup popup = PopupManager.getInstance().create().setText(text).setShowAlways();
    if (result.isLeft()) {
      popup.setError();
    }
    popup.execute();
  }

  private String getText() {
    // A right value whose license is invalid falls through to the left message, and a null left
    // message becomes the fixed failure text.
    return result.isRight() && result.getRight().isValid() ? getSuccess() : result.getLeft() != null ? result.getLeft() : "Failed to validate license.";
  }

  private String getSuccess() {
    try {
      Licensing.SDKLicenseInfo info = result.getRight();
      String validUntil = "";
      String validUntilInf = "";
      // The expiry line is left out for license source 1, for a missing date, or for a date at
      // Long.MAX_VALUE milliseconds.
      if (info.getLicenseSource() != 1 && info.getValidUntil() != null && info.getValidUntil().getTimeInMillis() != Long.MAX_VALUE) {
        validUntil = "Valid until: ";
        validUntilInf = dateFormat.format(info.getValidUntil().getTime());
      }
      // Without a licensee name, the whole Registered to line is omitted, including its line
      // break.
      boolean named = info.getLicenseeName() != null;
      String text =
          compose("<b>License successfully activated</b>", "<br/>", named ? "Registered to: " : "", named ? info.getLicenseeName() : "", named ? "<br/>" : "", "License type: ",
              LicenseInfoFormatter.translateLicenseType(info.getLicenseSource()), "<br/>", validUntil, validUntilInf, "<br/>");
      return text;
    }
    catch (Exception e) {
      log.error(e);
      PopupManager.getInstance().create().setError().setText("Unknown error occurred.<br />.").execute();
    }
    return "";
  }

  private String compose(String... strs) {
    StringBuilder strb = new StringBuilder();
    for (String s : strs) {
      strb.append(s);
    }
    return strb.toString();
  }
}
