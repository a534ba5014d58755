/*
 * Turns saved licensing settings into the activation form's starting data. It reinitializes the
 * default configuration with the given jar file before any value is read.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class InitialDataProvider {
	
	public final static JRebelLicenseActivationPanel.Data getInitialData(File jrebelJarFile) {
		conf().reinit(jrebelJarFile);
		// No activation code is taken from the configuration; it always starts null.
		String activationCodeText = null;
		File licenseFile = conf().licenseFile().getValueOrDefault();
		String licenseServerAddress = conf().licenseServerUrl().getValueOrDefault();
		String email = conf().licenseServerEmail().getValueOrDefault();
		boolean useIDEProxySettings = conf().passProxySettings().getValueOrDefault();

		JRebelLicenseActivationPanel.Mode mode;
		// 0 selects a license file, 1 a license server, and 2 or any other value an activation
		// code.
		switch (conf().preferredLicense().getValueOrDefault()) {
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
		return new JRebelLicenseActivationPanel.Data(mode, activationCodeText, licenseFile, licenseServerAddress, email, useIDEProxySettings);
	}
	
	private static JRebelConfiguration conf() {
		return JRebelConfiguration.getDefault();
	}
}
