/*
 * Runs the license activation dialog. A static entry point creates a controller, which builds the
 * dialog, registers itself for activation-finished callbacks and then blocks in showDialog until
 * the dialog closes; only after that does it unregister and resume license notifications. Button
 * callbacks from the dialog's panels pass licensing work to one shared single-thread executor, so
 * it stays off the UI thread and runs in submission order: trial registration, activation code,
 * license file, license server and email resend. Activation results come back through
 * onActivationFinished, which hands them to the dialog on the Swing event thread.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.actions.SupportAction;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupConfigurable;
import com.talnolio.javarebel.idea.plugin.toolwindow.JRebelModulesWindowFactory;
import com.talnolio.javarebel.idea.plugin.util.PluginUtil;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButton;
import org.zeroturnaround.jrebel.ide.common.ui.activation.InitialDataProvider;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

public class ActivationDialogController implements JRebelActivationDialog.Controller, JRebelLicensing.ActivationFinishedListener {

  private static final Log log = Log.getInstance(ActivationDialogController.class);
  /**
   * Null until show assigns it. configureResendEmailButton checks for null before using it; the
   * button listeners and the activation callback use it unchecked.
   */
  private volatile IdeaJRebelActivationDialog dialog;
  /**
   * Set only by showEmailRequestingDialog, just before show. getInitialData passes it to
   * InitialDataProvider, so the panel's initial data reflects the email-requesting mode.
   */
  private volatile boolean isEmailRequestingDialog;

  /**
   * Static, so every controller instance shares this one worker thread. Licensing calls from all
   * dialogs queue up and run one at a time, in the order they were submitted.
   */
  private static final Executor executor = ExecutorUtil.newSingleThreadExecutor("rebel-ide-activation-dialog-%d");

  public static void showDialog() {
    new ActivationDialogController().show();
  }

  public static void showDialog(TabsController.Page pageToOpen) {
    new ActivationDialogController().show(pageToOpen);
  }

  public void show() {
    show(null);
  }

  /**
   * A null page leaves the dialog on whatever page it opens by default; otherwise the dialog
   * switches to the given page before it is shown.
   */
  private void show(TabsController.Page pageToOpen) {
    dialog = new IdeaJRebelActivationDialog(
      UiUtil.findVisibleFrame(),
      this,
      pageToOpen);
    // Once the dialog is disposed, the metrics consent dialog gets its chance to appear if it is
    // required.
    dialog.addDisposeListener(e -> MetricsConsent.getInstance().showDialogIfRequired());
    LicenseNotifier.getInstance().suspendNewNotifications();
    // Registered before the dialog is shown, so activation results that arrive while the modal
    // dialog is open reach onActivationFinished.
    JRebelLicensing.addActivationFinishedListener(this);
    if (pageToOpen != null) {
      dialog.switchToPage(pageToOpen);
    }
    // Because this call blocks, the unregister and resume calls below run only after the dialog
    // has closed.
    dialog.showDialog(); // blocks
    JRebelLicensing.removeActivationFinishedListener(this);
    LicenseNotifier.getInstance().resumeNewNotifications();
  }

  public void showEmailRequestingDialog() {
    isEmailRequestingDialog = true;
    show();
  }

  private JRebelLicensing licensing() {
    // Each call builds a new CLI licensing instance, so no licensing state is kept between handler
    // invocations.
    return new JRebelLicensingCLI();
  }

  @Override
  public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, final TrialRegistrationFormData formData) {
    // Runs on the shared executor. The returned status is only trace-logged here, and an exception
    // is logged rather than rethrown.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          LicensingStatus result = licensing().registerTrial(formData);
          LicenseUtils.traceLog(result);
        }
        catch (Exception e) {
          log.error(e);
        }
      }
    });
  }

  @Override
  public void onButtonActivate(JRebelTrialOfflineActivationPanel source, final String text) {
    // Despite the name lacking the _async suffix, this also runs on the executor. The text is
    // treated as a license token, with a null email.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          LicensingStatus result = licensing().activateLicenseToken(text, null);
          LicenseUtils.traceLog(result);
        }
        catch (Exception ex) {
          log.error(ex);
        }
      }
    });
  }

  @Override
  public void onButtonActivate_async(JRebelLicenseActivationPanel source, final JRebelLicenseActivationPanel.Data data) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          LicensingStatus result;
          // Both activation code and license server go through activateLicenseToken. The server
          // case passes the server address as the token and the email as the second argument; a
          // license file uses activateLicenseFile.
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
              // Error is not an Exception, so the catch below does not handle it; it propagates
              // out of the executor task.
              throw new Error("unsupported mode returned");
          }
          LicenseUtils.traceLog(result);
        }
        catch (Exception ex) {
          log.error(ex);
        }
      }
    });
  }

  @NotNull
  @Override
  public JRebelLicenseActivationPanel.Data getInitialData() {
    // Initial values come from the stored preferences and the default JRebel configuration.
    InitialDataProvider provider = new InitialDataProvider(PreferencesWrapper.getInstance(), JRebelConfiguration.getDefault());
    provider.setEmailRequestingDialog(isEmailRequestingDialog);
    JRebelLicenseActivationPanel.Data initialData = provider.getInitialData();
    return initialData;
  }

  // may be called off the EDT, so the dialog is updated via invokeLater
  @Override
  public void onActivationFinished(final LicensingStatus licensingStatus) {
    log.info("onActivationFinished with: " + licensingStatus);
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // An exception while updating the dialog is logged instead of propagating on the event
        // thread.
        try {
          dialog.setActivationLicensingStatus(licensingStatus);
        }
        catch (Exception ex) {
          log.error(ex);
        }
      }
    });
  }

  private void onEnableProjectsButtonClick() {
    // Records that the startup settings were visited while activated. Opening the modules window
    // is queued as a later event, so it runs after the dialog.dispose() call below has returned.
    PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        JRebelModulesWindowFactory.openJRebelModulesWindow(null);
      }
    });
    dialog.dispose();
  }

  @Override
  public void onJRebelConfigurationButtonClick() {
    StartupConfigurable.open();
  }

  public void onCloseClick() {
    dialog.dispose();
  }

  @Override
  public void configureCloseButtonForValidLicense(ActivationPanelButton closeButton, LicenseChangeTracker licenseChangeTracker) {
    log.info("configureCloseButtonForValidLicense");
    // A first-time activation or a trial turns the close button into "enable projects", which also
    // opens the modules window. Any other valid license gets a plain close button.
    if (licenseChangeTracker.isLicenseActivatedForFirstTime() || licenseChangeTracker.isTrialActivated()) {
      closeButton.configure(ActivationPanelButton.Content.ENABLE_PROJECTS, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onEnableProjectsButtonClick();
        }
      });
    } else {
      closeButton.configure(ActivationPanelButton.Content.CLOSE,
          new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
              onCloseClick();
            }
          }
      );
    }
  }

  @Override
  public void configureBuyLicenseButton(final ActivationPanelButton button, Runnable runnable) {
  }

  @Override
  public void configureSupportButton(ActivationPanelButton supportButton) {
    supportButton.configure(ActivationPanelButton.Content.CONTACT_SUPPORT,
      e -> {
        // The project is guessed from the button's UI context; the result is passed to the support
        // dialog as is.
        Project project = PluginUtil.guessCurrentProject(supportButton);
        SupportAction.openDialog(project);
      }
    );
  }

  @Override
  public void configureResendEmailButton(ActivationPanelButton resendEmailButton) {
    resendEmailButton.configure(ActivationPanelButton.Content.RESEND_EMAIL,
        e -> {
          // The resend is queued on the executor, and the dialog is disposed at once without
          // waiting for the result.
          executor.execute(
            () -> Watcher.getLicensing().resendEmailVerification()
          );
          dialog.dispose();
        }
    );

    // When the dialog exists, the resend button becomes its default button, so pressing Enter
    // triggers it.
    if (dialog != null) {
      dialog.getRootPane().setDefaultButton(resendEmailButton);
    }
  }

  @Override
  public void configureCloseButton(final ActivationPanelButton closeButton, Runnable runnable) {
  }

}
