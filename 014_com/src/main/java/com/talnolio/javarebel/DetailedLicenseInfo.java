/*
 * Holds the full set of license fields on top of the shared LicenseInfo state: holder,
 * organization, contact, order, format version, validity window, seat limit, backing file and the
 * raw LicenseData. LicenseInfoFactory creates an instance with its source and then fills it
 * through the setters; nothing is validated here. Dates arrive as Date or Calendar and are kept as
 * Calendar. toString merges the inherited validity, platform, source and type with these fields
 * and the notification list.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;

public class DetailedLicenseInfo extends LicenseInfo {
	/**
	 * Backs the overridden getUid and setUid, so for this class and its subclasses the uid lives
	 * here rather than in the private field of LicenseInfo.
	 */
	private String uid2;
	private String name;
	private String organization;
	private String comment;
	private String email;
	private String orderId;
	private String licenseFormatVersion;
	private Calendar validFrom;
	private Calendar validUntil;
	private File file;
	private LicenseData sourceInfo;
	private SeatLimit seats;

	public DetailedLicenseInfo(LicenseSource2 source) {
		super(source);
	}

	@Override
	public String getUid() {
		return this.uid2;
	}

	@Override
	public void setUid(String uid) {
		this.uid2 = uid;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrganization() {
		return this.organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	@Override
	public boolean isOpenSource() {
		// An organization containing the literal "[Open-Source]" tag, such as "Acme
		// [Open-Source]", makes this true; a null organization gives false.
		return containsOpenSourceTag(getOrganization());
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public Calendar getValidFrom() {
		return this.validFrom;
	}

	public void setValidFrom(Calendar validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidFrom(Date validFrom) {
		// A null Date stays null; otherwise DateUtils.toCalendar wraps the instant in a Calendar
		// using the default time zone and locale.
		setValidFrom(validFrom != null ? DateUtils.toCalendar(validFrom)
				: null);
	}

	@Override
	public Calendar getValidUntil() {
		return this.validUntil;
	}

	public void setValidUntil(Calendar validUntil) {
		this.validUntil = validUntil;
	}

	public void setValidUntil(Date validUntil) {
		setValidUntil(this.validFrom != null ? DateUtils
				.toCalendar(validUntil) : null);
	}

	public SeatLimit getSeats() {
		return this.seats;
	}

	public void setSeats(SeatLimit seats) {
		this.seats = seats;
	}

	public String getLicenseFormatVersion() {
		return this.licenseFormatVersion;
	}

	public void setLicenseFormatVersion(String licenseFormatVersion) {
		this.licenseFormatVersion = licenseFormatVersion;
	}

	public boolean isVersion16OrLater() {
		// "1.x" is the placeholder the factory stores when LicenseData has no version, so such
		// licenses count as pre-1.6.
		if ("1.x".equals(this.licenseFormatVersion)) {
			return false;
		}

		if ("1.6".equals(this.licenseFormatVersion)) {
			return true;
		}
		// Plain string comparison: "1.7" sorts after "1.6" and returns true, while "1.5" returns
		// false. A null version would throw here, and the factory avoids that by substituting
		// "1.x".
		return "1.6".compareTo(this.licenseFormatVersion) < 0;
	}

	public boolean isFileLicenseWithoutDates() {
		// True for a LICENSE_FILE source whose validFrom was never set; the factory leaves dates
		// unset for FULL editions.
		return (isLicenseFile()) && (this.validFrom == null);
	}

	public File getFile() {
		return this.file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getOrderId() {
		return this.orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public LicenseData getSourceInfo() {
		return this.sourceInfo;
	}

	public void setSourceInfo(LicenseData sourceInfo) {
		this.sourceInfo = sourceInfo;
	}

	@Override
	public String toString() {
		ToStringBuilder sb = new ToStringBuilder(this);
		sb.append("valid", isValid());
		sb.append("platform", getPlatform());
		sb.append("source", getSource());
		sb.append("type", getType());
		sb.append("uid", this.uid2);
		sb.append("name", this.name);
		sb.append("organization", this.organization);
		sb.append("comment", this.comment);
		sb.append("email", this.email);
		sb.append("orderId", this.orderId);
		sb.append("validFrom", CalendarUtil.formatDateTime(this.validFrom));
		sb.append("validUntil", CalendarUtil.formatDateTime(this.validUntil));
		sb.append("seats", this.seats);
		sb.append("licenseFormatVersion", this.licenseFormatVersion);
		// licensingNotifications is the protected list from LicenseInfo, rendered as a list of
		// strings.
		sb.append("licensing-notifications", LicenseNotification.toStringList(licensingNotifications));
		return sb.toString();
	}

}
