/*
 * Builds LicenseInfo objects from each kind of licensing input: LicenseData from a file or
 * first-generation server, a license-server record, a server key, a subscription token, or the
 * remoting path. create routes on the data's source. Both LicenseData paths share copyFields,
 * which copies identity, type, platform, seats, version, order id and dates into a
 * DetailedLicenseInfo. The other builders fill only what their input carries and leave the rest at
 * the LicenseInfo defaults, such as an invalid flag.
 */
package com.talnolio.javarebel;

import java.io.File;

public class LicenseInfoFactory {
	public static LicenseInfo create(LicenseData licenseData, File licenseFile) {
		// Only LICENSE_SERVER1 gets the server subtype; every other source becomes a plain
		// DetailedLicenseInfo.
		if (LicenseSource2.LICENSE_SERVER1 == licenseData.getLicenseSource()) {
			return createServer(licenseData, licenseFile);
		}
		return createDetailed(licenseData, licenseFile);
	}

	private static LicenseInfo createDetailed(LicenseData data, File file) {
		DetailedLicenseInfo info = new DetailedLicenseInfo(
				data.getLicenseSource());

		copyFields(info, data, file);

		return info;
	}

	private static LicenseInfo createServer(LicenseData data, File file) {
		ServerLicenseInfo info = new ServerLicenseInfo();

		copyFields(info, data, file);

		info.setServerName(data.getServerHost());
		info.setSeatCount(data.getServerPort());

		// Runs after copyFields, so the seat limit copied from the data is replaced by the default
		// limit.
		info.setSeats(SeatLimitFactory.defaultLimit());

		return info;
	}

	private static void copyFields(DetailedLicenseInfo info, LicenseData data,
			File file) {
		info.setName(data.getName());
		info.setOrganization(data.getOrganization());
		info.setComment(data.getComment());
		info.setEmail(data.getEmail());
		info.setUid(data.getUid());

		info.setType(data.getEdition());
		info.setPlatform(data.getLimitation());
		info.setSeats(data.getSeats());

		String version = data.getVersion();

		if (version == null) {
			// Stored so isVersion16OrLater sees a non-null value; there "1.x" means pre-1.6.
			version = "1.x";
		}

		info.setLicenseFormatVersion(version);
		info.setOrderId(data.getOrderId());

		// Overwrites the uid set a few lines above: with no uid in the data, the organization
		// stands in, so a null uid and organization "Acme" give uid "Acme".
		info.setUid((data.getUid() != null) ? data.getUid() : data
				.getOrganization());

		info.setSourceInfo(data);

		// FULL editions get no dates, which leaves validFrom null and makes a file license report
		// isFileLicenseWithoutDates.
		if (LicenseType.FULL != data.getEdition()) {
			// -1 evaluation days means fixed dates from the data; any other value takes the trial
			// window from TrialState instead.
			if (data.getEvaluationDays() == -1) {
				info.setValidFrom(data.getValidFrom());
				info.setValidUntil(data.getValidUntil());
			} else {
				info.setValidFrom(TrialState.getStartCalendar());
				info.setValidUntil(TrialState.getEndCalendar());
			}
		}
		info.setFile(file);
	}

	public static LicenseInfo createFromRecord(LS2License record) {
		LicenseServer2Info info = new LicenseServer2Info();

		info.setType(LicenseType.ENTERPRISE);

		info.setValidFrom(record.getValidFrom());
		info.setValidUntil(record.getValidUntil());
		info.setUnlimited(record.isOffline());
		info.setEvaluationAllowed(record.isUpdated());

		if (record.getServerUrl() != null) {
			// The URL doubles as notification text, so LicenseServer2Info.isOpenSource checks it
			// for the open-source tag.
			info.setNotificationText(record.getServerUrl());
			info.setUid(record.getServerUrl());
		}
		return info;
	}

	public static LicenseInfo createFromKey(ServerInfo key) {
		LicenseServer2Info info = new LicenseServer2Info();

		info.setType(LicenseType.ENTERPRISE);

		info.setNotificationText(key.company);
		info.setUid(key.company);
		return info;
	}

	public static LicenseInfo createFromRequest(SubscriptionToken request) {
		MyJRebelLicenseInfo info = new MyJRebelLicenseInfo();

		info.setRequest(request);

		info.setType(request.getLicenseType());
		info.setPlatform(request.getProductType());
		info.setValidUntil(request.getExpirationCalendar());
		info.setKey(request.getProductDescription());
		// The uid is the stored auth token rendered as text by BytesUtil.
		info.setUid(BytesUtil.bytesToText(LicenseStore.getAuthToken()));
		return info;
	}

	public static LicenseInfo createRemoting() {
		return new RemotingLicenseInfo();
	}
}
