package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Licensing SDK allows you to check for current license status and update the license if necessary.
 * <p/>
 * Public API of the Licensing SDK.
 */
public interface Licensing {
	static final int API_CODE_OK = 0;
	static final int API_CODE_GENERAL_EXCEPTION = 1;
	static final int API_CODE_LICENSING_EXCEPTION = 2;

	/**
	 * This type encapsulates the license information required to work with JRebel SDK.
	 */
	public static interface SDKLicenseInfo extends Serializable {
		/**
		 * Source codes (0 to 4, with 2 unused) and type codes (128 to 136) do not overlap.
		 */
		public static final int LICENSE_SOURCE_NONE = 0;
		public static final int LICENSE_SOURCE_MYJREBEL = 1;
		public static final int LICENSE_SOURCE_LSERVER2 = 3;
		public static final int LICENSE_SOURCE_FILE = 4;

		public static final int LICENSE_TYPE_UNLICENSED = 128;
		public static final int LICENSE_TYPE_EVALUATION = 129;
		public static final int LICENSE_TYPE_PERSONAL = 130;
		public static final int LICENSE_TYPE_BASE = 131;
		public static final int LICENSE_TYPE_ENTERPRISE = 132;
		public static final int LICENSE_TYPE_FLOATING = 133;
		public static final int LICENSE_TYPE_DEDICATED = 134;
		public static final int LICENSE_TYPE_FULL = 135;
		public static final int LICENSE_TYPE_MANAGED = 136;

		/**
		 * UNSPECIFIED (-1) is returned by getLsTokenType whenever the source is not
		 * LICENSE_SOURCE_LSERVER2.
		 */
		public final static int LS_TOKEN_TYPE_UNSPECIFIED = -1;
		public final static int LS_TOKEN_TYPE_FLOATING = 0;
		public final static int LS_TOKEN_TYPE_MANAGED = 1;

		/**
		 * Gets license source
		 * <br>
		 * Possible values are {@link #LICENSE_SOURCE_NONE}, {@link #LICENSE_SOURCE_MYJREBEL},
		 * {@link #LICENSE_SOURCE_LSERVER2} and {@link #LICENSE_SOURCE_FILE}
		 */
		int getLicenseSource();

		/**
		 * Gets license type
		 * <br>
		 * Possible values are {@link #LICENSE_TYPE_UNLICENSED}, {@link #LICENSE_TYPE_EVALUATION},
		 * {@link #LICENSE_TYPE_PERSONAL}, {@link #LICENSE_TYPE_BASE}, {@link #LICENSE_TYPE_ENTERPRISE},
		 * {@link #LICENSE_TYPE_FLOATING}, {@link #LICENSE_TYPE_DEDICATED}, {@link #LICENSE_TYPE_FULL}
		 * and {@link #LICENSE_TYPE_MANAGED}
		 */
		int getLicenseType();

		/**
		 * Gets the string representation of the license type.
		 */
		String getTypeAsString();

		/**
		 * Gets the string representation of the license source
		 */
		String getSourceAsString();

		/**
		 * Gets IDE if specified
		 */
		String getIde();

		/**
		 * Is remoting license source?
		 */
		boolean isLicenseSourceRemoting();

		/**
		 * @return License activation time stamp.
		 */
		String getActivationTimestamp();

		String getMyJRebelAuthenticationCode();

		/**
		 * @return Version of connected License Server
		 */
		String getLicenseServerVersion();

		/**
		 * @return Just a receipt or the corresponding LS token, whichever is available
		 */
		String getLicenseServerGuid();

		/**
		 * @return ZeroIDs from LS client. Only applicable for {@link SDKLicenseInfo#LS_TOKEN_TYPE_MANAGED}, otherwise NULL.
		 */
		List<String> getZeroIds();

		/**
		 * @return LS Seat pool type of this token. Only applicable for {@link SDKLicenseInfo#LS_TOKEN_TYPE_MANAGED}, otherwise NULL.
		 */
		String getLicenseServerSeatPoolType();

		/**
		 * @return Return if the token is given to online valid evaluation client
		 */
		boolean isLicenseServerIsEvaluationLicense();

		/**
		 * @return If not "evaluation", returns NULL.
		 */
		Calendar getLicenseServerLicenseValidFrom();

		/**
		 * @return If not "evaluation", returns maintenenace expiry date;
		 * If "evaluation", returns when the online lease needs to be revalidated with LS
		 */
		Calendar getLicenseServerLicenseValidUntil();

		/**
		 * Gets an extended information about the license
		 */
		String getExtra(String key);

		/**
		 * Set extra values into SDKLicenseInfo with properties
		 *
		 * @param values value to set
		 */
		void setExtra(Properties values);

		/**
		 * Set extra value.
		 *
		 * @param key   key of the value
		 * @param value value to set
		 */
		void setExtra(String key, String value);

		/**
		 * Is activation valid for an undefined or huge number seats?
		 */
		boolean areSeatsUnlimited();

		/**
		 * Gets a number of allowed license seats
		 */
		int getNumberOfSeats();

		/**
		 * Gets the days-granularity precise moment when this activation becomes valid
		 */
		Calendar getValidFrom();

		/**
		 * Gets the days-granularity precise moment when this activation gets revoked
		 */
		Calendar getValidUntil();

		/**
		 * A short description of an error where the activation last failed. Returns a
		 * non empty and non null LicensingMessage if the license is not valid
		 */
		LicensingMessage getErrorMessage();

		/**
		 * A user identifier for myjrebel
		 */
		String getUid();

		/**
		 * A machine fingerprint per user
		 */
		String getGuid();

		/**
		 * Expected when an organization orders licenses in bulk, otherwise NULL.
		 */
		String getOrderId();

		/**
		 * LS token type.
		 *
		 * @return Returns {@link SDKLicenseInfo#LS_TOKEN_TYPE_UNSPECIFIED} if {@link #getLicenseSource()} != {@link #LICENSE_SOURCE_LSERVER2}, otherwise either
		 * {@link SDKLicenseInfo#LS_TOKEN_TYPE_FLOATING} or {@link SDKLicenseInfo#LS_TOKEN_TYPE_MANAGED}
		 */
		int getLsTokenType();

		/**
		 * Is valid.
		 */
		boolean isValid();

		/**
		 * Is this an offline lease from a License Server?
		 */
		boolean isOfflineLease();

		/**
		 * @return A user's full name if myjrebel, otherwise NULL.
		 */
		String getLicenseeName();

		/**
		 * @return A user's first name if LS, otherwise NULL.
		 */
		String getFirstName();

		/**
		 * @return A user's last name if LS, otherwise NULL.
		 */
		String getLastName();

		/**
		 * @return A user's organization if myjrebel, more specifically
		 * if userLicence.licenseCode starts with O, otherwise NULL.
		 */
		String getLicenseeOrganization();

		/**
		 * @return Any data about the user.
		 */
		String getAdditionalInfo();

		/**
		 * @return A user's email if myjrebel/LS, otherwise NULL.
		 */
		String getEMail();

		/**
		 * License server URI if from LS, otherwise NULL.
		 */
		URI getLicenseLocation();

		/**
		 * Gets the license file if applicable
		 */
		File getLicenseFile();
	}

	/**
	 * Gets the parameters of the current activated license
	 */
	SDKLicenseInfo getCurrentLicense() throws ActivationException;

	/**
	 * Try to activate from a user's key provided in myjrebel
	 *
	 * @param licenseCode user code
	 * @param eMail       e-mail address associated with the key
	 */
	SDKLicenseInfo activateFromKey(String licenseCode, String eMail) throws
			ActivationException,
			ExpiredLicenseException;

	/**
	 * Try to activate from a license file provided in myjrebel.
	 *
	 * @param licenseFile license file
	 */
	SDKLicenseInfo activateFromFile(File licenseFile) throws
			ActivationException,
			ExpiredLicenseException;

	/**
	 * Get a new license for this client from the licence server, replacing a possibly existing offline lease.
	 */
	void goOnline() throws ActivationException;

	/**
	 * Custom/manual offline activation
	 * <p/>
	 * NOTE: 	Developers need to map the seat to a user after the offline activation. This can be done by
	 * invoking the deactivate/goOnline commands directly on the client.
	 *
	 * @param leaseDurationAsMinutes offline lease duration in minutes
	 */
	void goOffline(final int leaseDurationAsMinutes) throws ActivationException;

	/**
	 * Automatic offline call. If connection can't be established to the license server and
	 * current client hasn't been activated, activate offline.
	 * <p/>
	 * NOTE: 	Developers need to map the seat to a user after the offline activation. This can be done by
	 * invoking the deactivate/goOnline commands directly on the client.
	 *
	 * @param leaseDurationAsMinutes offline lease duration in minutes
	 */
	void goOfflineAuto(final int leaseDurationAsMinutes) throws ActivationException;

	/**
	 * If online/offline lease still pending.
	 */
	ActivationException getPendingStatus();

	/**
	 * Checks if evaluation on this trial has been started.
	 */
	void wasEvalHere() throws ActivationException;

	/**
	 * Checks the trial end if a trial is running.
	 */
	void getTrialEnd() throws ActivationException;

	/**
	 * Gets the client GUID.
	 */
	String getGuid();

	/**
	 * Checks the availability of configured license server
	 *
	 * @throws IllegalArgumentException when no license server configured
	 */
	void checkLicenseServerAvailability();

	/**
	 * Whether the current license is a valid enterprise license.
	 */
	boolean isEnterprise();

	/**
	 * Checks a user's key like {@link #activateFromKey(String, String)}, without storing it.
	 */
	SDKLicenseInfo validateFromKey(String licenseCode) throws
			ActivationException,
			ExpiredLicenseException;

	/**
	 * Checks a license file like {@link #activateFromFile(File)}, without storing or deleting it.
	 */
	SDKLicenseInfo validateFromFile(File licenseFile) throws
			ActivationException,
			ExpiredLicenseException;

	/**
	 * Reserves a seat for this client on the license server.
	 */
	SDKLicenseInfo reserveSeat() throws ActivationException;

	/**
	 * Sets where license server connections take their proxy settings from.
	 */
	void setProxyProvider(org.zeroturnaround.http.ProxyProvider proxyProvider);

	void stopLeaseManager();

	/**
	 * Sends the license server activation e-mail again.
	 */
	String resendEmailVerification() throws ActivationException;

	/**
	 * Carries a numeric fault code, an optional license snapshot and a LicensingMessage. After
	 * construction the LicensingMessage is never null.
	 */
	public static class ActivationException extends Exception {
		/**
		 * The subclass uses the same value. Changing it makes previously serialized instances
		 * unreadable.
		 */
		private static final long serialVersionUID = 642l;

		/**
		 * Fault codes run from 1 to 25. A code without a case in translateFaultCode gets the
		 * default branch's generic text unless a non-blank message is passed in.
		 */
		public static final int TEMP_FILE_WRITE = 1;
		public static final int LICENSE_FILE_WRITE = 2;
		public static final int INVALID_LICENSE = 3;
		public static final int PROPERTIES_FILE_WRITE = 4;
		public static final int LS_CONNECT_FAILURE = 5;
		public static final int LS_NOT_CONFIGURED = 6;
		public static final int INVALID_KEY_STRING = 7;
		public static final int MYJREBEL_CONNECTION_ERROR = 8;
		public static final int LICENSE_EXPIRED = 9;
		public static final int MYJREBEL_LIMIT_EXCEEDED = 10;
		/** The provided license file does not exist or is unreadable. */
		public static final int FILE_DOES_NOT_EXIST = 11;
		/** Managed License Pending: Activation request has been sent to myJRebel. Check your e-mail for activation link. */
		public static final int REBEL_CLIENT_PENDING = 12;
		/** Managed License: License activated successfully. */
		public static final int REBEL_CLIENT_CONFIRMED = 13;
		/** Confirmation link timeout, need to activate again. **/
		public static final int REBEL_CLIENT_TIMED_OUT = 14;
		/** Managed License: Confirmation email failed. Contact LS server admin. */
		public static final int CONFIRMATION_EMAIL_FAILED = 15;
		/** Managed License Pending: Email confirmed. Ready to activate. */
		public static final int REBEL_CLIENT_ACTIVATED = 16;
		/** Managed License Pending: Activation request has been sent to myJRebel. Check your e-mail for activation link. */
		public static final int REBEL_CLIENT_NEW = 17;
		/** Trial license has expired. */
		public static final int TRIAL_LICENSE_EXPIRED = 18;
		/** Found old trial record after a clean install. */
		public static final int TRIAL_RECORD_FOUND = 19;
		/** Failed to contact LS. Old offline seat has not been removed. */
		public static final int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;
		/** Tried to reactivate offline existing offline client. Remove old offline seat first. */
		public static final int LS_OFFLINE_SEAT_EXISTS = 21;
		/** Managed License: Activation limit reached within the period of one hour. */
		public static final int LS_ACTIVATION_WITHIN_LIMIT = 22;
		/** User blocked. Contact LS server admin. */
		public static final int REBEL_USER_BLOCKED = 23;
		/** Myjrebel registration not complete. */
		public static final int MYJREBEL_PARTIAL_REGISTRATION = 24;
		/** Offline leases are forbidden in the License Server configuration */
		public static final int OFFLINE_LEASES_FORBIDDEN = 25;

		/**
		 * Protected and non-final so that ExpiredLicenseException can overwrite it after the super
		 * constructor has run.
		 */
		protected int faultCode;
		protected SDKLicenseInfo licenseInfo;

		private final LicensingMessage message;

		/**
		 * licenseInfo must be non-null because it is dereferenced here. The fault code is always
		 * INVALID_LICENSE. A blank error message from licenseInfo falls back to the translated
		 * text.
		 */
		public ActivationException(final SDKLicenseInfo licenseInfo) {
			this(INVALID_LICENSE, null, licenseInfo.getErrorMessage(), licenseInfo);
		}

		public ActivationException(final int faultCode, final Exception cause) {
			this(faultCode, cause, null);
		}

		public ActivationException(int faultCode, Exception cause, LicensingMessage message) {
			this(faultCode, cause, message, null);
		}

		public ActivationException(int faultCode, Exception cause, LicensingMessage message, SDKLicenseInfo licenseInfo) {
			// The text is computed by a static helper because super must be the first statement
			// and no instance fields are set yet.
			super(getMessage(message, faultCode, licenseInfo), cause);

			this.faultCode = faultCode;
			this.licenseInfo = licenseInfo;

			// The no-arg getMessage() is Throwable's and returns the text just passed to super. A
			// non-null but blank message is kept as it is, so getErrorText may return "" while
			// getMessage() holds the translated text.
			this.message = message == null ? new LicensingMessage(getMessage()) : message;
		}

		/**
		 * Description and call to action is already in one string, but this method splits them to two
		 */
		public LicensingMessage getErrorMessage() {
			return message;
		}

		public String getErrorText() {
			return message.getText();
		}

		/**
		 * Null or blank (both parts empty) falls back to the fault-code table. This private
		 * overload is separate from Throwable.getMessage() because its arity differs.
		 */
		private static String getMessage(LicensingMessage message, int faultCode, final SDKLicenseInfo licenseInfo) {
			return message != null && !message.isBlank()
						? message.getText()
						: translateFaultCode(faultCode, licenseInfo);
		}

		public int getFaultCode() {
			return faultCode;
		}

		public SDKLicenseInfo getLicenseInfo() {
			return licenseInfo;
		}

		/**
		 * Is it possible to retry at a later time? When
		 * a) confirmation email has been sent to the client and
		 * b) the confirmation email will be sent to the client
		 * then the retry might be sucessfull in the future.
		 */
		public static boolean isManagedLicensePendingException(ActivationException e) {
			// A null exception is reported as not pending instead of failing.
			if (e == null) {
				return false;
			}

			return isManagedLicensePendingCode(e.getFaultCode());
		}

		/**
		 * Only these four codes count as pending. REBEL_CLIENT_NEW and CONFIRMATION_EMAIL_FAILED
		 * return false.
		 */
		public static boolean isManagedLicensePendingCode(int faultCode) {
			switch (faultCode) {
				case REBEL_CLIENT_CONFIRMED:
				case REBEL_CLIENT_PENDING:
				case REBEL_CLIENT_TIMED_OUT:
				case REBEL_CLIENT_ACTIVATED:
					return true;
				default:
					return false;
			}
		}

		/**
		 * When this returns true then there is error text that indicates the activation was reattempted
		 * to soon. Retrying again will not solve the problem.
		 *
		 * @return if the activation reached the "activation within limit" limit
		 */
		public static boolean isWithinPreviousActivationLimit(ActivationException ae) {
			// Unlike isManagedLicensePendingException, this dereferences ae directly, so a null
			// argument throws NullPointerException.
			return ae.getFaultCode() == LS_ACTIVATION_WITHIN_LIMIT;
		}

		/**
		 * Used only when no non-blank LicensingMessage was supplied. The text returned here
		 * becomes the Throwable message.
		 */
		private static String translateFaultCode(int faultCode, final SDKLicenseInfo licenseInfo) {
			switch (faultCode) {
				case TEMP_FILE_WRITE:
					return "Error saving temporary file.";
				case LICENSE_FILE_WRITE:
					return "Error saving license file.";
				case INVALID_LICENSE:
					return "Invalid license.";
				case PROPERTIES_FILE_WRITE:
					return "Activation failed: jrebel.properties not writable.";
				case LS_CONNECT_FAILURE:
					return "Error connecting to License Server.";
				case LS_NOT_CONFIGURED:
					return "License Server not configured?";
				case INVALID_KEY_STRING:
					return "Invalid license code.";
				case MYJREBEL_CONNECTION_ERROR:
					return "Unable to connect to myJRebel.";
				case LICENSE_EXPIRED:
					return "The license has expired.";
				case MYJREBEL_LIMIT_EXCEEDED:
					return "The myJRebel license has been activated too many times, please contact support.";
				case FILE_DOES_NOT_EXIST:
					return "The provided License file does not exist or is unreadable.";
				case REBEL_CLIENT_PENDING:
					return "Validation link sent to email provided. Click it to activate.";
				case REBEL_CLIENT_CONFIRMED:
					return "License activated successfully.";
				case REBEL_CLIENT_TIMED_OUT:
					return "Activation expired. Please re-activate JRebel.";
				case CONFIRMATION_EMAIL_FAILED:
					return "Sending validation email failed. Contact License Server administrator.";
				case REBEL_CLIENT_ACTIVATED:
					return "Email confirmed. You can now activate JRebel.";
				case TRIAL_LICENSE_EXPIRED:
					return "The trial license has expired.";
				case TRIAL_RECORD_FOUND:
					return "Found trial license footstep.";
				case LS_CONNECT_FAILURE_GO_ONLINE_FAILED:
					return "Failed to contact License Server. Offline seat not removed. Refer to License Server manual for <a href=\"http://manuals.vendor.example/license-server/jrebel-configuration.html#delete-offline\">forced offline seat deletion</a>.";
				case LS_OFFLINE_SEAT_EXISTS:
					return "Cannot reactivate JRebel with an active offline seat. Deactivate offline seat (go online) to return it to the License Server.";
				case LS_ACTIVATION_WITHIN_LIMIT:
					return "Activation failed. Previous activation less than 1h ago.";
				case REBEL_USER_BLOCKED:
					return "User blocked. Contact License Server administrator.";
				case MYJREBEL_PARTIAL_REGISTRATION:
					return "Please complete the registration process at my.vendor.example.";
				default:
					// getValidUntil() must be non-null for evaluation licenses or this throws.
					// Calendar.getInstance() is the current time in the default time zone.
					if (licenseInfo != null
								&& licenseInfo.getLicenseType() == SDKLicenseInfo.LICENSE_TYPE_EVALUATION
								&& licenseInfo.getValidUntil().before(Calendar.getInstance())) {
						return "You have already used up your 14-day JRebel trial period. \n"
									+ "To extend the period, please contact sales@vendor.example";
					}
					// For example, fault code 25 with no matching case yields "An internal license
					// error(25) occurred".
					return "An internal license error(" + faultCode + ") occurred";
			}
		}

	}

	/**
	 * Always built from a license snapshot, which therefore must be non-null.
	 */
	public static class ExpiredLicenseException extends ActivationException {
		private static final long serialVersionUID = 642l;

		public ExpiredLicenseException(final SDKLicenseInfo licenseInfo) {
			super(licenseInfo);
			// The message text was already fixed in super using INVALID_LICENSE. Only getFaultCode
			// reflects LICENSE_EXPIRED, so with a blank license error message the text reads
			// "Invalid license.".
			this.faultCode = LICENSE_EXPIRED;
		}
	}
}
