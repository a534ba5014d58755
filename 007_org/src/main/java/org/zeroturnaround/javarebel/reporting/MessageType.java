package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * This class provides descriptions of different report message types.
 */
public enum MessageType {
	/**
	 * Every constant accepts all licence types for both tracking and identifying. The licence
	 * checks below therefore only reject a type string that LicenceType.valueOf cannot parse.
	 */
	Alias(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS, "alias"),
	AliasIssue(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS, "alias-issue"),

	Activate(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "activate"),
	Register(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "register"),
	Configured(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "configured"),
	Startup(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "startup"),
	Reload(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "reload"),

	Stats(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS, "stats"),
	Connectivity(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS, "connectivity"),
	Multicast(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS, "multicast"),
	IdeSupport(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS, "ide.send-support"),
	Nps(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS, "nps");

	private final Set<LicenceType> validTrack;
	private final Set<LicenceType> validIdentify;
	private Strategy strategy;

	private final String name;

	private MessageType(LicenceType[] validTrackTypes, LicenceType[] validIdentifyTypes, TrackFilter filter, String name) {
    	validTrack = new HashSet<LicenceType>(Arrays.asList(validTrackTypes));
    	validIdentify = new HashSet<LicenceType>(Arrays.asList(validIdentifyTypes));
    	// The preference key comes from the constant's name, e.g. "Activate.track_event.sent".
    	// Renaming a constant changes the key, so the once-only messages would be tracked again.
    	strategy = new Strategy(this + ".track_event.sent", filter);
    	this.name = name;
    }

	/**
	 * Get the API name for this message type.
	 *
	 * @return the name for this message type.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Check, if message type should be sent.
	 * @param licenseInfo - info about current license.
	 * @param preferences - JR preferences
	 * @return True, if the message should be sent to JRebel server.
	 */
	public boolean shouldTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
		// The null check must come first. valueOf throws IllegalArgumentException for an unknown
		// type string rather than returning false. The strategy runs last because it may write a
		// preference, which must happen only after the licence check passes.
		return licenseInfo != null &&
				validTrack.contains(LicenceType.valueOf(licenseInfo.getTypeAsString())) &&
				strategy.isValid(licenseInfo, preferences);
	}

	/**
	 * This method decides whether or not generate unique identifier for user.
	 *
	 * @param licenseInfo License to check.
	 * @return True, when unique identifier is to be generated.
	 */
	public boolean shouldIdentify(Licensing.SDKLicenseInfo licenseInfo) {
		// Like shouldTrack, this throws rather than returning false when the type string has no
		// matching LicenceType.
		return licenseInfo != null &&
				validIdentify.contains(LicenceType.valueOf(licenseInfo.getTypeAsString()));
	}

	private static class Strategy {

		private String persistenceId;
		private TrackFilter filter;

		public Strategy(String persistenceId, TrackFilter filter) {
			this.persistenceId = persistenceId;
			this.filter = filter;
		}

		public boolean isValid(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
			return filter.isValid(licenseInfo, preferences, persistenceId);
		}
	}

	private static interface TrackFilter {
		boolean isValid(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId);
	}

	private static enum TrackFilterImpl implements TrackFilter {

		TRACK_ALWAYS {
			@Override
			public boolean isValid(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String id) {
				return true;
			}
		},

		/**
		 * Eval licences pass every time. Other licences pass only until the flag for this id is
		 * stored as "true". The flag is set when this returns true, before the message is sent, so
		 * a failed or filtered send still counts as sent.
		 */
		TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE {
			@Override
			public boolean isValid(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String id) {
				//Allow to send each eval message
				if(!isEval(licenseInfo)) {
					//Non-eval licence, allow to send the message if it is not send before
					String value = getValue(preferences, id);
					if (value != null && value.equalsIgnoreCase(Boolean.TRUE.toString())) {
						return false;
					}
				}

				// This is also written for eval licences, so after switching from eval to another
				// licence the message is not tracked again.
				writeValue(preferences, id);
				return true;
			}
		};

		private static String getValue(Preferences preferences, String persistenceId) {
			return preferences.get(persistenceId);
		}

		private static void writeValue(Preferences preferences, String persistenceId) {
			preferences.put(persistenceId, Boolean.toString(true));
		}


		// 129 is the licence type code of an evaluation licence
		public boolean isEval(Licensing.SDKLicenseInfo info) {
			return info.getLicenseType() == 129;
		}
	}
}
