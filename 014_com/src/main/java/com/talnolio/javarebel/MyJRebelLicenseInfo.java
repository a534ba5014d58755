/*
 * License description for the MYJREBEL source, built by the factory from a SubscriptionToken. It
 * keeps the token, a key string holding the product description, and an expiry date. It has no
 * start date and is never open source.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class MyJRebelLicenseInfo extends LicenseInfo {
	private String key;

	private SubscriptionToken request;

	private Calendar validUntil;

	public MyJRebelLicenseInfo() {
		super(LicenseSource2.MYJREBEL);
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String json) {
		this.key = json;
	}

	public SubscriptionToken getRequest() {
		return this.request;
	}

	public void setRequest(SubscriptionToken request) {
		this.request = request;
	}

	@Override
	public Calendar getValidUntil() {
		return this.validUntil;
	}

	public void setValidUntil(Calendar validUntil) {
		this.validUntil = validUntil;
	}

	@Override
	public Calendar getValidFrom() {
		// No start date is kept, so logging and other callers see a null validFrom.
		return null;
	}

	@Override
	public boolean isOpenSource() {
		return false;
	}
}
