package com.talnolio.javarebel.idea.plugin.notifications;

import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerKeys;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.LicenseInfoFormatter;

import java.text.DateFormat;
import java.util.Locale;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;

/**
 * Popup for showing result of activation through IDE plugin.
 */
public class ActivationPopup {

  private Log log = Log.getInstance(LoggerKeys.INTELLIJ_UI);
  /**
   * Left holds an error message; Right holds the activated license info.
   */
  private Either<String, SDKLicenseInfo> result;
  /**
   * DateFormat is not thread-safe; this instance belongs to one popup.
   */
  private DateFormat f = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);

  /**
   * Class constructor by setting the result object.
   *
   * @param result result returned after activation was done
   */
  public ActivationPopup(Either<String, SDKLicenseInfo> result) {
    this.result = result;
  }

  /**
   * Displays text in a result balloon to user
   */
  public void show() {
    String text = getText();
    // Text is empty only when getSuccess failed, and it has already shown its own error balloon.
    if (text.isEmpty()) return;
    // Only an error message or a valid license gets a balloon. A Right holding an invalid license
    // shows nothing.
    if (result.isLeft() || result.getRight().isValid()) {
      new IdeaBalloon(text, Level.INFO).show();
    }
  }

  /**
   * Generates text to be displayed in result balloon
   *
   * @return result balloon text
   */
  private String getText() {
    if (result.isRight() && result.getRight().isValid()) {
      return getSuccess();
    }
    // Return error message
    return result.getLeft() != null ? result.getLeft() : "Failed to validate license.";
  }

  /**
   * Generates text to be shown when success occurs in the activation process
   *
   * @return validation success message
   */
  private String getSuccess() {
    String text = null;
    try {
      SDKLicenseInfo info = result.getRight();
      String validUntil = "";
      String validUntilInf = "";
      // The "Valid until" line is left out for license source 1, for a missing date, or for a date
      // at Long.MAX_VALUE milliseconds.
      if (info.getLicenseSource() != 1 && info.getValidUntil() != null && info.getValidUntil().getTimeInMillis() != Long.MAX_VALUE) {
        validUntil = "Valid until: ";
        validUntilInf = f.format(info.getValidUntil().getTime());
      }
      // The "Registered to" line appears only when a licensee name is present.
      boolean named = info.getLicenseeName() != null;
      text = compose("<b>License successfully activated</b>", "<br/>",
          (named ? "Registered to: " : ""), (named ? info.getLicenseeName() : ""), (named ? "<br/>" : ""),
          "License type: ", LicenseInfoFormatter.translateLicenseType(info.getLicenseType()), "<br/>", "License source: ", LicenseInfoFormatter.translateLicenseSource(info.getLicenseSource()), "<br/>",
          validUntil, validUntilInf, "<br/>");
    } catch (Exception e) {
      log.error(e);
      new IdeaBalloon("Unknown error occurred.<br />.", Level.ERROR).show();
    }
    // An empty string tells show() that composing the message failed.
    return text == null ? "" : text;
  }

  /**
   * Concatenates input strings to single string.
   *
   * @param strs strings to be concatenated in order given
   * @return result string of concatenated values
   */
  private String compose(String... strs) {
    StringBuilder strb = new StringBuilder();
    for (String s : strs) {
      strb.append(s);
    }
    return strb.toString();
  }

}
