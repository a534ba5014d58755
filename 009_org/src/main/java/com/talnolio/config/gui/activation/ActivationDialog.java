/*
 * Runs the JRebel activation dialog as a standalone window and answers its controller callbacks.
 * show builds an optional hidden owner frame, constructs the dialog and blocks in showDialog, then
 * cleans up. Button callbacks hand licensing calls to the shared scheduler so the UI thread does
 * not wait on them, and they push each resulting LicensingStatus back into the dialog.
 * getInitialData pre-fills the form from the saved JRebel configuration and preferences.
 */
package com.talnolio.config.gui.activation;

import java.awt.Dialog;
import java.awt.Image;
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
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;

public class ActivationDialog implements JRebelActivationDialog.Controller {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ActivationDialog.class);

  /**
   * The single dialog this controller drives; every callback reports its result back into it.
   */
  private final JRebelActivationDialog activationDialog;

  /**
   * Static so that both the cleanup in showDialog and the owner passed to the constructor refer to
   * the same frame; it stays null on macOS.
   */
  private static JFrame theFrame;

  public static void show() {
    if (isMac()) {
      // On macOS no owner frame is made. The dialog gets a null owner, and both the focus listener
      // and the frame dispose are skipped.
      theFrame = null;
    }
    else {
      theFrame = new JFrame("Activate JRebel");
      // Off screen, zero size and undecorated, so the frame only acts as the dialog's owner and
      // icon holder.
      theFrame.setBounds(-1000, -1000, 0, 0);
      theFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      theFrame.setUndecorated(true);
      try {
        theFrame.setIconImage(ImageIO.read(ActivationDialog.class.getClassLoader().getResourceAsStream("icon.png")));
      }
      catch (IOException ex) {
        log.error(ex);
      }
      theFrame.setVisible(true);
    }

    // The constructor reads theFrame's current value, so it must run after the frame is set up
    // above.
    ActivationDialog dlg = new ActivationDialog(theFrame);
    dlg.showDialog();
  }

  private void showDialog() {
    // Licensing results may arrive on another thread, so the status is re-posted to the event
    // dispatch thread before the dialog is updated.
    JRebelLicensing.ActivationFinishedListener listener = status -> SwingUtilities.invokeLater(
            () -> activationDialog.setLicensingStatus(status)
    );
    JRebelLicensing.addActivationFinishedListener(listener);
    try {
      // The finally block runs once this returns or throws. It removes the listener and disposes
      // the owner frame.
      activationDialog.showDialog();
    }
    finally {
      JRebelLicensing.removeActivationFinishedListener(listener);
      if (theFrame != null) {
        theFrame.dispose();
      }
    }
  }

  private static boolean isMac() {
    return SystemUtils.IS_OS_MAC;
  }

  private ActivationDialog(JFrame frame) {
    activationDialog = new JRebelActivationDialog(frame, this);
    // Application-modal, so other windows of the tool are blocked while it is open.
    activationDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    activationDialog.setAlwaysOnTop(false);
    if (frame != null) {
      // Clicking the hidden owner frame brings the dialog forward instead.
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
      // The same icon is also offered to the taskbar or dock; an unreadable icon is only logged.
      TaskbarUtil.setDockImage(image);
    }
    catch (IOException ex) {
      log.error(ex);
    }
  }

  private void close() {
    activationDialog.dispose();
  }

  @Override
  public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, TrialRegistrationFormData formData) {
    log.info("onButtonStartTrial_async: " + formData);
    // Runs on the shared scheduler, and the status returned by registerTrial goes straight to the
    // dialog.
    Runnable runnable = () -> activationDialog.setLicensingStatus(getLicensing().registerTrial(formData));
    asyncRun(runnable);
  }

  @Override
  public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, String defaultLink) {
    log.info("onUserOpensLicenseAgreement: " + defaultLink);
    BrowserUtil.silentOpenLink(defaultLink);
  }

  @Override
  public void onButtonActivate(JRebelTrialOfflineActivationPanel panel, String text) {
    log.info("onButtonActivate");
    // The null second argument means a plain token with no email, the same call that
    // activateForPasted makes.
    Runnable runnable = () -> activationDialog.setLicensingStatus(getLicensing().activateLicenseToken(text, null));
    asyncRun(runnable);
  }

  @Override
  public void onButtonCancel(JRebelLicenseActivationPanel panel) {
    log.info("onButtonCancel()");
    close();
  }

  @Override
  public void onButtonActivate_async(JRebelLicenseActivationPanel panel, JRebelLicenseActivationPanel.Data data) {
    log.info("onButtonActivate_async: " + data);
    // Kept so the anonymous Runnable can reach this controller, since this inside it refers to the
    // Runnable.
    final ActivationDialog theDialog = this;
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          LicensingStatus result;
          // Picks the activation route from the mode chosen on the panel: pasted code, license
          // file or license server.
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
              // An Error like this one is not an Exception, so the catch below does not handle it.
              throw new Error("unsupported mode returned");
          }
          theDialog.activationDialog.setLicensingStatus(result);
        }
        catch (Exception ex) {
          // A null or empty exception message is replaced by a generic one, and the error is shown
          // on the panel rather than set as a licensing status.
          String message = StringUtils.isEmpty(ex.getMessage()) ? "Unexpected error during activation" : ex.getMessage();
          panel.showMessage(new ActivationPanelMessage(message, ActivationPanelMessage.Type.ERROR));
        }
      }

      // Gives the task a fixed readable name instead of the default class-and-hash string.
      @Override
      public String toString() {
        return "JRebel License activation";
      }
    };

    asyncRun(runnable);
  }

  /**
   * Every licensing call from the buttons goes through here, off the event dispatch thread.
   */
  private void asyncRun(Runnable runnable) {
    SharedScheduler.getExecutor().execute(runnable);
  }

  /**
   * Left empty; the button does nothing in the standalone tool.
   */
  @Override
  public void onJRebelConfigurationButtonClick() {
  }

  @Override
  @NotNull
  public JRebelLicenseActivationPanel.Data getInitialData() {
    JRebelConfiguration config = JRebelConfiguration.getDefault();
    // The fields below are read only after reinit on the default configuration.
    config.reinit();
    String activationCode = getActivationCode();
    File licenseFile = config.licenseFile().getValueOrDefault();
    String licenseUrl = config.licenseServerUrl().getValueOrDefault();
    String licenseEmail = config.licenseServerEmail().getValueOrDefault();
    Integer preferredMode = config.preferredLicense().getValueOrDefault();
    JRebelLicenseActivationPanel.Mode mode;
    // Maps the stored preference: 0 gives LICENSE_FILE, 1 gives LICENSE_SERVER, and null or any
    // other value gives ACTIVATION_CODE. For example, a stored 1 opens the form on the server tab.
    if (preferredMode == null) {
      mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
    }
    else {
      switch (preferredMode) {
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
    byte[] authToken = PreferencesWrapper.getInstance().getPrefs().getBytes("jr_authentication_token");
    // The stored token bytes are shown as Base64 text; with no stored token, the field starts
    // empty.
    return authToken == null ? "" : Base64.encodeBase64String(authToken);
  }

  @NotNull
  private LicensingStatus activateForFile(JRebelLicenseActivationPanel.Data data) throws Licensing.ActivationException {
    return getLicensing().activateLicenseFile(data.getLicenseFile());
  }

  private LicensingStatus activateForPasted(JRebelLicenseActivationPanel.Data data) throws Licensing.ActivationException {
    return getLicensing().activateLicenseToken(data.getActivationCodeText(), null);
  }


  private LicensingStatus activateForLicenseServer(JRebelLicenseActivationPanel.Data data) throws Licensing.ActivationException {
    // The server address goes in the token slot, with the email as the second argument.
    return getLicensing().activateLicenseToken(data.getLicenseServerAddress(), data.getEmail());
  }

  private JRebelLicensing getLicensing() {
    return JRebelLicensing.getInstance();
  }

}
