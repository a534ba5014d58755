package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * "I already have a license": activation by activation code, licence file, or license server
 * address with the user's email.
 */
public class JRebelLicenseActivationPanel extends AbstractActivationPanel {

  public enum Mode {
    ACTIVATION_CODE, LICENSE_FILE, LICENSE_SERVER
  }

  /** What the user entered, or what the stored configuration gives to start with. */
  public static class Data {
    private final Mode mode;
    private final String activationCodeText;
    private final File licenseFile;
    private final String licenseServerAddress;
    private final String email;

    public Data(Mode mode, String activationCodeText, File licenseFile, String licenseServerAddress, String email) {
      this.mode = mode;
      this.activationCodeText = activationCodeText;
      this.licenseFile = licenseFile;
      this.licenseServerAddress = licenseServerAddress;
      this.email = email;
    }

    public Mode getMode() {
      return mode;
    }

    public String getActivationCodeText() {
      return activationCodeText;
    }

    public File getLicenseFile() {
      return licenseFile;
    }

    public String getLicenseServerAddress() {
      return licenseServerAddress;
    }

    public String getEmail() {
      return email;
    }
  }

  public interface Controller {
    void onButtonActivate_async(JRebelLicenseActivationPanel source, Data data);

    Data getInitialData();

    void configureCloseButtonForValidLicense(ActivationPanelButton closeButton, LicenseChangeTracker licenseChangeTracker);

    void configureBuyLicenseButton(ActivationPanelButton button, Runnable runnable);

    void configureSupportButton(ActivationPanelButton supportButton);

    void configureResendEmailButton(ActivationPanelButton resendEmailButton);

    void configureCloseButton(ActivationPanelButton closeButton, Runnable runnable);
  }

  private final Controller controller;
  private final JRadioButton codeMode = new JRadioButton("Activation code");
  private final JRadioButton fileMode = new JRadioButton("License file");
  private final JRadioButton serverMode = new JRadioButton("License server");
  private final JTextField code = new JTextField(30);
  private final JTextField file = new JTextField(30);
  private final JTextField server = new JTextField(30);
  private final JTextField email = new JTextField(30);
  private final JLabel messageLabel = new JLabel(" ");

  public JRebelLicenseActivationPanel(Controller controller, LicensingStatus licensingStatus, ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    this.controller = controller;
    setName(getClass().getSimpleName());
    ButtonGroup modes = new ButtonGroup();
    modes.add(codeMode);
    modes.add(fileMode);
    modes.add(serverMode);
    Data initial = controller.getInitialData();
    code.setText(initial.getActivationCodeText());
    file.setText(initial.getLicenseFile() == null ? "" : initial.getLicenseFile().getPath());
    server.setText(initial.getLicenseServerAddress());
    email.setText(initial.getEmail());
    (initial.getMode() == Mode.LICENSE_FILE ? fileMode : initial.getMode() == Mode.LICENSE_SERVER ? serverMode : codeMode).setSelected(true);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
    form.add(codeMode);
    form.add(code);
    form.add(fileMode);
    form.add(file);
    form.add(serverMode);
    form.add(server);
    form.add(new JLabel("Email (license server)"));
    form.add(email);
    add(form);
    add(messageLabel);
  }

  Data getData() {
    Mode mode = fileMode.isSelected() ? Mode.LICENSE_FILE : serverMode.isSelected() ? Mode.LICENSE_SERVER : Mode.ACTIVATION_CODE;
    String path = file.getText().trim();
    return new Data(mode, code.getText().trim(), path.isEmpty() ? null : new File(path), server.getText().trim(), email.getText().trim());
  }

  private void activate() {
    Data data = getData();
    if (data.getMode() == Mode.LICENSE_FILE && (data.getLicenseFile() == null || !data.getLicenseFile().isFile())) {
      showMessage(new ActivationPanelMessage("Choose an existing license file.", ActivationPanelMessage.Type.ERROR));
      return;
    }
    underActivation = true;
    showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
    controller.onButtonActivate_async(this, data);
  }

  @Override
  protected JLabel getMessageLabel() {
    return messageLabel;
  }

  @Override
  public void setFormEnabled(boolean enabled) {
    for (javax.swing.JComponent c : new javax.swing.JComponent[] {codeMode, fileMode, serverMode, code, file, server, email}) {
      c.setEnabled(enabled);
    }
    buttonManager.primaryButton.setEnabled(enabled);
  }

  @Override
  protected void updateButtons() {
    buttonManager.reset();
    buttonManager.primaryButton.configure(ActivationPanelButton.Content.ACTIVATE, e -> activate());
    controller.configureSupportButton(buttonManager.secondaryButton);
    controller.configureCloseButton(buttonManager.closeButton, () -> buttonManager.getCloseListener().actionPerformed(null));
  }
}
