/*
 * Wraps a raw map of license fields and exposes typed, key-based accessors. create picks the
 * concrete reader: TokenLicenseData when the version key is exactly "2.0", FileLicenseData
 * otherwise. Subclasses decide type, platform, source, dates and seats, and LicenseFactory copies
 * the results into a License.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

public abstract class LicenseData {

	protected Map values;

	public LicenseData(Map values) {
		this.values = values;
	}

	/**
	 * These casts require each key to hold the matching type; a value of another type throws
	 * ClassCastException, while a missing key gives null.
	 */
	protected final String getValue(String key) {
		return (String) values.get(key);
	}

	protected final Date getDate(String key) {
		return (Date) values.get(key);
	}

	/**
	 * -1 stands for a missing key, the same value FileLicenseData uses for no fixed period.
	 */
	protected final int getInt(String key) {
		Integer val = (Integer) values.get(key);
		return val != null ? val.intValue() : -1;
	}

	/** The version. */
	public String getVersion() {
		return getValue("version");
	}
	
	/** The unique identifier */
	public String getUid(){
		return getValue("uid");
	}

	/** Name of the licensee. */
	public String getName() {
		return getValue("Name");
	}

	/** Name of the licensed organization. */
	public String getOrganization() {
		return getValue("Organization");
	}

	/** Email of the licensee. */
	public String getEmail() {
		return getValue("Email");
	}

	/** License comment. */
	public String getComment() {
		return getValue("Comment");
	}

	/** Order number. */
	public String getOrderId() {
		return getValue("OrderId");
	}

	public String getServerHost() {
		return getValue("server-host");
	}

	/**
	 * A missing or non-numeric server-port falls back to 8443, since parseInt throws
	 * NumberFormatException for null as well as for text like "abc".
	 */
	public int getServerPort() {
		String val = getValue("server-port");
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException x) {
			return 8443;
		}
	}

	public static final LicenseData create(Map map) {
		if ("2.0".equals(map.get("version"))) {
			return new TokenLicenseData(map);
		}
		else {
			return new FileLicenseData(map);
		}
	}

	public abstract LicenseType getType();

	public abstract Platform getPlatform();

	public abstract LicenseSource getSource();

	public abstract Date getValidFrom();

	public abstract Date getValidUntil();

	public abstract int getValidDays();

	public abstract LicenseSeats getSeats();

}
