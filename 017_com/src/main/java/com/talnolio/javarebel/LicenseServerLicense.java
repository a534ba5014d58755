/*
 * Adds a license server's host, port and stored expiry to LicenseData2, with the source always
 * LICENSE_SERVER1. LicenseFactory.createLicenseServer sets all three after populate. The expiry
 * stays null until set, which hasExpiry reports.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class LicenseServerLicense extends LicenseData2 {

	private String serverHost;
	private int serverPort;
	
	private Calendar expiry;
	
	public LicenseServerLicense() {
		super(LicenseSource.LICENSE_SERVER1);
	}
	
	public String getServerHost() {
		return serverHost;
	}
	
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}
	
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	
	public boolean hasExpiry() {
		return expiry!=null;
	}
	
	public Calendar getExpiry() {
		return expiry;
	}
	
	public void setExpiry(Calendar expiry) {
		this.expiry = expiry;
	}

}
