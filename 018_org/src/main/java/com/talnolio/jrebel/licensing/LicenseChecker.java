/*
 * Reads the JRebel licensing status and, if it is not valid, shows a balloon with an exception
 * icon. Runtime failures are logged and then rethrown.
 */
package com.talnolio.jrebel.licensing;

import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.config.util.UiHelper;
import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;

import oracle.javatools.icons.OracleIcons;

import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class LicenseChecker {

	public void checkLicense() {
		try {
			JRebelLicensing licenseInfo = ConfigurationUtil.getLicensing();
			LicensingStatus licenseStatus = licenseInfo.getLicensingStatus();
			if (!licenseStatus.isValid()) {
				UiHelper.showBalloon("ballon.no.valid.license.header",
						MsgProvider.getMsg("ballon.no.valid.license.text"), OracleIcons.getIcon("exception.png"));
			}
		} catch (RuntimeException e) {
			// Logging here does not swallow the error; it is rethrown so the caller still sees the
			// failure.
			Logger.error("Could not check JRebel licensing status", e);
			throw e;
		}
	}

}
