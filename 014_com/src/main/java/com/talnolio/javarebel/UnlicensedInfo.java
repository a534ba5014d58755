/*
 * Minimal LicenseInfo with no dates and no open-source status, used by
 * LicenseInfo.createUnlicensed with a null source.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

final class UnlicensedInfo extends LicenseInfo {
	
	UnlicensedInfo(LicenseSource2 source) {
		super(source);
	}

	@Override
	public Calendar getValidUntil() {
		return null;
	}

	@Override
	public Calendar getValidFrom() {
		return null;
	}

	@Override
	public boolean isOpenSource() {
		return false;
	}
}
