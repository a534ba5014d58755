/*
 * Reads and writes licensing state in one Preferences store opened on the preferred metadata
 * directory: leases, subscription tokens, the installation GUID, evaluation data and several
 * change timestamps. Multi-key records are read from a single snapshot and written as one
 * PreferencesTransaction run, while single values are read or written directly. Saving and
 * clearing a lease use the same sixteen keys, and clearing writes null for each of them. The
 * installation GUID and evaluation string are also copied into the java.util.prefs user node
 * /jrebel.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.LicenseServerConfig;
import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.licensing.LicenseType;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.prefs.BackingStoreException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

/**
 * Methods to read from and write to substore of preferences to keep
 * all licensing related information together.
 */
public final class LicenseStore {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  /**
   * Opened once when the class loads; every method here reads or writes through this instance.
   */
  private static final Preferences preferences = PreferencesFactory.getInstance(
      RebelFileLayout.getPreferredMetaDataDir());

  /**
   * Node under the java.util.prefs user root that receives copies of the installation GUID and
   * evaluation string.
   */
  private static final String PREFS_NODE_PATH = "/jrebel";

  private static final String AUTH_TOKEN_KEY = "jr_authentication_token";

  private static final String SUBSCRIPTION_TOKEN_KEY = "jr_subscription_token";
  /**
   * Subscription keys reuse the token key as a prefix, for example
   * jr_subscription_token_signature.
   */
  private static final String SUBSCRIPTION_SIGNATURE_KEY = SUBSCRIPTION_TOKEN_KEY + "_signature";
  private static final String SUBSCRIPTION_OWNER_KEY = SUBSCRIPTION_TOKEN_KEY + "_owner";
  private static final String SUBSCRIPTION_EMAIL_KEY = SUBSCRIPTION_TOKEN_KEY + "_email";
  private static final String SUBSCRIPTION_START_KEY = SUBSCRIPTION_TOKEN_KEY + "_start";
  private static final String SUBSCRIPTION_PRODUCT_END_KEY = SUBSCRIPTION_TOKEN_KEY + "_product_end";
  private static final String SUBSCRIPTION_PRODUCT_DESCRIPTION_KEY = SUBSCRIPTION_TOKEN_KEY + "_product_description";
  private static final String SUBSCRIPTION_STATISTICS_MODE_KEY = SUBSCRIPTION_TOKEN_KEY + "_statistics_reporting_mode";

  /**
   * Lease keys; saveLease writes all of them and clearLease nulls all of them.
   */
  private static final String LEASE_ID_KEY = "lease_id";
  private static final String LICENSE_TYPE_KEY = "license_type";
  private static final String ORDER_ID_KEY = "order_id";
  private static final String LEASE_VALID_FROM_KEY = "lease_valid_from";
  private static final String LEASE_VALID_UNTIL_KEY = "lease_valid_until";
  private static final String LEASE_CLIENT_RANDOMNESS_KEY = "lease_client_randomness";
  private static final String LEASE_SERVER_RANDOMNESS_KEY = "lease_server_randomness";
  private static final String LEASE_SIGNATURE_KEY = "lease_signature";
  private static final String LEASE_LICENSE_COMPANY_KEY = "lease_license_company";
  private static final String LEASE_SERVER_GUID_KEY = "lease_server_guid";
  private static final String LEASE_SERVER_VERSION_KEY = "lease_server_version";
  private static final String LEASE_ZERO_IDS_KEY = "lease_zero_ids";
  private static final String LEASE_SEATPOOL_TYPE_KEY = "lease_seatpool_type";
  private static final String LEASE_IS_EVALUATION_KEY = "lease_is_evaluation_license";
  private static final String LICENSE_VALID_FROM_KEY = "license_valid_from";
  private static final String LICENSE_VALID_UNTIL_KEY = "license_valid_until";

  private static String LICENSE_SERVER_TYPE_KEY = "rebel.license.server.license.type";

  /**
   * InstallationGuidHolder writes these same two keys in its first-run transaction.
   */
  private static String FIRST_INSTALL_TIMESTAMP_KEY = "rebel.first.install.timestamp";
  private static String INSTALLATION_GUID_KEY = "jr_installation_guid";

  private static String ACTIVATION_TIMESTAMP_KEY = "activationTimestamp";

  private static final String EVAL_STRING_KEY = "evalString";

  private static final String MESSAGE_TO_USER_KEY = "messageToUser";

  /**
   * Change timestamps in epoch milliseconds; getLastChangeDate returns the latest of these three
   * and the bulk statistics time.
   */
  private static final String LS_URL_CHANGED_KEY       = "ls_url.changed";
  private static final String LS_EMAIL_CHANGED_KEY     = "ls_email.changed";
  private static final String LICENSE_SOURCE_CHANGED_KEY   = "license_source.changed";
  private static final String BULK_STATISTICS_SENT_KEY = "bulk_statistics.sent";

  /**
   * Rebuilds a lease from one snapshot. A missing lease id, which defaults to -1, means no lease
   * is stored, and the method returns null.
   */
  public static LeaseInfo getLease() {
    Preferences snapshot = preferences.snapshot();

    // Stored values are decimal text; non-numeric text makes Long.valueOf throw
    // NumberFormatException.
    final long id = Long.valueOf(snapshot.get(LEASE_ID_KEY, "-1"));
    if (id == -1L) {
      return null;
    }
    // Missing lease bounds default to 0, the epoch.
    long validFrom = Long.valueOf(snapshot.get(LEASE_VALID_FROM_KEY, "0"));
    long validUntil = Long.valueOf(snapshot.get(LEASE_VALID_UNTIL_KEY, "0"));
    String licenseCompany = snapshot.get(LEASE_LICENSE_COMPANY_KEY, null);
    String randomnessC = snapshot.get(LEASE_CLIENT_RANDOMNESS_KEY, "");
    String randomnessS = snapshot.get(LEASE_SERVER_RANDOMNESS_KEY, "");
    byte[] signature = snapshot.getBytes(LEASE_SIGNATURE_KEY, new byte[0]);

    // A lease stored without a license type is treated as LS_FLOATING.
    int licenseType = Integer.valueOf(snapshot.get(LICENSE_TYPE_KEY, "-1"));
    if(licenseType == -1) {
      licenseType = LicenseType.LS_FLOATING.getCode();
    }

    String orderId = snapshot.get(ORDER_ID_KEY, null);
    String serverGuid = snapshot.get(LEASE_SERVER_GUID_KEY, null);
    String serverVersion = snapshot.get(LEASE_SERVER_VERSION_KEY, null);
    String zeroIdsString = snapshot.get(LEASE_ZERO_IDS_KEY);
    // Zero ids are stored comma-joined: "a,b" becomes [a, b], and a blank or missing value gives
    // an empty list.
    List<String> zeroIds = StringUtils.isBlank(zeroIdsString) ? Collections.<String>emptyList() :  Arrays.asList(zeroIdsString.split(","));
    String seatpoolType = snapshot.get(LEASE_SEATPOOL_TYPE_KEY);
    // Boolean.valueOf gives false for a missing value.
    boolean isEvaluation = Boolean.valueOf(snapshot.get(LEASE_IS_EVALUATION_KEY));

    final String licenseValidFromMs = snapshot.get(LICENSE_VALID_FROM_KEY);
    final String licenseValidUntilMs = snapshot.get(LICENSE_VALID_UNTIL_KEY);

    // Unlike the lease bounds, license validity is optional and stays null when its key is unset.
    final Calendar licenseValidFrom = licenseValidFromMs == null ? null : CalendarUtils.toCalendar(Long.parseLong(licenseValidFromMs));
    final Calendar licenseValidUntil = licenseValidUntilMs == null ? null : CalendarUtils.toCalendar(Long.parseLong(licenseValidUntilMs));

    Calendar leaseValidFrom = CalendarUtils.toCalendar(validFrom);
    Calendar leaseValidUntil = CalendarUtils.toCalendar(validUntil);

    // The installation GUID and license server URL come from their current sources, not from
    // stored lease keys.
    return new LeaseInfoBuilder()
      .setInstallationGuid(InstallationGuidHolder.getInstallationGuid())
      .setLsUrl(LicenseServerConfig.getLicenseServerUrl())
      .setId(id)
      .setClientRandomness(randomnessC)
      .setServerRandomness(randomnessS)
      .setSignature(signature)
      .setLicenseCompany(licenseCompany)
      .setLicenseType(licenseType)
      .setOrderId(orderId)
      .setLeaseValidFrom(leaseValidFrom)
      .setLeaseValidUntil(leaseValidUntil)
      .setServerGuid(serverGuid)
      .setServerVersion(serverVersion)
      .setZeroIds(zeroIds)
      .setSeatpoolType(seatpoolType)
      .setEvaluation(isEvaluation)
      .setLicenseValidFrom(licenseValidFrom)
      .setLicenseValidUntil(licenseValidUntil)
      .build();
  }

  /**
   * Writes every lease field in one transaction. Times become epoch-millisecond text that getLease
   * parses back. The id and both lease bounds must be non-null, because they are unboxed or
   * dereferenced.
   */
  public static void saveLease(LeaseInfo lease) {
    PreferencesTransaction tran = new PreferencesTransaction();
    tran.put(LEASE_ID_KEY, String.valueOf(lease.getId().longValue()));
    tran.put(LEASE_VALID_FROM_KEY, String.valueOf(lease.getLeaseValidFrom().getTimeInMillis()));
    tran.put(LEASE_VALID_UNTIL_KEY, String.valueOf(lease.getLeaseValidUntil().getTimeInMillis()));
    tran.put(LEASE_CLIENT_RANDOMNESS_KEY, lease.getClientRandomness());
    tran.put(LEASE_SERVER_RANDOMNESS_KEY, lease.getServerRandomness());
    tran.put(LEASE_LICENSE_COMPANY_KEY, lease.getLicenseCompany());
    tran.put(LICENSE_TYPE_KEY, String.valueOf(lease.getLicenseType()));
    tran.put(ORDER_ID_KEY, lease.getOrderId());
    tran.put(LEASE_SERVER_GUID_KEY, lease.getServerGuid());
    tran.put(LEASE_SERVER_VERSION_KEY, lease.getServerVersion());
    // A null or empty list is written as null, which getLease reads back as an empty list.
    tran.put(LEASE_ZERO_IDS_KEY, isListEmpty(lease.getZeroIds()) ? null : StringUtils.join(lease.getZeroIds(), ","));
    tran.put(LEASE_SEATPOOL_TYPE_KEY, lease.getSeatpoolType());
    tran.put(LEASE_IS_EVALUATION_KEY, String.valueOf(lease.isEvaluation()));
    // formatMillis turns a null license date into a null value instead of throwing.
    tran.put(LICENSE_VALID_FROM_KEY, formatMillis(lease.getLicenseValidFrom()));
    tran.put(LICENSE_VALID_UNTIL_KEY, formatMillis(lease.getLicenseValidUntil()));
    tran.putBytes(LEASE_SIGNATURE_KEY, lease.getSignature());
    preferences.run(tran);
    LOG.info("Lease successfully persisted.");
  }

  private static String formatMillis(Calendar cal) {
    if (cal == null) {
      return null;
    }
    return String.valueOf(cal.getTimeInMillis());
  }

  private static boolean isListEmpty(List<String> list) {
    return list == null || list.isEmpty();
  }

  /**
   * Writes null for each of the sixteen keys saveLease sets, all in one transaction.
   */
  public static void clearLease() {
    PreferencesTransaction tran = new PreferencesTransaction();
    tran.putBytes(LEASE_ID_KEY, null);
    tran.putBytes(LEASE_VALID_FROM_KEY, null);
    tran.putBytes(LEASE_VALID_UNTIL_KEY, null);
    tran.putBytes(LEASE_CLIENT_RANDOMNESS_KEY, null);
    tran.putBytes(LEASE_SERVER_RANDOMNESS_KEY, null);
    tran.putBytes(LEASE_LICENSE_COMPANY_KEY, null);
    tran.putBytes(LEASE_SIGNATURE_KEY, null);
    tran.putBytes(LICENSE_TYPE_KEY, null);
    tran.putBytes(ORDER_ID_KEY, null);
    tran.putBytes(LEASE_SERVER_GUID_KEY, null);
    tran.putBytes(LEASE_SERVER_VERSION_KEY, null);
    tran.putBytes(LEASE_ZERO_IDS_KEY, null);
    tran.putBytes(LEASE_SEATPOOL_TYPE_KEY, null);
    tran.putBytes(LICENSE_VALID_FROM_KEY, null);
    tran.putBytes(LICENSE_VALID_UNTIL_KEY, null);
    tran.putBytes(LEASE_IS_EVALUATION_KEY, null);
    preferences.run(tran);
    LOG.info("Lease information removed.");
  }

  public static String getEvalString() {
    String str = preferences.get(EVAL_STRING_KEY, null);
    LOG.trace("Evaluation data: {}", str);
    return str;
  }

  /**
   * Writes the GUID to the metadata store, where getInstallationGuid reads it, and copies it under
   * /jrebel in the user preferences node.
   */
  public static void setInstallationGuid(String guid) {
     LOG.trace("Replace installation GUID: {}", guid);
     preferences.put(INSTALLATION_GUID_KEY, guid);
     java.util.prefs.Preferences userPrefsNode = java.util.prefs.Preferences.userRoot().node(PREFS_NODE_PATH);
     userPrefsNode.put(INSTALLATION_GUID_KEY, guid);
  }

  public static void setEvalString(String str) {
    // TrialPeriod reads this value back through getEvalString.
    preferences.put(EVAL_STRING_KEY, str);

    // also write the evaluation string to the user prefs node
    java.util.prefs.Preferences userPrefsNode = java.util.prefs.Preferences.userRoot().node(PREFS_NODE_PATH);
    userPrefsNode.put(EVAL_STRING_KEY, str);
  }

  public static void setAuthenticationToken(byte[] token) {
    preferences.putBytes(AUTH_TOKEN_KEY, token);
  }

  /**
   * Stores the response in one transaction. The start time is stored with putLong, and the product
   * end as decimal text, or null when absent.
   */
  public static void saveSubscriptionToken(LicenseResponse2 response) {
    PreferencesTransaction tran = new PreferencesTransaction();
    tran.put(SUBSCRIPTION_TOKEN_KEY, response.getToken());
    tran.putBytes(SUBSCRIPTION_SIGNATURE_KEY, response.getSignature());
    tran.put(SUBSCRIPTION_OWNER_KEY, response.getOwner());
    tran.put(SUBSCRIPTION_EMAIL_KEY, response.getEmail());
    tran.putLong(SUBSCRIPTION_START_KEY, response.getStart().getTimeInMillis());
    tran.put(SUBSCRIPTION_PRODUCT_DESCRIPTION_KEY, response.getProductDescription());
    tran.put(SUBSCRIPTION_STATISTICS_MODE_KEY, response.getStatisticsReportingMode());
    String message = response.getMessageToUser();
    // When there is no message, the key is written as null bytes instead of being given a value.
    if (message != null) {
      tran.put(MESSAGE_TO_USER_KEY, response.getMessageToUser());
    } else {
      tran.putBytes(MESSAGE_TO_USER_KEY, null);
    }
    if (response.getProductEnd() != null){
      tran.put(SUBSCRIPTION_PRODUCT_END_KEY, String.valueOf(response.getProductEnd().longValue()));
    } else {
      tran.put(SUBSCRIPTION_PRODUCT_END_KEY, null);
    }

    preferences.run(tran);
    LOG.info("New subscription token persisted");
  }

  /**
   * Returns null unless both the token and the signature are stored.
   */
  public static LicenseResponse2 getSubscriptionToken() {
    Preferences snapshot = preferences.snapshot();
    String token = snapshot.get(SUBSCRIPTION_TOKEN_KEY, null);
    byte[] signature = snapshot.getBytes(SUBSCRIPTION_SIGNATURE_KEY);

    if (token != null && signature != null) {
      // A missing product end reads as 0 and becomes null below, matching the null that
      // saveSubscriptionToken writes for an absent end.
      long productEnd = snapshot.getLong(SUBSCRIPTION_PRODUCT_END_KEY, 0);
      LOG.trace("Signature of subscription token read from local storage is OK");
      return new LicenseResponse2(
          token,
          snapshot.get(SUBSCRIPTION_OWNER_KEY, null),
          snapshot.get(SUBSCRIPTION_EMAIL_KEY, null),
          CalendarUtils.toCalendar(snapshot.getLong(SUBSCRIPTION_START_KEY, System.currentTimeMillis())),
          productEnd == 0 ? null : Long.valueOf(productEnd),
          snapshot.get(SUBSCRIPTION_PRODUCT_DESCRIPTION_KEY, null),
          snapshot.get(MESSAGE_TO_USER_KEY, null),
          signature);
    }
    return null;
  }

  private static String getSubscriptionStatisticsMode() {
    return preferences.get(SUBSCRIPTION_STATISTICS_MODE_KEY, null);
  }

  private static byte[] getSubscriptionSignature() {
    return preferences.getBytes(SUBSCRIPTION_SIGNATURE_KEY);
  }

  public static byte[] getAuthenticationToken() {
    return preferences.getBytes(AUTH_TOKEN_KEY);
  }

  public static String getInstallationGuid() {
    return preferences.get(INSTALLATION_GUID_KEY);
  }

  private static String getFirstInstallTimestamp() {
    return preferences.get(FIRST_INSTALL_TIMESTAMP_KEY);
  }

  private static byte[] getInstallationGuidBytes() {
    return preferences.getBytes(INSTALLATION_GUID_KEY);
  }

  /**
   * Writes null for eight subscription keys in one transaction; messageToUser, which
   * saveSubscriptionToken also writes, is not one of them.
   */
  public static void clearSubscriptionToken() {
    PreferencesTransaction tran = new PreferencesTransaction();
    tran.putBytes(SUBSCRIPTION_TOKEN_KEY, null);
    tran.putBytes(SUBSCRIPTION_SIGNATURE_KEY, null);
    tran.putBytes(SUBSCRIPTION_OWNER_KEY, null);
    tran.putBytes(SUBSCRIPTION_EMAIL_KEY, null);
    tran.putBytes(SUBSCRIPTION_START_KEY, null);
    tran.putBytes(SUBSCRIPTION_PRODUCT_END_KEY, null);
    tran.putBytes(SUBSCRIPTION_PRODUCT_DESCRIPTION_KEY, null);
    tran.putBytes(SUBSCRIPTION_STATISTICS_MODE_KEY, null);

    preferences.run(tran);
  }

  /**
   * Removes all preferences under the current metadata dir.
   */
  @Deprecated
  private static void clearPreferences() {
    preferences.clear();
  }

  /**
   * Removes the installation GUID from preferences.
   */
  @Deprecated
  private static void removeInstallationGuid() throws BackingStoreException {
    // Removes both copies that setInstallationGuid writes, the user-node copy first and then the
    // metadata-store copy.
    java.util.prefs.Preferences userPrefsNode = java.util.prefs.Preferences.userRoot().node(PREFS_NODE_PATH);
    userPrefsNode.remove(INSTALLATION_GUID_KEY);
    preferences.remove(INSTALLATION_GUID_KEY);
  }

  public static void setActivationTimestamp(String timestamp) {
    preferences.put(ACTIVATION_TIMESTAMP_KEY, timestamp);
  }

  public static String getActivationTimestamp() {
    return preferences.get(ACTIVATION_TIMESTAMP_KEY);
  }

  /**
   * Null and negative values are ignored. A value is written and logged only when its decimal text
   * differs from the stored text; for example, 3 with "3" already stored does nothing.
   */
  public static void setLicenseServerType(Integer licenseServerType) {
    if (licenseServerType != null && licenseServerType >= 0) {
      String currentValue = preferences.get(LICENSE_SERVER_TYPE_KEY);
      String newValue = Integer.toString(licenseServerType);
      if (!newValue.equals(currentValue)) {
        LOG.info("Updating LS license type to " + newValue);
        preferences.put(LICENSE_SERVER_TYPE_KEY, newValue);
      }
    }
  }

  private static String getLicenseServerType() {
    return preferences.get(LICENSE_SERVER_TYPE_KEY);
  }

  /**
   * Stores the current epoch milliseconds with putLong.
   */
  public static void recordAutomigrationTime() {
    preferences.putLong("migration.ztlm-automigrated-at", System.currentTimeMillis());
  }

  /**
   * Records the time the license server URL changed.
   */
  public static void recordLsUrlChanged() {
    preferences.putLong(LS_URL_CHANGED_KEY, System.currentTimeMillis());
  }

  /**
   * Records the start of tomorrow as the time the license server email changed.
   */
  public static void recordLsEmailChanged() {
    Date tomorrow = DateUtils.addDays(new Date(), 1);
    Date tomorrowFloor = DateUtils.truncate(tomorrow, Calendar.DAY_OF_MONTH); // set 00:00 hours for tomorrow

    // For a call at any time on day D, this stores 00:00 of day D+1 in the default time zone,
    // which is a time after the call.
    preferences.putLong(LS_EMAIL_CHANGED_KEY, tomorrowFloor.getTime());
  }

  /**
   * Records the time the preferred license source changed.
   */
  public static void recordLicenseSourceChanged() {
    preferences.putLong(LICENSE_SOURCE_CHANGED_KEY, System.currentTimeMillis());
  }

  public static void setKeepOffline(boolean keepOffline) {
    preferences.put("licensing.ls.keep-offline", String.valueOf(keepOffline));
  }

  public static boolean isKeepOffline() {
    // Reads the "true" or "false" text that setKeepOffline stores, and gives false when the key is
    // unset.
    return preferences.getBoolean("licensing.ls.keep-offline", false);
  }

  public static boolean isAutorenewOffline() {
    return preferences.getBoolean("ide.ls.autorenew-offline", false);
  }

  /**
   * Stores the current time for each change timestamp that is missing.
   */
  public static void recordMissingChangeTimestamps() {
    // All three keys filled in this call get the same value.
    final long now = System.currentTimeMillis();

    PreferencesTransaction tran = new PreferencesTransaction();

    Preferences snapshot = preferences.snapshot();

    // Presence is checked through getBytes on the snapshot; existing stamps are kept, and the
    // transaction stays empty when all three keys exist.
    if (snapshot.getBytes(LS_URL_CHANGED_KEY) == null) {
      tran.putLong(LS_URL_CHANGED_KEY, now);
    }
    if (snapshot.getBytes(LS_EMAIL_CHANGED_KEY) == null) {
      tran.putLong(LS_EMAIL_CHANGED_KEY, now);
    }
    if (snapshot.getBytes(LICENSE_SOURCE_CHANGED_KEY) == null) {
      tran.putLong(LICENSE_SOURCE_CHANGED_KEY, now);
    }

    preferences.run(tran);
  }

  public static void recordBulkStatisticsSent() {
    preferences.putLong(BULK_STATISTICS_SENT_KEY, System.currentTimeMillis());
  }

  /**
   * Returns latest entry of Statistics changes and statistics sent.
   */
  public static Date getLastChangeDate() {
    // Missing keys count as 0, so with nothing recorded the result is the epoch; a URL change at
    // 100 and a bulk send at 250 give Date(250).
    Preferences snapshot = preferences.snapshot();

    long ts1 = snapshot.getLong(LS_URL_CHANGED_KEY, 0);
    long ts2 = snapshot.getLong(LS_EMAIL_CHANGED_KEY, 0);
    long ts3 = snapshot.getLong(LICENSE_SOURCE_CHANGED_KEY, 0);
    long ts4 = snapshot.getLong(BULK_STATISTICS_SENT_KEY, 0);

    return new Date(Math.max(Math.max(ts1, ts2), Math.max(ts3, ts4)));
  }

  public static void setBulkStatsEnabled(boolean enabled) {
    preferences.put("license-server.bulk-stats", String.valueOf(enabled));
  }

  public static void recordDateUtilError() {
    // Stored as decimal text with put, whereas the other timestamps in this class use putLong.
    preferences.put("license-server.dateutil-error", String.valueOf(System.currentTimeMillis()));
  }
}
