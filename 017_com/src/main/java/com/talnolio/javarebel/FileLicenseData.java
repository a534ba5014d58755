/*
 * Interprets a key/value map from a license file and derives type, platform, source, validity
 * dates and seat count from its fields. LicenseData.create builds it for any version other than
 * "2.0". Most decisions read the "Seats" and "limited" keys, which the private is* helpers combine
 * so getType can pick one type in priority order. Flags are parsed with Boolean.valueOf, so a
 * missing key or any value other than "true" (ignoring case) reads as false.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

class FileLicenseData extends LicenseData {

	public FileLicenseData(Map map) {
		super(map);
	}

	/**
	 * An explicit "floating" or "dedicated" Type wins; otherwise the first matching check decides,
	 * so a commercial file is FULL even if it also says enterprise. Example: Seats "1", a
	 * non-blank Name, no commercial flag and limited "true" is not personal, not managed, not
	 * enterprise, but is a single named seat, giving PERSONAL.
	 */
	public LicenseType getType() {
		String type = getValue("Type");
		if (type != null) {
			if (type.equals("floating")) {
				return LicenseType.FLOATING;
			}
			else if (type.equals("dedicated")) {
				return LicenseType.DEDICATED;
			}
		}

		if (isCommercial()) {
			return LicenseType.FULL;
		}
		else if (isPersonal()) {
			return LicenseType.EVALUATION;
		}
		else if ("license server managed".equals(getValue("Seats")) || isEnterprise()) {
			return LicenseType.ENTERPRISE;
		}
		else if (isSingleNamedSeat() || isScala()) {
			return LicenseType.PERSONAL;
		}
		else {
			return LicenseType.BASE;
		}
	}

	/**
	 * Matches the "limited" value against each Platform's lower-case name, for example "vaadin"
	 * gives VAADIN; the result is null when the key is absent or nothing matches.
	 */
	public Platform getPlatform() {
		String limited = getValue("limited");
		if (limited != null) {
			for (Platform p : Platform.values()) {
				if (p.getName().equals(limited)) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Only a "limited" value of "license-server-client" marks license-server data, which
	 * LicenseFactory.load then turns into a LicenseServerLicense.
	 */
	public LicenseSource getSource() {
		if ("license-server-client".equals(getValue("limited"))) {
			return LicenseSource.LICENSE_SERVER1;
		}
		else {
			return LicenseSource.LICENSE_FILE;
		}
	}

	/**
	 * Prefers validFrom and falls back to limitedFrom; getDate casts, so these keys must already
	 * hold Date objects in the map.
	 */
	public Date getValidFrom() {
		Date from = getDate("validFrom");
		if (from == null) {
			from = getDate("limitedFrom");
		}
		return from;
	}

	public Date getValidUntil() {
		Date until = getDate("validUntil");
		if (until == null) {
			until = getDate("limitedUntil");
		}
		return until;
	}

	/**
	 * A personal file without override gets a fixed 14-day period; -1 means no fixed period, and
	 * LicenseFactory then copies the file's own dates instead.
	 */
	public int getValidDays() {
		if (isPersonal() && !isOverride()) {
			return 14;
		}
		else {
			return -1;
		}
	}

	/**
	 * The unlimited and server-managed checks come first; otherwise Seats is parsed as an integer,
	 * and a missing or non-numeric value such as "ten" falls back to one seat.
	 */
	public LicenseSeats getSeats() {
		if (isUnlimitedSeats()) {
			return LicenseSeats.unlimited();
		}
		else if (isManagedByServer()) {
			return LicenseSeats.managed();
		}
		else {
			String numSeats = getValue("Seats");
			try {
				Integer numberOfSeats = NumberUtil.box(Integer.parseInt(numSeats));
				return LicenseSeats.ofSeats(numberOfSeats.intValue());
			} catch (NumberFormatException ex) {
				// fall back to a single seat
				return LicenseSeats.ofSeats(1);
			}
		}
	}

	public boolean isUnlimitedSeats() {
		return "Unlimited".equals(getValue("Seats"));
	}

	/**
	 * Trimming and ignoring case means " License Server Managed " also counts as server-managed.
	 */
	public boolean isManagedByServer() {
		String seats = getValue("Seats");
		if (seats != null) {
			seats = seats.trim();
		}
		return "license server managed".equalsIgnoreCase(seats);
	}

	/**
	 * Personal means not commercial, and either no "limited" key or the literal value "false".
	 */
	private boolean isPersonal() {
		String limited = getValue("limited");
		return !isCommercial() && (limited == null || limited.equals("false"));
	}

	private boolean isOverride() {
		return Boolean.valueOf(getValue("override")).booleanValue();
	}

	private boolean isCommercial() {
		return Boolean.valueOf(getValue("commercial")).booleanValue();
	}

	private boolean isEnterprise() {
		return Boolean.valueOf(getValue("enterprise")).booleanValue();
	}

	private boolean isSingleNamedSeat() {
		return "1".equals(getValue("Seats")) && StringUtil.hasText(getValue("Name"));
	}

	private boolean isScala() {
		return "scala".equals(getValue("limited"));
	}

}
