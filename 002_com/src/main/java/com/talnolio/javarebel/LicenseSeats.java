package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * <p>LicenseSeats class.</p>
 *
 */
public class LicenseSeats {

	/**
	 * Determines if this license is unlimited in terms of seats.<br>
	 * If <code>true</code>, {@link #getNumberOfSeats()} will return <code>null</code>.
	 */
	private final boolean unlimited;

	/**
	 * Number of seats this license allows.<br>
	 * If {@link #unlimited} is <code>true</code>, will always be <code>null</code>.
	 * Otherwise contains the number of allowed seats.
	 */
	private final Integer numberOfSeats;

	/**
	 * When unlimited is true the count is null; otherwise it holds a value. Only the two factories
	 * call this.
	 */
	private LicenseSeats(boolean unlimited, Integer numberOfSeats) {
		this.unlimited = unlimited;
		this.numberOfSeats = numberOfSeats;
	}

	/**
	 * The count is not checked, so 0 or a negative value is neither single nor multiple.
	 */
	public static LicenseSeats ofSeats(int numberOfSeats) {
		return new LicenseSeats(false, numberOfSeats);
	}

	public static LicenseSeats unlimitedSeats() {
		return new LicenseSeats(true, null);
	}

	/**
	 * Getter for the field <code>unlimited</code>.
	 * @return a boolean.
	 */
	public boolean isUnlimited() {
		return unlimited;
	}

	/** Number of seats this license allows.
	 * <br>If {@link #isUnlimited()} is <code>true</code>, will always be <code>null</code>.
	 * Otherwise contains the number of allowed seats.
	 */
	public Integer getNumberOfSeats() {
		return numberOfSeats;
	}

	/**
	 * Return <code>true</code> if license is unlimited or allows more than one seat.
	 * @return a boolean.
	 */
	public boolean allowsMultipleSeats() {
		// Relies on the count being set whenever unlimited is false, which the factories
		// guarantee.
		return unlimited || numberOfSeats.intValue() > 1;
	}

	/**
	 * <p>isSingleSeat.</p>
	 * @return a boolean.
	 */
	public boolean isSingleSeat() {
		// Relies on the count being set whenever unlimited is false, which the factories
		// guarantee.
		return !unlimited && numberOfSeats.intValue() == 1;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return new ToStringBuilder(this).append("unlimited", unlimited).append("numberOfSeats", numberOfSeats).toString();
	}
}
