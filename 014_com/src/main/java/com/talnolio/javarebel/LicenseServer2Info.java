/*
 * License description for the LICENSE_SERVER2 source, filled by the factory from a server record
 * or a key. It keeps its own validity window plus unlimited and evaluation-allowed flags. Its free
 * notification text, which the factory sets to the server URL or company, is the string searched
 * for the open-source tag.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class LicenseServer2Info extends LicenseInfo {
	private Calendar validFrom;

	private Calendar validUntil;

	private boolean unlimited;

	private String notificationText;

	private boolean evaluationAllowed;

	public LicenseServer2Info() {
		// Fixes the source; the type stays UNLICENSED until the factory sets ENTERPRISE.
		super(LicenseSource2.LICENSE_SERVER2);
	}

	@Override
	public Calendar getValidFrom() {
		return this.validFrom;
	}

	public void setValidFrom(Calendar validFrom) {
		this.validFrom = validFrom;
	}

	@Override
	public Calendar getValidUntil() {
		return this.validUntil;
	}

	public void setValidUntil(Calendar validUntil) {
		this.validUntil = validUntil;
	}

	public boolean isUnlimited() {
		return this.unlimited;
	}

	public void setUnlimited(boolean unlimited) {
		this.unlimited = unlimited;
	}

	public String getNotificationText() {
		return this.notificationText;
	}

	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}

	@Override
	public boolean isOpenSource() {
		return containsOpenSourceTag(getNotificationText());
	}

	public boolean isEvaluationAllowed() {
		return evaluationAllowed;
	}

	public void setEvaluationAllowed(boolean evaluationAllowed) {
		this.evaluationAllowed = evaluationAllowed;
	}
}
