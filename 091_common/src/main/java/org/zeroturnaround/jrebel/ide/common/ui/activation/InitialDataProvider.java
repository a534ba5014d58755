/*
 * Builds the activation panel's starting data from the default configuration: license file, server
 * address, email, proxy flag and the tab to open, with the activation code text left null.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class InitialDataProvider {

  public static final JRebelLicenseActivationPanel.Data getInitialData() {
    String activationCodeText = null;
    File licenseFile = conf().licenseFile().getValue();
    String licenseServerAddress = conf().licenseServerUrl().getValueOrDefault();
    String email = conf().licenseServerEmail().getValueOrDefault();
    boolean useIDEProxySettings = conf().passProxySettings().getValue().booleanValue();

    // restore selected tab
    JRebelLicenseActivationPanel.Mode mode = null;
    // The stored preference picks the tab: 0 is license file, 1 is license server, 2 is activation
    // code. Any other value, for example 5, also opens the activation code tab.
    switch (conf().preferredLicense().getValueOrDefault().intValue()) {
      case 0:
        mode = JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
        break;
      case 1:
        mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
        break;
      case 2:
        mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
        break;
      default:
        mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
    }

    return new JRebelLicenseActivationPanel.Data(mode, activationCodeText, licenseFile, licenseServerAddress, email,
        useIDEProxySettings);
  }

  /**
   * Looked up again on every call, so each value comes from the current default configuration.
   */
  private static JRebelConfiguration conf() {
    return JRebelConfiguration.getDefault();
  }

}
