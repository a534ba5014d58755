/*
 * IDENTIFY message for the "configured" event. It keeps the inherited statistics properties and
 * adds configured=true. monitored=true is added only when the flag is set, so an unmonitored
 * message leaves the key out instead of sending false.
 */
package com.talnolio.javarebel;

public class ConfiguredIdentifyMessage extends StatsTrackMessage {

	private final boolean monitored;

	public ConfiguredIdentifyMessage(LicenseInfo license, boolean monitored) {
		super(license);
		this.monitored = monitored;
	}

	@Override
	public String getEvent() {
		return "configured";
	}

	@Override
	protected void buildProperties() {
		super.buildProperties();
		putProperty("configured", String.valueOf(Boolean.TRUE));
		if (monitored) {
			putProperty("monitored", String.valueOf(Boolean.TRUE));
		}
	}

	@Override
	public MessageType getType() {
		return MessageType.IDENTIFY;
	}
}
