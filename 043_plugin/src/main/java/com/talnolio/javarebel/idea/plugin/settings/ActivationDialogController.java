/*
 * Opens the licensing dialog and carries out the user's activation requests. showDialog reads the
 * last licensing status in a modal progress task, builds the dialog with it, and listens for
 * activation results only while the dialog is shown. Button callbacks queue licensing calls on one
 * background thread. Each finished activation is passed back to the dialog on the Swing event
 * thread through onActivationFinished. The dialog is kept in a static field that all controller
 * instances share.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupConfigurable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.InitialDataProvider;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class ActivationDialogController implements JRebelActivationDialog.Controller,
  JRebelLicensing.ActivationFinishedListener {
  private static final Log log = Log.getInstance(ActivationDialogController.class);

  /**
   * Set by each showDialog call and read by onActivationFinished, so it always holds the most
   * recently opened dialog.
   */
  private static IdeaJRebelActivationDialog dialog = null;

  /**
   * One thread runs the queued licensing calls one at a time, in submission order, off the UI
   * thread.
   */
  private static Executor executor = Executors.newSingleThreadExecutor();

  public static void showDialog(int forceTabIndex) {
    // Carries the status out of the task's run method back to the calling thread.
    final AtomicReference<LicensingStatus> theStatus = new AtomicReference<LicensingStatus>();
    final Task theTask = new Task.Modal(null, "JRebel licensing state", false) {
      @Override
      public void run(@NotNull ProgressIndicator progressIndicator) {
        progressIndicator.setText("Getting JRebel licensing state");
        progressIndicator.setIndeterminate(true);

        theStatus.set(Watcher.getLastLicensingStatus());
      }
    };

    // The status is read right after this returns, so the code relies on the modal task having
    // finished by then.
    ProgressManager.getInstance().run(theTask);

    final ActivationDialogController controller = new ActivationDialogController();
    dialog = new IdeaJRebelActivationDialog(
        Util.findVisibleFrame(),
        controller,
        theStatus.get(),
        forceTabIndex);
    // Registered just before showing and removed once showDialog returns, so only results arriving
    // while the dialog is open update it.
    JRebelLicensing.addActivationFinishedListener(controller);

    dialog.showDialog();
    JRebelLicensing.removeActivationFinishedListener(controller);
  }

  private static JRebelLicensing licensing() {
    return JRebelIntegration.getInstance().getLicensing();
  }

  @Override
  public IDEContextType getIDEContext() {
    return IDEContextType.IDEA;
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    return Watcher.isTrialRegistrationAPIAvailable();
  }

  @Override
  public void onButtonStartTrial_async(
      JRebelTrialOnlineActivationPanel source,
      final TrialRegistrationFormData formData) {
    // Registers the trial in the background; the result is only traced here, and failures are
    // logged rather than shown.
    executor.execute(new Runnable() {
      public void run() {
        try {
          LicensingStatus result = JRebelIntegration.getInstance().getLicensing().registerTrial(formData);
          LicenseUtils.traceLog(result);
        } catch (Exception ex) {
          log.error(ex);
        }
      }
    });
  }

  @Override
  public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, String defaultLink) {
    // always open link from the static resource; defaultLink is ignored
    WebLink.browse(WebLink.JREBEL_EULA);
  }

  @Override
  public void onButtonCancel(JRebelLicenseActivationPanel panel) {
  }

  @Override
  public void onButtonActivate(JRebelTrialOfflineActivationPanel panel, final String text) {
    executor.execute(new Runnable() {
      public void run() {
        try {
          // Offline activation sends the pasted text as a token with a null second argument.
          LicensingStatus result = licensing().activateLicenseToken(text, null);
          LicenseUtils.traceLog(result);
        } catch (Exception ex) {
          log.error(ex);
        }
      }
    });
  }

  @Override
  public void onButtonActivate_async(JRebelLicenseActivationPanel panel, final JRebelLicenseActivationPanel.Data data) {
    executor.execute(new Runnable() {
      public void run() {
        try {
          LicensingStatus result;
          // Activation code and license server both go through activateLicenseToken; only the
          // server mode passes an email.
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
            // An Error is not an Exception, so an unknown mode escapes the catch below on the
            // executor thread.
            throw new Error("unsupported mode returned");
          }
          LicenseUtils.traceLog(result);
        } catch (Exception ex) {
          log.error(ex);
        }
      }
    });
  }

  @Override
  public JRebelLicenseActivationPanel.Data getInitialData() {
    return InitialDataProvider.getInitialData();
  }

  @Override
  public void onActivationFinished(final LicensingStatus licensingStatus) {
    // Swing components are meant to be changed on the event thread, so the status update is posted
    // there and any failure is logged.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          dialog.setLicensingStatus(licensingStatus);
        } catch (Exception ex) {
          log.error(ex);
        }
      }
    });
  }

  @Override
  public void onJRebelConfigurationButtonClick() {
    StartupConfigurable.open();
  }
}
