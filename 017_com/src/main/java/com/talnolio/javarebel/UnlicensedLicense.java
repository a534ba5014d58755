/*
 * Placeholder license with no dates, no renewal id and no open-source status, returned by
 * License.unlicensed. Its type stays UNLICENSED from the base class.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

final class UnlicensedLicense extends License {

	UnlicensedLicense(LicenseSource source) {
		super(source);
	}

	public String getRenewalId() {
		return null;
	}

	public Calendar getValidFrom() {
		return null;
	}

	public Calendar getValidUntil() {
		return null;
	}

	public boolean isOpenSource() {
		return false;
	}

}
