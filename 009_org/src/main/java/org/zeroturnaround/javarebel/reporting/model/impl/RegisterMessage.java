/*
 * Builds the Register report. It carries only system-property values plus the email, GUID, version
 * and IDE fields. Its getId ignores the preferences and returns the license email, or throws
 * NoEmailException when the email is null.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class RegisterMessage {

	public static ReportMessage create(final Licensing.SDKLicenseInfo info,
			final UserMetadata userMetadata,
			final JRebelMetadata jRebelMetadata) {
		ReportMessage message = new ReportMessage(MessageType.Register, info) {

			@Override
			public String getId(Preferences preferences) {
				String email = getLicenseInfo().getEMail();
				if (email == null) {
					throw new NoEmailException();
				}
				return email;
			}
		};

		StatisticsMessage.systemPropertyValues(message);
		
		// Plain add keeps null values as entries, unlike addIfNotNull, so a missing email still
		// shows up as email=null.
		message.add("email", info.getEMail()).add("guid", info.getGuid())
				.add("jrebel-version", jRebelMetadata.version)
				.add("ide", userMetadata.ide)
				.add("ide-product", userMetadata.ideProduct)
				.add("ide-version", userMetadata.ideVersion)
				.add("ide-plugin-version", userMetadata.idePluginVersion);
		
		message.remove("native-agent");
		
		return message;
	}
}
