/*
 * Describes how many seats a license allows: a fixed count, unlimited, or delegated to a license
 * server. Instances come only from the three static factories, and each sets exactly one of the
 * three fields. The two derived checks therefore never both return true, and a server-managed
 * limit returns false to both.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;

public class SeatLimit {
	boolean unlimited;

	boolean managedByLicenseServer;

	/**
	 * Null unless the limit was built by ofSeats.
	 */
	Integer numberOfSeats;

	private SeatLimit() {
	}

	public static SeatLimit ofSeats(int numberOfSeats) {
		SeatLimit limit = new SeatLimit();
		limit.numberOfSeats = Integer.valueOf(numberOfSeats);
		return limit;
	}

	public static SeatLimit unlimited() {
		SeatLimit limit = new SeatLimit();
		limit.unlimited = true;
		return limit;
	}

	public static SeatLimit managedByLicenseServer() {
		SeatLimit limit = new SeatLimit();
		limit.managedByLicenseServer = true;
		return limit;
	}

	public boolean isUnlimited() {
		return this.unlimited;
	}

	public Integer getNumberOfSeats() {
		return this.numberOfSeats;
	}

	public boolean allowsMultipleSeats() {
		// ofSeats(3) and unlimited() give true; ofSeats(1), ofSeats(0) and
		// managedByLicenseServer() give false.
		return (this.unlimited)
				|| ((this.numberOfSeats != null) && (this.numberOfSeats
						.intValue() > 1));
	}

	public boolean isSingleSeat() {
		if (this.unlimited) {
			return false;
		}
		// Only ofSeats(1) returns true; a count of zero or below makes both this and
		// allowsMultipleSeats false.
		return (this.numberOfSeats != null) && (this.numberOfSeats.intValue() == 1);
	}

	public boolean isManagedByLicenseServer() {
		return this.managedByLicenseServer;
	}

	@Override
	public String toString() {
		ToStringBuilder sb = new ToStringBuilder(this);
		sb.append("unlimited", this.unlimited);
		sb.append("numberOfSeats", this.numberOfSeats);
		sb.append("managedByLicenseServer", this.managedByLicenseServer);
		return sb.toString();
	}
}
