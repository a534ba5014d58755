/*
 * Track message for the "configured" event. It adds the given type string to the inherited
 * statistics properties. monitored=true is added only when the flag is set; otherwise the key is
 * absent.
 */
package com.talnolio.javarebel;

public class ConfiguredTrackMessage extends StatisticsTrackMessage {

	private final String type;
	private final boolean monitored;

	public ConfiguredTrackMessage(LicenseInfo license, String type, boolean monitored) {
		super(license);
		this.type = type;
		this.monitored = monitored;
	}

	@Override
	public String getEvent() {
		return "configured";
	}

	@Override
	protected void buildProperties() {
		super.buildProperties();
		putProperty("type", type);
		if (monitored) {
			putProperty("monitored", String.valueOf(Boolean.TRUE));
		}
	}
}
