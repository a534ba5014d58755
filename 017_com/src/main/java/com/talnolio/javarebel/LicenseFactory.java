/*
 * Turns parsed license data or remote tokens into License objects. load routes on the data's
 * source: license-server data becomes a LicenseServerLicense with host, port and stored expiry,
 * and anything else becomes a plain LicenseData2. Both pass through populate, which copies
 * identity, type, seats, version and dates. The from* methods build snapshots from a lease token,
 * login info or a subscription token, each with its own type and identifier.
 */
package com.talnolio.javarebel;

import java.io.File;

public class LicenseFactory {

	public static License load(LicenseData values, File file) {
		if (LicenseSource.LICENSE_SERVER1 == values.getSource()) {
			return createLicenseServer(values, file);
		}
		else {
			return createVersion(values, file);
		}
	}

	/**
	 * Reached only when the source is not LICENSE_SERVER1, so with the two shown readers the
	 * result carries LICENSE_FILE.
	 */
	private static License createVersion(LicenseData values, File file) {
		LicenseData2 version = new LicenseData2(values.getSource());
		populate(version, values, file);
		return version;
	}

	private static License createLicenseServer(LicenseData values, File file) {
		LicenseServerLicense license = new LicenseServerLicense();
		populate(license, values, file);
		license.setServerHost(values.getServerHost());
		license.setServerPort(values.getServerPort());
		license.setExpiry(LicenseTokenChecker.getStoredValidity());
		return license;
	}

	private static void populate(LicenseData2 license, LicenseData values, File file) {
		license.setName(values.getName());
		license.setOrganization(values.getOrganization());
		license.setComment(values.getComment());
		license.setEmail(values.getEmail());

		license.setIdentifier(values.getUid());
		license.setType(values.getType());
		license.setPlatform(values.getPlatform());
		license.setSeats(values.getSeats());

		// Files without a version key are labelled "1.x".
		String version = values.getVersion();
		if (version == null) {
			version = "1.x";
		}
		license.setLicenseFormatVersion(version);

		license.setOrderId(values.getOrderId());

		// Overwrites the identifier set above, using the organization when there is no uid.
		license.setIdentifier(values.getUid()!=null ? values.getUid() : values.getOrganization());
		license.setChecker(values);

		// FULL licenses get no validity dates. For other types, -1 valid days copies the dates
		// from the data, while a fixed period such as the 14 days of a personal file takes the
		// dates from DiffFileValidity.
		if (LicenseType.FULL != values.getType()) {
			if (values.getValidDays() == -1) {
				license.setValidFrom(values.getValidFrom());
				license.setValidUntil(values.getValidUntil());
			}
			else {
				license.setValidFrom(DiffFileValidity.getValidFrom());
				license.setValidUntil(DiffFileValidity.getValidUntil());
			}
		}

		license.setLicenseFile(file);
	}

	/**
	 * Always typed ENTERPRISE. The app id, when present, serves as both name and identifier, so a
	 * token without one leaves the name null and isOpenSource false.
	 */
	public static License fromToken(LicenseLease token) {
		FileLicense snapshot = new FileLicense();

		snapshot.setType(LicenseType.ENTERPRISE);
		snapshot.setValidFrom(token.getValidFrom());
		snapshot.setValidUntil(token.getValidUntil());
		snapshot.setAutoRenew(token.isOffline());
		snapshot.setTrial(token.isReleased());
		if (token.getAppId() != null) {
			snapshot.setLicenseName(token.getAppId());
			snapshot.setIdentifier(token.getAppId());
		}

		return snapshot;
	}

	public static License fromLoginInfo(StringPair loginInfo) {
		FileLicense snapshot = new FileLicense();

		snapshot.setType(LicenseType.ENTERPRISE);
		snapshot.setLicenseName(loginInfo.first);
		snapshot.setIdentifier(loginInfo.first);

		return snapshot;
	}

	/**
	 * Source and type both come from the subscription token; the identifier is the stored
	 * authentication token decoded by TokenCodec.
	 */
	public static License fromMyJRebel(SubscriptionToken token) {
		LocalLicenseInfo snapshot = new LocalLicenseInfo();
		snapshot.setTerms(token);
		snapshot.setSource(token.getLicenseType());
		snapshot.setType(token.getProductType());
		snapshot.setValidUntil(token.getExpirationDate());
		snapshot.setUid(token.getProductDescription());
		snapshot.setIdentifier(TokenCodec.decodeToString(LicensePreferences.getAuthenticationToken()));
		return snapshot;
	}

	public static License createRemoteLicense() {
		return new RemoteLicenseInfo();
	}

}
