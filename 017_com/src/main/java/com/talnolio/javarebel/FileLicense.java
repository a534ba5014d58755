/*
 * Holds an in-memory license snapshot: validity calendars, an auto-renew flag, a trial flag and a
 * license name. LicenseFactory fills it through the setters from a lease token or from login info.
 * Every instance reports LICENSE_SERVER2 as its source and has no renewal id.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class FileLicense extends License {

	private Calendar validFrom;
	private Calendar validUntil;
	private boolean autoRenew;
	private String licenseName;
	private boolean trial;

	public FileLicense() {
		super(LicenseSource.LICENSE_SERVER2);
	}

	public Calendar getValidUntil() {
		return validFrom;
	}

	public void setValidFrom(Calendar validFrom) {
		this.validFrom = validFrom;
	}

	public String getRenewalId() {
		return null;
	}

	public Calendar getValidFrom() {
		return validUntil;
	}

	public void setValidUntil(Calendar validUntil) {
		this.validUntil = validUntil;
	}

	public boolean isAutoRenew() {
		return autoRenew;
	}

	public void setAutoRenew(boolean autoRenew) {
		this.autoRenew = autoRenew;
	}

	public String getLicenseName() {
		return licenseName;
	}

	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}

	/**
	 * Delegates to License.isOpenSourceName, so a license whose name was never set is not open
	 * source.
	 */
	public boolean isOpenSource() {
		return isOpenSourceName(getLicenseName());
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}
}
