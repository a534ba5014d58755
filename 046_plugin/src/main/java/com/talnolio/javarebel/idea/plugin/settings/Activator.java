/*
 * Performs one license activation, choosing the source by the selected index and using the
 * licensing object from the integration singleton, as a Runnable that runs off the UI thread. A
 * valid result gets a success popup. The cached license check is reset when nothing was activated
 * or when the returned license is invalid. The listener is called on every path. The
 * activation-code path also queues a settings refresh on the Swing event thread, which may run
 * after the listener has been notified.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.ActivationPopup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Class for activating JRebel using provided information and notifying everyone that they need to refresh.
 */
public class Activator implements Runnable {

  private static final Log log = Log.getInstance(Activator.class);

  private int selected;

  private String licenseUrl;

  private String licenseFile;

  private String licenseCode;

  private ActivationListener activationListner;

  private ActionListener ifEvaluationLicense;

  public Activator(ActionListener ifEvaluationLicense, int selected, @NotNull String licenseUrl, @NotNull String licenseFile, @NotNull String licenseCode, @NotNull ActivationListener listener) {
    this.ifEvaluationLicense = ifEvaluationLicense;
    this.selected = selected;
    // Trimming turns whitespace-only input into an empty string, so run() treats it as missing and
    // activates nothing.
    this.licenseUrl = licenseUrl.trim();
    this.licenseFile = licenseFile.trim();
    this.licenseCode = licenseCode.trim();
    this.activationListner = listener;
  }

  /**
   * Instance method to run in thread.
   */
  public void run() {
    log.debug("Attempting activation of JRebel ..");

    // selected: 0 = license file, 1 = license server URL, 2 = activation code
    LicensingStatus result = null;
    JRebelLicensing licensing = JRebelIntegration.getInstance().getLicensing();
    if (selected == 1 && licenseUrl != null && !licenseUrl.isEmpty()) {
      // The URL and code paths both call activateLicenseToken with a null second argument; only
      // the file path uses activateLicenseFile.
      result = licensing.activateLicenseToken(licenseUrl, null);
    } else if (selected == 0 && licenseFile != null && !licenseFile.isEmpty()) {
      result = licensing.activateLicenseFile(new File(licenseFile));
    } else if (selected == 2 && licenseCode != null && !licenseCode.isEmpty()) {
      result = licensing.activateLicenseToken(licenseCode, null);
      // result is assigned more than once, so it is copied to a final local that the anonymous
      // Runnable can capture.
      final LicensingStatus finalResult = result;
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          JRebelSettingsComponent.getInstance().refresh();
          if (finalResult.isValid() && finalResult.license.getLicenseSource() == 5) {
            File file = new File(JRebelCommon.getUserHomeDir(), "jrebel.lic");
            if (file.exists()) {
              // For a valid source-5 license with jrebel.lic in the user home, the file's absolute
              // path is passed to the callback as the action command.
              ifEvaluationLicense.actionPerformed(new ActionEvent("no-source-dont-ask", ActionEvent.ACTION_FIRST, file.getAbsolutePath()));
            }
          }
        }
      });
    }

    // Activation notification.
    if (result == null) {
      // Clearing the cached flag makes the next LicenseCheck.isProbablyValid() call validate
      // synchronously instead of returning true at once.
      LicenseCheck.getInstance().forget();
    } else if (result.isValid()) {
      new ActivationPopup(result).show();
      // Update that we don't have license anymore.
      Licensing.SDKLicenseInfo licenseInfo = result.license;
      // A status can be valid while the license it carries is not; in that case the cached check
      // is reset too.
      if (!licenseInfo.isValid()) {
        LicenseCheck.getInstance().forget();
      }
    }

    activationListner.onActivationChanged();

  }

}
