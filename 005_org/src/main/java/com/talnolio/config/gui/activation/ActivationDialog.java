/*
 * Drives the standalone activation window. show builds a hidden owner frame (none on macOS),
 * constructs the library's JRebelActivationDialog with a starting licensing status, and disposes
 * the frame once showDialog returns. As the dialog's controller, it receives button events. Trial
 * registration, offline token activation and license-panel activation each run on a named Task
 * thread and push the resulting status back into the dialog. getInitialData prefills the license
 * panel from the configuration tied to the client jar, and every licensing call here goes through
 * JRebelClient.getLicensing.
 */
package com.talnolio.config.gui.activation;

import java.awt.Dialog;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.ObjectUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public class ActivationDialog implements JRebelActivationDialog.Controller {

  /**
   * Shared adapter instance, used here only to log the controller callbacks.
   */
  private final JRebelClientAdapter adapter = StandaloneJRebelClientAdapter.getInstance();

  /**
   * Stored preferred-license codes mapped in getInitialData; a stored 2 has no case there and
   * falls to the activation-code mode.
   */
  private static final int PREF_LICENSE_FILE = 0;
  private static final int PREF_LICENSE_LICSERVER = 1;
  private static final int PREF_LICENSE_MYJREBEL = 2;

  private final JRebelActivationDialog activationDialog;

  final private JRebelClient jrebelClient;

  /**
   * Static owner frame, null on macOS; show sets it and showDialog disposes it when the dialog
   * finishes.
   */
  static private JFrame theFrame;

  public static void show(JRebelClient licensingEngine) {
    if (isMac()) {
      theFrame = null;
    }
    else {
      theFrame = new JFrame("Activate JRebel");
      // Placed off-screen at zero size and undecorated, so it serves only as the dialog's owner
      // and icon carrier; because of EXIT_ON_CLOSE, closing it ends the JVM.
      theFrame.setBounds(-1000, -1000, 0, 0);
      theFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      theFrame.setUndecorated(true);
      // A missing icon.png or a read failure is printed and skipped; the frame is still shown.
      try {
        theFrame.setIconImage(ImageIO.read(ActivationDialog.class.getClassLoader().getResourceAsStream("icon.png")));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      theFrame.setVisible(true);
    }

    // frame is null here on macOS, so the dialog has no owner there.
    ActivationDialog dlg = new ActivationDialog(theFrame, licensingEngine);
    dlg.showDialog();
  }

  /**
   * The finally block disposes the owner frame even if the dialog throws, so the hidden frame does
   * not outlive the dialog.
   */
  private void showDialog() {

    try {
      activationDialog.showDialog();
    } finally {
      if (theFrame != null) {
        theFrame.dispose();
      }
    }
  }

  /**
   * Detects macOS by whether the Apple eawt Application class can be loaded, not by a system
   * property.
   */
  private static boolean isMac() {
    try {
      Class.forName("com.apple.eawt.Application");
      return true;
    } catch (Exception ex) {
      // ignore
      return false;
    }
  }
  /**
   * Uses reflection so this class loads and runs where the Apple extension is absent; any failure
   * just leaves the dock icon unchanged.
   */
  private static void setMacIcon(Image icon) {
    try {
      Class<?> clazz = Class.forName("com.apple.eawt.Application");
      Object app = clazz.getMethod("getApplication").invoke(null);
      app.getClass().getMethod("setDockIconImage", Image.class).invoke(app, icon);
    } catch (Exception ex) {
      // ignore
    }
  }

  private ActivationDialog(JFrame frame, JRebelClient licensing) {
    this.jrebelClient = licensing;

    // The watcher is initialised with the client before its cached status is read.
    Watcher.init(jrebelClient);
    LicensingStatus licensingStatus = Watcher.getLastLicensingStatus();

    // reuse the watcher's cached status for license server / MyJRebel; otherwise query it directly
    boolean isGetLicensingStatusSometimesSuperSlow = LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel();
    // Example: with a license-server preference and a cached status, the direct query is skipped;
    // with a license-file preference, or with no cached status, the licensing status is always
    // fetched again.
    if (licensingStatus == null || !isGetLicensingStatusSometimesSuperSlow) {
      licensingStatus = licensing.getLicensing().getLicensingStatus();
    }
    activationDialog = new JRebelActivationDialog(frame, this, licensingStatus);

    // Application-modal, so the app's other windows take no input while the dialog is open.
    activationDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    activationDialog.setAlwaysOnTop(false);

    // When the hidden owner frame gains focus, the dialog is brought to the front instead.
    if (frame != null) {
      frame.addFocusListener(new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
          activationDialog.toFront();
        }

        @Override
        public void focusLost(FocusEvent e) {
          // do nothing when focus lost
        }
      });
    }

    // setMacIcon is reached only if the image loaded and was set; any read failure is printed and
    // ignored.
    try {
      Image image = ImageIO.read(ActivationDialog.class.getClassLoader().getResourceAsStream("icon.png"));
      activationDialog.setIconImage(image);
      setMacIcon(image);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Disposes only the dialog; the owner frame is disposed by the finally block in showDialog.
   */
  private void close() {
    activationDialog.dispose();
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    return jrebelClient.getLicensing().isTrialRegistrationAvailable();
  }

  @Override
  public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, final TrialRegistrationFormData formData) {
    adapter.info("onButtonStartTrial_async: " + formData);
    final ActivationDialog theDialog = this;
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        theDialog.activationDialog.setLicensingStatus(jrebelClient.getLicensing().registerTrial(formData));
      }
    };

    new com.talnolio.config.gui.activation.Task("JRStartTrialThread", runnable).start();
  }

  @Override
  public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, String defaultLink) {
    adapter.info("onUserOpensLicenseAgreement: " + defaultLink);
    SystemUtils.silentBrowseLink(defaultLink);
  }

  @Override
  public void onButtonActivate(JRebelTrialOfflineActivationPanel panel, final String text) {
    adapter.info("onButtonActivate: " + text);
    final ActivationDialog theDialog = this;
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        theDialog.activationDialog.setLicensingStatus(jrebelClient.getLicensing().activateLicenseToken(text, null));
      }
    };

    new com.talnolio.config.gui.activation.Task("JRActivationThread", runnable).start();
  }

  @Override
  public void onButtonCancel(JRebelLicenseActivationPanel panel) {
    adapter.info("onButtonCancel()");
    close();
  }

  @Override
  public void onButtonActivate_async(final JRebelLicenseActivationPanel panel, final JRebelLicenseActivationPanel.Data data) {
    adapter.info("onButtonActivate_async: " + data);
    final ActivationDialog theDialog = this;
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          final Either<String, Licensing.SDKLicenseInfo> result;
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
              throw new Error("unsupported mode returned");
          }
          theDialog.activationDialog.setLicensingStatus(result);
        } catch (final Exception ex) {
          panel.showMessage(new ActivationPanelMessage(ObjectUtils.notNullable(ex.getMessage(), "Unexpected error during activation"),
              ActivationPanelMessage.Type.ERROR));
        }
      }

      @Override
      public String toString() {
        return "JRebel License activation";
      }
    };

    new com.talnolio.config.gui.activation.Task("JRActivatuonAsyncThread", runnable).start();
  }

  @Override
  public JRebelLicenseActivationPanel.Data getInitialData() {
    JRebelConfiguration config = JRebelConfiguration.getDefault();

    if (jrebelClient != null) {
      config.reinit(jrebelClient.getJarFile());
    }

    File licenseFile = config.licenseFile().getValueOrDefault();
    String licenseUrl = config.licenseServerUrl().getValueOrDefault();
    String licenseEmail = config.licenseServerEmail().getValueOrDefault();

    final Integer modenum = config.preferredLicense().getValueOrDefault();
    JRebelLicenseActivationPanel.Mode mode;
    // No stored preference gives activation-code mode; 0 maps to license file, 1 to license
    // server, and any other value to activation code.
    if (modenum == null) {
      mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
    }
    else {
      switch (modenum) {
        case PREF_LICENSE_FILE:
          mode = JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
          break;
        case PREF_LICENSE_LICSERVER:
          mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
          break;
        default:
          mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
          break;
      }
    }

    // The activation-code text always starts empty; the other fields are prefilled from
    // configuration.
    return new JRebelLicenseActivationPanel.Data(mode, "",licenseFile, licenseUrl, licenseEmail, config.passProxySettings().getValueOrDefault());
  }

  private Either<String, Licensing.SDKLicenseInfo> activateForFile(JRebelLicenseActivationPanel.Data data) throws Exception {
    return jrebelClient.getLicensing().activateLicenseFile(data.getLicenseFile());
  }

  private Either<String, Licensing.SDKLicenseInfo> activateForPasted(JRebelLicenseActivationPanel.Data data) throws Exception {
    return jrebelClient.getLicensing().activateLicenseToken(data.getActivationCodeText(), null);
  }

  /**
   * The license server address is passed as the token and the email as the second argument, the
   * same call that pasted codes use with a null email.
   */
  private Either<String, Licensing.SDKLicenseInfo> activateForLicenseServer(JRebelLicenseActivationPanel.Data data) throws Exception {
    return jrebelClient.getLicensing().activateLicenseToken(data.getLicenseServerAddress(), data.getEmail());
  }

  @Override
  public IDEContextType getIDEContext() {
    return IDEContextType.STANDALONE;
  }


  @Override
  public void onJRebelConfigurationButtonClick() {
  }
}
