/*
 * Drives the JRebel activation dialog for the standalone wizard. show builds a hidden owner frame
 * (none on macOS) and constructs the controller, which creates the JRebelActivationDialog and
 * registers the metrics consent prompt; show then displays the dialog. While the dialog is up,
 * license notifications are suspended and an activation-finished listener pushes each new status
 * into the dialog. Button callbacks from the dialog's panels run the licensing calls on the shared
 * scheduler's executor, set the resulting status on the dialog and then ask MetricsConsent whether
 * to show the consent prompt. The static frame is shared between show and showDialog, which
 * disposes it when the dialog returns.
 */
package com.talnolio.config.gui.activation;

import java.awt.Dialog;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButton;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * Controller for {@link JRebelActivationDialog}.
 */
public class ActivationDialog implements JRebelActivationDialog.Controller {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ActivationDialog.class);

  final JRebelActivationDialog activationDialog;
  
  /**
   * Owner frame for the dialog, null on macOS; set by show and disposed in showDialog's finally
   * block.
   */
  private static JFrame theFrame;
  
  public static void show() {

    if (isMac()) { 
      // no owner frame on mac
      theFrame = null;
    } else {
      theFrame = new JFrame("Activate JRebel");
      // The frame sits off-screen at zero size with no decorations so it is never seen; it only
      // serves as the dialog's owner and carries the icon, and closing it exits the JVM.
      theFrame.setBounds(-1000, -1000, 0, 0);
      theFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      theFrame.setUndecorated(true);
      try {
        // A failed read only logs the IOException; the frame is still shown, without an icon.
        theFrame.setIconImage(ImageIO.read(ActivationDialog.class.getClassLoader().getResourceAsStream("icon.png")));
      } catch (IOException ex) {
        log.error(ex);
      }
      theFrame.setVisible(true);
    }
    
    ActivationDialog dlg = new ActivationDialog(theFrame);
    dlg.showDialog();
  }

  private void showDialog() {
    // Notifications stay suspended while the dialog is showing; the finally block resumes them.
    LicenseNotifier.getInstance().suspendNewNotifications();
    // listen for activation finished
    JRebelLicensing.ActivationFinishedListener listener = status -> onActivationFinished(this, status);
    JRebelLicensing.addActivationFinishedListener(listener);
    try {
      activationDialog.showDialog();
    } finally {
      // Cleanup runs even if showDialog throws: the listener is removed so later activations no
      // longer touch this dialog, and the owner frame, if any, is disposed.
      JRebelLicensing.removeActivationFinishedListener(listener);
      LicenseNotifier.getInstance().resumeNewNotifications();
      if (theFrame != null) {
        theFrame.dispose();
      }
    }
  }
  
  private static boolean isMac() {
    return SystemUtils.IS_OS_MAC;
  }
  
  private ActivationDialog( final JFrame frame) {
    activationDialog = new JRebelActivationDialog(frame, this);

    // Application-modal, so it blocks input to the app's other windows, including the hidden owner
    // frame.
    activationDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    activationDialog.setAlwaysOnTop(false);
    if (frame != null) {
      // When the hidden owner frame gains focus, the dialog is raised so it is not left behind the
      // frame.
      frame.addFocusListener(new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
          activationDialog.toFront();
        }
      });
    }

    try {
      Image image = ImageIO.read(ActivationDialog.class.getClassLoader().getResourceAsStream("icon.png"));
      activationDialog.setIconImage(image);
      // The same icon goes to the dialog and to TaskbarUtil.setDockImage; on a read failure
      // neither is set and construction continues.
      TaskbarUtil.setDockImage(image);
    } catch (IOException ex) {
      log.error(ex);
    }

    // The button handlers call showDialogIfRequired from executor threads, so the consent prompt
    // is handed to SwingUtils.safeSwingOperation and shown over the activation dialog, with the
    // callback receiving the answer.
    MetricsConsent.init(new MetricsConsent.DialogResultProvider() {
      @Override
      public void openDialog(final MetricsConsent.DialogResultCallback callback) {
        SwingUtils.safeSwingOperation(new Runnable() {
          @Override
          public void run() {
            MetricsConsentDialog.showDialog(activationDialog, callback);
          }
        });
      }
    });
 }
  
  private void close() {
    activationDialog.dispose();
  }

  @Override
  public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, final TrialRegistrationFormData formData) {
    log.info("onButtonStartTrial_async: " + formData);
    // Registration runs off the Swing thread; its status replaces the dialog's, and only after
    // that is the consent prompt considered.
    asyncRun(new Runnable() {
      @Override
      public void run() {
        activationDialog.setLicensingStatus(getLicensing().registerTrial(formData));
        // trial registered. time check
        MetricsConsent.getInstance().showDialogIfRequired();
      }
    });
  }

  @Override
  public void onButtonActivate(JRebelTrialOfflineActivationPanel panel, final String text) {
    log.info("onButtonActivate: " + text);
    asyncRun(new Runnable() {
      @Override
      public void run() {
        // The offline trial panel's text is activated as a license token with no email, the same
        // call activateForPasted makes.
        activationDialog.setLicensingStatus(getLicensing().activateLicenseToken(text, null));
        // token activated. time check
        MetricsConsent.getInstance().showDialogIfRequired();
      }
    });
  }

  @Override
  public void onButtonActivate_async(final JRebelLicenseActivationPanel panel, final JRebelLicenseActivationPanel.Data data) {
    log.info("onButtonActivate_async: " + data);

    // Captured for the anonymous Runnable, where plain this would refer to the Runnable.
    final ActivationDialog theDialog = this;
    Runnable runnable = new Runnable() {
      @Override
      public String toString() {
        return "JRebel License activation";
      }

      @Override
      public void run() {
        try {
          LicensingStatus result;
          // Picks the activation path from the panel's mode; LICENSE_SERVER sends the server
          // address plus email through the same token call as a pasted code.
          switch (data.getMode()) {
            case ACTIVATION_CODE:
              result = activateForPasted(data);
              break;
            case LICENSE_FILE:
              result = activateForFile(data);
              break;
            case LICENSE_SERVER:
              result = activateForLicenseServer(data);
              break;
            default:
              // An Error is not caught by the catch below, so an unknown mode escapes the task
              // instead of showing as a panel message.
              throw new Error("unsupported mode returned");
          }
          theDialog.activationDialog.setLicensingStatus(result);
          // license activated. time check
          MetricsConsent.getInstance().showDialogIfRequired();
        } catch (Exception ex) {
          // Any exception from activation becomes an error message on the panel, skipping the
          // status update and consent check; a null or empty message is replaced by a generic one.
          String message = StringUtils.isEmpty(ex.getMessage()) ? "Unexpected error during activation" : ex.getMessage();
          panel.showMessage(new ActivationPanelMessage(message, ActivationPanelMessage.Type.ERROR));
        }
      }
    };
    asyncRun(runnable);
  }

  private void asyncRun(Runnable runnable) {
    // Every licensing call from a button goes through here, so it runs on the shared scheduler's
    // executor rather than the Swing event thread.
    SharedScheduler.getExecutor().execute(runnable);
  }

  @Override
  @NotNull
  public JRebelLicenseActivationPanel.Data getInitialData() {
    // Starting values come from the default JRebel configuration and stored preferences; init runs
    // first so the values below are read from an initialized config.
    JRebelConfiguration config = JRebelConfiguration.getDefault();
    // make sure the config is initialized
    config.init();
    // activation token
    String activationCode = getActivationCode();
    // license file
    File licenseFile = config.licenseFile().getValueOrDefault();
    String licenseUrl = config.licenseServerUrl().getValueOrDefault();
    String licenseEmail = config.licenseServerEmail().getValueOrDefault();
    // Mode mapping: no stored preference or 1 gives LICENSE_SERVER, 0 gives LICENSE_FILE, and any
    // other number, such as 2 or -1, gives ACTIVATION_CODE.
    Integer modenum = config.preferredLicense().getValueOrDefault();
    JRebelLicenseActivationPanel.Mode mode;
    if (modenum == null) {
      mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
    } else {
      switch (modenum) {
        case 0:
          mode = JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
          break;
        case 1:
          mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
          break;
        default:
          mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
      }      
    }

    return new JRebelLicenseActivationPanel.Data(mode, activationCode, licenseFile, licenseUrl, licenseEmail);
  }

  private String getActivationCode() {
    // The stored token is raw bytes shown as Base64, so bytes 01 02 03 become "AQID"; with no
    // stored token the field starts empty.
    byte[] authToken = PreferencesWrapper.getInstance().getPrefs().getBytes("jr_authentication_token");
    return authToken == null ? "" : Base64.encodeBase64String(authToken);
  }

  @NotNull
  private LicensingStatus activateForFile(JRebelLicenseActivationPanel.Data data) {
    return getLicensing().activateLicenseFile(data.getLicenseFile());
  }

  private LicensingStatus activateForPasted(JRebelLicenseActivationPanel.Data data) {
    return getLicensing().activateLicenseToken(data.getActivationCodeText(), null);
  }

  private LicensingStatus activateForLicenseServer(JRebelLicenseActivationPanel.Data data) {
    // The server address is passed in the token position and the email as the second argument,
    // where the pasted-code path passes null.
    return getLicensing().activateLicenseToken(data.getLicenseServerAddress(), data.getEmail());
  }

  /**
   * @return JRebel licensing instance
   */
  private JRebelLicensing getLicensing() {
    return JRebelLicensing.getInstance();
  }

  /**
   * The standalone wizard has no configuration screen to open.
   */
  @Override
  public void onJRebelConfigurationButtonClick() {
  }

  /**
   * Shared by the Close and Resend buttons; it only disposes the dialog, while listener removal
   * and frame disposal happen in showDialog's finally block.
   */
  public void onCloseClick() {
    // just close
    activationDialog.dispose();
  }

  @Override
  public void configureCloseButtonForValidLicense(ActivationPanelButton closeButton, LicenseChangeTracker licenseChangeTracker) {
    // The license change tracker is not used; the button just closes the dialog.
    closeButton.configure( ActivationPanelButton.Content.CLOSE, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onCloseClick();
      }
    });
  }

  /**
   * The standalone wizard offers no purchase or support screens: these buttons stay as they are.
   */
  @Override
  public void configureBuyLicenseButton(ActivationPanelButton button, Runnable runnable) {
  }

  @Override
  public void configureSupportButton(ActivationPanelButton supportButton) {
  }

  @Override
  public void configureResendEmailButton(ActivationPanelButton resendEmailButton) {
    resendEmailButton.configure(ActivationPanelButton.Content.RESEND_EMAIL, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Requests a new verification email, then closes the dialog.
        getLicensing().resendEmailVerification();
        onCloseClick();
      }
    });
  }

  @Override
  public void configureCloseButton(ActivationPanelButton closeButton, Runnable runnable) {
    // The supplied runnable is ignored; Close only disposes the dialog.
    closeButton.configure(ActivationPanelButton.Content.CLOSE, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onCloseClick();
      }
    });
  }

  static void onActivationFinished(final ActivationDialog dialog, final LicensingStatus status) {
    // The listener may fire on any thread, so the status update is posted to the Swing event
    // thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        dialog.activationDialog.setLicensingStatus(status);
      }
    });
  }
}
