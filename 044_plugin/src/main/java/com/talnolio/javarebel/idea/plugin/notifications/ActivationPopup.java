/*
 * Turns the result of a license activation into a popup showing either an error string or the
 * license details. show gets its text from getText and shows it through PopupManager, styled as an
 * error only when the result holds the left value. An empty text, which is returned when building
 * the success message fails, suppresses this popup.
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

  /**
   * Uses long-style English dates regardless of the default locale.
   */
  private DateFormat f = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);

  public ActivationPopup(Either<String, Licensing.SDKLicenseInfo> result) {
    this.result = result;
  }

  public void show() {
    String text = getText();
    if (text.isEmpty()) { return; }
    PopupManager.JRebelPopup popup = PopupManager.getInstance().create().setText(text).setShowAlways();
    if (result.isLeft()) popup.setError();
    popup.execute();
  }

  private String getText() {
    // A right-hand license that is not valid falls through to the left value. If that is null, the
    // generic failure text is used instead.
    if (result.isRight() && result.getRight().isValid()) return getSuccess();
    else {
      if (result.getLeft() != null) return result.getLeft();
      else return "Failed to validate license.";
    }
  }

  private String getSuccess() {
    try {
      Licensing.SDKLicenseInfo info = result.getRight();
      String validUntil = "";
      String validUntilInf = "";
      // A date of Long.MAX_VALUE is treated like a null date: both the "Valid until" label and the
      // date stay empty.
      if (info.getValidUntil() != null && info.getValidUntil().getTimeInMillis() != Long.MAX_VALUE) {
        validUntil = "Valid until: ";
        validUntilInf = f.format(info.getValidUntil().getTime());
      }
      // The "Registered to" line and its break appear only when a licensee name exists.
      boolean named = info.getLicenseeName() != null;
      String text = compose(
          "<b>License successfully activated</b>",
          "<br/>",
          named ? "Registered to: " : "",
          named ? info.getLicenseeName() : "",
          named ? "<br/>" : "",
          "License type: ",
          LicenseInfoFormatter.translateLicenseType(info.getLicenseType()),
          "<br/>",
          validUntil,
          validUntilInf,
          "<br/>");
      return text;
    }
    catch (Exception e) {
      // The failure is logged and reported in its own error popup. Returning "" makes show skip
      // the normal popup.
      log.error(e);
      PopupManager.getInstance().create().setError().setText("Unknown error occurred.<br />.").execute();
      return "";
    }
  }

  private String compose(String ... strs) {
    StringBuilder strb = new StringBuilder();
    for (String s : strs) {
      strb.append(s);
    }
    return strb.toString();
  }
}
