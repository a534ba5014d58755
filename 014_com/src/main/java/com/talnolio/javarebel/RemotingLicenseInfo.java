/*
 * License description for the REMOTING source that keeps no license fields of its own: dates, uid,
 * key, type id and source id are read on each call from the license cache of the
 * RemotingLicensingManager singleton. Millisecond strings and numeric ids from that cache are
 * parsed on demand and mapped onto LicenseType and LicenseSource2. getTypeName, getSourceName and
 * isEvaluation prefer these remote values and fall back to the base fields when the remote value
 * is null.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RemotingLicenseInfo extends LicenseInfo {
	private static final Logger LOG = LoggerFactory.getLogger("Licensing");

	public RemotingLicenseInfo() {
		super(LicenseSource2.REMOTING);
		LOG.info("Created LicenseInfo for remote licensing.");
	}

	@Override
	public Calendar getValidUntil() {
		// The cache holds epoch milliseconds as text; a non-numeric value makes Long.parseLong
		// throw NumberFormatException.
		String dateMillis = getRemoteInfo().getValidUntilMillis();
		if (dateMillis != null) {
			return CalendarUtil.calendarFromMillis(Long.parseLong(dateMillis));
		}
		return null;
	}

	@Override
	public Calendar getValidFrom() {
		String dateMillis = getRemoteInfo().getValidFromMillis();
		if (dateMillis != null) {
			return CalendarUtil.calendarFromMillis(Long.parseLong(dateMillis));
		}
		return null;
	}

	@Override
	public boolean isOpenSource() {
		return false;
	}

	@Override
	public String getUid() {
		// Replaces the stored uid entirely, so setUid on this object has no visible effect through
		// getUid.
		return getRemoteInfo().getUid();
	}

	@Override
	public String getTypeName() {
		LicenseType originalType = getOriginalType();
		if (originalType != null) {
			// LicenseType does not override toString, so this is the constant name, such as
			// FLOATING for id 133.
			return originalType.toString();
		}
		// Reached when there is no remote type id or the id falls outside 128 to 135.
		return super.getTypeName();
	}

	private LicenseType getOriginalType() {
		String typeId = getRemoteInfo().getTypeId();
		if (typeId != null) {
			return getOriginalTypeById(Integer.parseInt(typeId));
		}
		return null;
	}

	// Remote type ids 128..135 map to the license types in declaration order.
	private LicenseType getOriginalTypeById(int id) {
		LOG.debug(
				"getOriginalTypeByID. id = {}. This type = {}", Integer.valueOf(id), getType());
		switch (id) {
		case 128:
			return LicenseType.UNLICENSED;
		case 129:
			return LicenseType.EVALUATION;
		case 130:
			return LicenseType.PERSONAL;
		case 131:
			return LicenseType.BASE;
		case 132:
			return LicenseType.ENTERPRISE;
		case 133:
			return LicenseType.FLOATING;
		case 134:
			return LicenseType.DEDICATED;
		case 135:
			return LicenseType.FULL;
		}
		return null;
	}

	@Override
	public String getSourceName() {
		LicenseSource2 originalSource = getOriginalSource();
		if (originalSource != null) {
			return originalSource.toString();
		}
		return super.getSourceName();
	}

	@Override
	public boolean isEvaluation() {
		String typeId = getRemoteInfo().getTypeId();
		if (typeId != null) {
			// 129 is the remote id that getOriginalTypeById maps to EVALUATION.
			return Integer.parseInt(typeId) == 129;
		}
		String sourceId = getRemoteInfo().getSourceId();
		if (sourceId != null) {
			// Without a type id, source id 5 counts as evaluation; getOriginalSourceById maps it,
			// like 4, to LICENSE_FILE.
			return Integer.parseInt(sourceId) == 5;
		}
		return super.isEvaluation();
	}

	public String getRemoteKey() {
		return getRemoteInfo().getRemoteKey();
	}

	public LicenseSource2 getOriginalSource() {
		String sourceId = getRemoteInfo().getSourceId();
		if (sourceId != null) {
			return getOriginalSourceById(Integer.parseInt(sourceId));
		}
		return null;
	}

	private LicenseSource2 getOriginalSourceById(int id) {
		LOG.debug(
				"getOriginalSourceByID. id = {}. This source = {}", Integer.valueOf(id), getSource());
		switch (id) {
		// Id 0 and any unlisted id give null, so getSourceName falls back to the base source name,
		// REMOTING.
		case 0:
			return null;
		case 1:
			return LicenseSource2.MYJREBEL;
		case 2:
			return LicenseSource2.LICENSE_SERVER1;
		case 3:
			return LicenseSource2.LICENSE_SERVER2;
		case 5:
			return LicenseSource2.LICENSE_FILE;
		case 4:
			return LicenseSource2.LICENSE_FILE;
		}
		return null;
	}

	private LicenseInfo2 getRemoteInfo() {
		// Fetched on each call, so the values follow whatever the manager currently caches.
		return RemotingLicensingManager.getInstance().getLicenseCache();
	}
}
