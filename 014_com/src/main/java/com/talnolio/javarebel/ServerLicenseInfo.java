/*
 * DetailedLicenseInfo for the LICENSE_SERVER1 source, adding a server name, a seat count and an
 * optional expiry; the factory fills the first two from LicenseData.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class ServerLicenseInfo extends DetailedLicenseInfo {
	private String serverName;
	private int seatCount;
	private Calendar expiry;

	public ServerLicenseInfo() {
		super(LicenseSource2.LICENSE_SERVER1);
	}

	public String getServerName() {
		return this.serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getSeatCount() {
		return this.seatCount;
	}

	public void setSeatCount(int seatCount) {
		this.seatCount = seatCount;
	}

	public boolean hasExpiry() {
		// An unset expiry means none; the validity window inherited from DetailedLicenseInfo is
		// kept separately.
		return this.expiry != null;
	}

	public Calendar getExpiry() {
		return this.expiry;
	}

	public void setExpiry(Calendar expiry) {
		this.expiry = expiry;
	}
}
