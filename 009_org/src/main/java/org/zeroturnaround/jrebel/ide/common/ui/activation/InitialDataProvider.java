/*
 * Builds the starting values for the license activation panel. It reads the license file, server
 * URL, email and preferred license kind from the configuration, and the activation code from
 * stored preferences. setEmailRequestingDialog must be called before getInitialData for it to
 * affect the chosen mode.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel.Mode;

public class InitialDataProvider {

  private final PreferencesWrapper preferences;
  private final JRebelConfiguration configuration;

  /** Opened to ask for the email that a license server activation needs. */
  private boolean emailRequestingDialog;

  public InitialDataProvider(PreferencesWrapper preferences, JRebelConfiguration configuration) {
    this.preferences = preferences;
    this.configuration = configuration;
  }

  public void setEmailRequestingDialog(boolean emailRequestingDialog) {
    this.emailRequestingDialog = emailRequestingDialog;
  }

  public JRebelLicenseActivationPanel.Data getInitialData() {
    // reinit is called before any value is read, so every value below comes from the same
    // refreshed configuration.
    conf().reinit();
    String activationCode = getActivationCode();
    File licenseFile = conf().licenseFile().getValueOrDefault();
    String licenseServerAddress = conf().licenseServerUrl().getValueOrDefault();
    String email = conf().licenseServerEmail().getValueOrDefault();

    Mode mode;
    // The preferred license maps 0 to file, 1 to server and 2 to code; any other number also falls
    // back to the activation code.
    switch (conf().preferredLicense().getValueOrDefault()) {
    case 0:
      mode = Mode.LICENSE_FILE;
      break;
    case 1:
      mode = Mode.LICENSE_SERVER;
      break;
    case 2:
      mode = Mode.ACTIVATION_CODE;
      break;
    default:
      mode = Mode.ACTIVATION_CODE;
      break;
    }
    // The email request only makes sense for a license server, so it overrides whatever mode the
    // preference chose.
    if (emailRequestingDialog) {
      mode = Mode.LICENSE_SERVER;
    }

    return new JRebelLicenseActivationPanel.Data(mode, activationCode, licenseFile, licenseServerAddress, email);
  }

  private String getActivationCode() {
    // The stored token bytes come back as a Base64 string; if the preference is absent the code is
    // "", and the panel starts empty.
    byte[] authToken = preferences.getPrefs().getBytes("jr_authentication_token");
    return authToken == null ? "" : Base64.encodeBase64String(authToken);
  }

  private JRebelConfiguration conf() {
    return configuration;
  }

}
