package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel.Mode;

public class InitialDataProvider {

  public static JRebelLicenseActivationPanel.Data getInitialData() {
    // Reloaded before reading, so the fields reflect the currently stored configuration.
    conf().reinit();
    String activationCode = getActivationCode();
    File licenseFile = conf().licenseFile().getValueOrDefault();
    String licenseServerAddress = conf().licenseServerUrl().getValueOrDefault();
    String email = conf().licenseServerEmail().getValueOrDefault();

    Mode mode;
    // 0 selects the license file, 1 the license server, and 2 or any other value the activation
    // code.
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

    return new JRebelLicenseActivationPanel.Data(mode, activationCode, licenseFile, licenseServerAddress, email);
  }

  private static String getActivationCode() {
    byte[] authToken = PreferencesWrapper.getInstance().getPrefs().getBytes("jr_authentication_token");
    // The stored token bytes are shown as Base64 in the activation code field. A missing token
    // gives an empty field.
    return authToken == null ? "" : Base64.encodeBase64String(authToken);
  }

  private static JRebelConfiguration conf() {
    return JRebelConfiguration.getDefault();
  }

}
