/*
 * Reads version "2.0" license maps, where type and platform are stored as the lower-case names of
 * LicenseType and Platform. An unknown type gives UNLICENSED and an unknown platform gives null. A
 * type of "token" marks a license-server source. Dates and the valid-day count are read directly,
 * with -1 for a missing count.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

class TokenLicenseData extends LicenseData {

	public TokenLicenseData(Map map) {
		super(map);
	}

	public LicenseType getType() {
		String type = getValue("type");
		for (LicenseType t : LicenseType.values()) {
			if (t.getName().equals(type)) {
				return t;
			}
		}
		return LicenseType.UNLICENSED;
	}

	public Platform getPlatform() {
		String platform = getValue("platform");
		for (Platform p : Platform.values()) {
			if (p.getName().equals(platform)) {
				return p;
			}
		}
		return null;
	}

	public LicenseSource getSource() {
		if ("token".equals(getValue("type"))) {
			return LicenseSource.LICENSE_SERVER1;
		}
		else {
			return LicenseSource.LICENSE_FILE;
		}
	}

	public Date getValidFrom() {
		return getDate("validFrom");
	}

	public Date getValidUntil() {
		return getDate("validUntil");
	}

	public int getValidDays() {
		return getInt("validDays");
	}

	public LicenseSeats getSeats() {
		throw new RuntimeException("not implemented!");
	}

}
