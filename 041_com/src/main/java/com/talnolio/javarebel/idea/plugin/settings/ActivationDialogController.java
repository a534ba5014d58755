/*
 * Drives the license activation dialog: it opens the dialog with a licensing status and forwards
 * trial registration, activation codes, license files and license server requests to the licensing
 * service. Each request runs on one background executor, so requests run one after another, off
 * the calling thread. Results are trace-logged. Activation-finished events reach the open dialog
 * on the Swing event thread through the static dialog field, which showDialog sets before
 * registering this controller as a listener.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.InitialDataProvider;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class ActivationDialogController implements JRebelActivationDialog.Controller, JRebelLicensing.ActivationFinishedListener {

  private static Log log = LoggerManager.getInstance().getLogger("License");

  /**
   * Shared by all controllers; holds the most recently opened dialog, which onActivationFinished
   * updates.
   */
  private static IdeaJRebelActivationDialog dialog;
  /**
   * Has a single thread, so activation and trial requests never overlap.
   */
  private static Executor executor = Executors.newSingleThreadExecutor();

  public static void showDialog(int forceTabIndex) {
    ActivationDialogController controller = new ActivationDialogController();
    LicensingStatus licensingStatus = Watcher.getLastLicensingStatus();
    // When the preferred source is a license server or myJRebel, a cached status from Watcher is
    // reused instead of asking the service again. Example: with no cached status, or with neither
    // preference set, getLicensingStatus is called.
    boolean isGetLicensingStatusSometimesSuperSlow = LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel();
    if (licensingStatus == null || !isGetLicensingStatusSometimesSuperSlow) {
      licensingStatus = licensing().getLicensingStatus();
    }
    dialog = new IdeaJRebelActivationDialog(Util.findVisibleFrame(), controller, licensingStatus, forceTabIndex);
    // The listener is registered only around showDialog and removed once it returns, so status
    // updates reach this dialog only during that window.
    JRebelLicensing.addActivationFinishedListener(controller);
    dialog.showDialog();
    JRebelLicensing.removeActivationFinishedListener(controller);
  }

  private static JRebelLicensing licensing() {
    return JRebelIntegration.getInstance().getLicensing();
  }

  public IDEContextType getIDEContext() {
    return IDEContextType.IDEA;
  }

  public boolean isTrialRegistrationAvailable() {
    return Watcher.isTrialRegistrationAPIAvailable();
  }

  /**
   * Any exception from registration is logged rather than thrown, so the executor keeps taking
   * later requests.
   */
  public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, final TrialRegistrationFormData formData) {
    executor.execute(new Runnable() {
      public void run() {
        try {
          Either<String, Licensing.SDKLicenseInfo> result = JRebelIntegration.getInstance().getLicensing().registerTrial(formData);
          LicenseUtils.traceLog(new LicensingStatus(result));
        } catch (Exception e) {
          log.error(e);
        }
      }
    });
  }

  public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, String defaultLink) {
    WebLink.browse("http://vendor.example/software/eula/");
  }

  public void onButtonCancel(JRebelLicenseActivationPanel panel) {
  }

  /**
   * The pasted text is activated as a token with no email.
   */
  public void onButtonActivate(JRebelTrialOfflineActivationPanel panel, final String text) {
    executor.execute(new Runnable() {
      public void run() {
        try {
          Either<String, Licensing.SDKLicenseInfo> result = licensing().activateLicenseToken(text, null);
          LicenseUtils.traceLog(new LicensingStatus(result));
        } catch (Exception e) {
          log.error(e);
        }
      }
    });
  }

  public void onButtonActivate_async(JRebelLicenseActivationPanel panel, final JRebelLicenseActivationPanel.Data data) {
    executor.execute(new Runnable() {
      public void run() {
        try {
          Either<String, Licensing.SDKLicenseInfo> result;
          // The panel's mode picks the call. Activation code and license server both go through
          // activateLicenseToken: the code is sent alone, while the server address is sent
          // together with the email. A license file goes through activateLicenseFile. An unknown
          // mode throws an Error, which the Exception handler below does not catch.
          switch (data.getMode()) {
            case ACTIVATION_CODE:
              result = licensing().activateLicenseToken(data.getActivationCodeText(), null);
              break;
            case LICENSE_FILE:
              result = licensing().activateLicenseFile(data.getLicenseFile());
              break;
            case LICENSE_SERVER:
              result = licensing().activateLicenseToken(data.getLicenseServerAddress(), data.getEmail());
              break;
            default:
              throw new Error("unsupported mode returned");
          }
          LicenseUtils.traceLog(new LicensingStatus(result));
        } catch (Exception e) {
          log.error(e);
        }
      }
    });
  }

  public JRebelLicenseActivationPanel.Data getInitialData() {
    return InitialDataProvider.getInitialData();
  }

  private static JRebelConfiguration conf() {
	  return JRebelConfiguration.getDefault();
  }

  /**
   * This may be invoked off the Swing thread, so the dialog update is posted to the event thread
   * with invokeLater.
   */
  public void onActivationFinished(final LicensingStatus licensingStatus) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          dialog.setLicensingStatus(licensingStatus);
        } catch (Exception e) {
          log.error(e);
        }
      }
    });
  }
  
}
