/*
 * Builds a centered HTML summary of a licensing status. It has a version line from a JRebel
 * instance and a colored VALID or INVALID line, followed by either the license details or the
 * error text carried by the status. translateLicenseType maps the numeric license source to a
 * display name and is also used by the license data panel.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;

import java.io.File;
import java.text.DateFormat;
import java.util.Locale;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class LicenseInfoFormatter {

	public String formMessage(LicensingStatus status) {
		StringBuilder strb = new StringBuilder();
		boolean valid = status.isValid();

		JRebel jrebel;
		// Tries the installation at the configured path first; any exception, such as from a bad
		// path, falls back to the integration's own instance, so the version line still gets a
		// version.
		try {
			jrebel = new JRebel(new File(JRebelSettingsComponent.getInstance().getRebelPath()));
		}
		catch (Exception e) {
			jrebel = JRebelIntegration.getInstance().getJRebel();
		}

		strb.append("<div style=\"text-align: center\">JRebel ").append(jrebel.getFullVersionString()).append("<br/>");
		strb.append("JRebel licensing is <b>").append(
				valid ? "<span style=\"color: #0000AA\">VALID</span>." : "<span style=\"color: #880000\">INVALID</span>.")
				.append("</b><br/>");

		if (!valid) {
			strb.append("<br/>Open activation panel to activate JRebel.");
		}
		strb.append("<br/>");

		Either<String, Licensing.SDKLicenseInfo> result = status.toEither();

		// Details need both a valid status and a license on the right side of the Either; in every
		// other case the left-side text is appended instead.
		if (valid && result.isRight()) {
			Licensing.SDKLicenseInfo info = result.getRight();
			DateFormat f = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);
			strb.append("<b>").append(translateLicenseType(info.getLicenseSource())).append("</b><br/>");

			// An offline lease reports its token end date in place of the license's own validity
			// date.
			if (info.isOfflineLease()) {
				strb.append("Offline Token valid until <b>").append(f.format(info.getValidUntil().getTime()))
						.append("</b><br/>");
			}
			else if (info.getValidUntil() != null) {
				strb.append("This license is valid until <b>").append(f.format(info.getValidUntil().getTime()))
						.append("</b><br/>");
			}
			strb.append("<br/>");
			if (info.getLicenseeName() != null) {
				strb.append("Licensed to <span style=\"color: #0000AA\"><i><b>").append(info.getLicenseeName())
						.append("</b></i></span>");
			}
			strb.append("<br/>").append("<br/>");
			if (info.getAdditionalInfo() != null) {
				strb.append(info.getAdditionalInfo());
			}
		}
		else {
			strb.append(result.getLeft());
		}
		strb.append("</div>");
		return strb.toString();
	}

	public static String translateLicenseType(int licenseType) {
		// Codes 0 to 5 have fixed names; for example, 3 gives "License server", while any other
		// value, negative or above 5, gives "Unknown license type".
		switch (licenseType) {
			case 0:
				return "No license";
			case 1:
				return "MyJRebel license";
			case 2:
				return "License server v1.x";
			case 3:
				return "License server";
			case 4:
				return "Base license";
			case 5:
				return "Evaluation license";
		}
		return "Unknown license type";
	}
}
