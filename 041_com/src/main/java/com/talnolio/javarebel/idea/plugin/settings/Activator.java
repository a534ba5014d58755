/*
 * Activates a JRebel license from one of three user inputs and then updates local license state to
 * match the result. The selected index picks the source: 0 is a license file, 1 is a URL token and
 * 2 is a code token. A successful result shows a popup and starts or stops seat reservation. A
 * missing input or an invalid license makes the license check forget its state. The listener is
 * notified at the end of every run.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.ActivationPopup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public class Activator implements Runnable {
  private static Log              log = LoggerManager.getInstance().getLogger("Settings");

  private int                     selected;
  private String                  licenseUrl;
  private String                  licenseFile;
  private String                  licenseCode;
  private ActivationListener      activationListner;
  private ActionListener          ifEvaluationLicense;

  /**
   * All three inputs are trimmed here, so input made only of whitespace counts as empty in run.
   * For example, a file path of "  " becomes "" and no activation is attempted.
   */
  public Activator(final ActionListener ifEvaluationLicense, final int selected, @NotNull final String licenseUrl,
      @NotNull final String licenseFile, @NotNull final String licenseCode, @NotNull ActivationListener listener) {
    this.ifEvaluationLicense = ifEvaluationLicense;
    this.selected = selected;
    this.licenseUrl = licenseUrl.trim();
    this.licenseFile = licenseFile.trim();
    this.licenseCode = licenseCode.trim();
    this.activationListner = listener;
  }

  public void run() {
    log.debug("Attempting activation of JRebel ..");
    // The IDE proxy state is refreshed before any licensing call is made below.
    JRebelIntegration.getInstance().refreshIdeProxyState();

    Either<String, Licensing.SDKLicenseInfo> result = null;
    final JRebelLicensing licensing = JRebelIntegration.getInstance().getLicensing();
    // Only the input matching the selected index is used. If that input is empty, result stays
    // null. For example, selected 1 with an empty URL skips every branch, even when a file path is
    // filled in.
    if (this.selected == 1 && this.licenseUrl != null && !this.licenseUrl.isEmpty()) {
      result = licensing.activateLicenseToken(this.licenseUrl);
    } else if (this.selected == 0 && this.licenseFile != null && !this.licenseFile.isEmpty()) {
      result = licensing.activateLicenseFile(new File(this.licenseFile));
    } else if (this.selected == 2 && this.licenseCode != null && !this.licenseCode.isEmpty()) {
      result = licensing.activateLicenseToken(this.licenseCode);

      // The anonymous Runnable can only capture effectively final locals, and result is assigned
      // more than once, so it is copied here.
      final Either<String, Licensing.SDKLicenseInfo> finalResult = result;
      // This settings refresh and evaluation check are posted to the Swing event thread, and only
      // the code-token branch does this.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          JRebelSettingsComponent.getInstance().refresh();
          if (finalResult.isRight() && finalResult.getRight().getLicenseSource() == 5) {
            File file = new File(JRebelCommon.getUserHomeDir(), "jrebel.lic");
            if (file.exists()) {
              // The absolute path of the license file in the user's home directory is passed to
              // the listener as the event's command string.
              ifEvaluationLicense.actionPerformed(new ActionEvent("no-source-dont-ask", 1001, file.getAbsolutePath()));
            }
          }
        }
      });
    }
    // A null result means no activation was tried. A result that is not right skips both branches,
    // so only the listener below reacts to it.
    if (result == null) {
      LicenseCheck.getInstance().forget();
    } else if (result.isRight()) {
      new ActivationPopup(result).show();
      Licensing.SDKLicenseInfo info = result.getRight();

      if (info.isValid()) {
        // Only floating licenses that are not leased offline hold a seat on the license server
        if (info.getLicenseSource() == 3) {
          if (info.isOfflineLease()) {
            LicenseServerUtils.stopReservingSeat();
          } else {
            LicenseServerUtils.startReservingSeat();
          }
        } else {
          LicenseServerUtils.stopReservingSeat();
        }
      } else {
        LicenseCheck.getInstance().forget();
      }
    }

    // The listener is called on every path, whether activation succeeded, failed or was skipped.
    activationListner.onActivationChanged();
  }
}
