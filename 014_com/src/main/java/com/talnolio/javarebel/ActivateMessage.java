/*
 * Builds the "activate" tracking event, typed TRACK. Its properties are filled once by the base
 * class on the first getProperties call. They combine the installation guid, the license uid, the
 * package specification version, the runtime version and vendor, the configured IDE setting, the
 * license type and source, and a local timestamp.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivateMessage extends BaseTrackingMessage {

	public ActivateMessage(LicenseInfo license) {
		super(license);
	}

	@Override
	public String getEvent() {
		return "activate";
	}

	@Override
	protected void buildProperties(){

		putProperty("guid", InstallationGuid.getGuid());
		// A null uid is sent as the literal "UNKNOWN" rather than being left out.
		putProperty("uid", license.getUid() != null ? license.getUid() : "UNKNOWN");

		putProperty("jrebel-version",
				ActivateMessage.class.getPackage().getSpecificationVersion());
		putProperty("jvm-version", System.getProperty("java.version"));
		putProperty("jvm-vendor", System.getProperty("java.vendor"));
		putProperty("ide", ConfigProperties.getString("rebel.env.ide"));
		putProperty("license-type", license.getLicenseTypeName());
		putProperty("license-source", license.getSourceName());
		// No time zone is set, so the time is in the JVM default zone and carries no offset
		// marker.
		putProperty("date",
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

		// Only detailed licenses add an order id; for other license kinds the key is absent.
		if (license instanceof DetailedLicenseInfo) {
			putProperty("order-id", ((DetailedLicenseInfo) license).getOrderId());
		}
	}

	@Override
	public MessageType getType() {
		return MessageType.TRACK;
	}
}
