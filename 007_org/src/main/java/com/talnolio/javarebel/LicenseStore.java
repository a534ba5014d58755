/*
 * Persists license state as entries in the preferences store for the preferred metadata directory.
 * That state covers the lease, subscription token, auth token, installation GUID, evaluation
 * string and several change timestamps. Records spanning several keys go through one
 * PreferencesTransaction so the keys are written together, while single values use direct puts.
 * The installation GUID and the evaluation string are also mirrored to the Java user preferences
 * node /jrebel. The URL, email, source and bulk-stats timestamps are combined by
 * getLastChangeDate.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.licensing.LicenseType;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public final class LicenseStore {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  /**
   * One store instance, created at class initialization, is shared by every method here.
   */
  private static final Preferences PREFS = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());

  private static final String REBEL_NODE_PATH = "/jrebel";

  private static final String AUTH_TOKEN_KEY = "jr_authentication_token";
  private static final String SUBSCRIPTION_TOKEN_KEY = "jr_subscription_token";
  private static final String SUBSCRIPTION_SIGNATURE_KEY = SUBSCRIPTION_TOKEN_KEY + "_signature";
  private static final String SUBSCRIPTION_OWNER_KEY = SUBSCRIPTION_TOKEN_KEY + "_owner";
  private static final String SUBSCRIPTION_PRODUCT_END_KEY = SUBSCRIPTION_TOKEN_KEY + "_product_end";
  private static final String SUBSCRIPTION_PRODUCT_DESCRIPTION_KEY = SUBSCRIPTION_TOKEN_KEY + "_product_description";
  private static final String SUBSCRIPTION_REPORTING_MODE_KEY = SUBSCRIPTION_TOKEN_KEY + "_statistics_reporting_mode";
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
  private static final String LEASE_SEATPOOL_TYPE_KEY  = "lease_seatpool_type";
  private static final String LEASE_EVALUATION_KEY = "lease_is_evaluation_license";
  private static final String LICENSE_VALID_FROM_KEY = "license_valid_from";
  private static final String LICENSE_VALID_UNTIL_KEY = "license_valid_until";
  private static String LICENSE_SERVER_TYPE_KEY = "rebel.license.server.license.type";
  private static String FIRST_INSTALL_TIMESTAMP_KEY = "rebel.first.install.timestamp";
  private static String INSTALLATION_GUID_KEY = "jr_installation_guid";
  private static String ACTIVATION_TIMESTAMP_KEY = "activationTimestamp";

  private static final String EVAL_STRING_KEY = "evalString";
  
  private static final String MESSAGE_TO_USER_KEY = "messageToUser";

  private static final String LS_URL_CHANGED_KEY = "ls_url.changed";
  private static final String LS_EMAIL_CHANGED_KEY = "ls_email.changed";
  private static final String LICENSE_SOURCE_CHANGED_KEY = "license_source.changed";
  private static final String BULK_STATISTICS_SENT_KEY = "bulk_statistics.sent";
  private static final String USED_CONTAINERS_KEY = "used_containers";

  /**
   * A missing lease_id reads as "-1" and yields null. Other missing fields get defaults: validity
   * times 0 (the epoch), empty randomness strings and an empty signature. Non-numeric stored
   * numbers make Long.valueOf or Integer.valueOf throw NumberFormatException.
   */
  public static Lease loadLease() {
    long leaseId;

    if (-1 == (leaseId = Long.valueOf(PREFS.get(LEASE_ID_KEY, "-1")))) {
      return null;
    }

    long validFrom = Long.valueOf(PREFS.get(LEASE_VALID_FROM_KEY, "0"));
    long validUntil = Long.valueOf(PREFS.get(LEASE_VALID_UNTIL_KEY, "0"));
    String company = PREFS.get(LEASE_LICENSE_COMPANY_KEY, null);
    String clientRandomness = PREFS.get(LEASE_CLIENT_RANDOMNESS_KEY, "");
    String serverRandomness = PREFS.get(LEASE_SERVER_RANDOMNESS_KEY, "");
    byte[] signature = PREFS.getBytes(LEASE_SIGNATURE_KEY, new byte[0]);
    int licenseType;
    // A stored type of -1, or none, becomes the LS_FLOATING code.
    if (-1 == (licenseType = Integer.valueOf(PREFS.get(LICENSE_TYPE_KEY, "-1")))) {
      licenseType = LicenseType.LS_FLOATING.getCode();
    }
    String orderId = PREFS.get(ORDER_ID_KEY, null);
    String serverGuid = PREFS.get(LEASE_SERVER_GUID_KEY, null);
    String serverVersion = PREFS.get(LEASE_SERVER_VERSION_KEY, null);
    String zeroIdsString;
    // For example, stored "a,b" becomes [a, b], while a missing or blank value becomes an empty
    // list.
    List list = StringUtils.isBlank((zeroIdsString = PREFS.get(LEASE_ZERO_IDS_KEY))) ? Collections.<String> emptyList()
        : Arrays.<String> asList(zeroIdsString.split(","));
    String string = PREFS.get(LEASE_SEATPOOL_TYPE_KEY);
    boolean aBoolean = Boolean.valueOf(PREFS.get(LEASE_EVALUATION_KEY));
    String licenseValidFromString = PREFS.get(LICENSE_VALID_FROM_KEY);
    String licenseValidUntilString = PREFS.get(LICENSE_VALID_UNTIL_KEY);
    // Absent license validity strings give null calendars, matching what saveLease writes through
    // formatTimestamp for null calendars.
    Calendar licenseValidFrom = licenseValidFromString == null ? null : CalendarUtils.fromMillis(Long.parseLong(licenseValidFromString));
    Calendar licenseValidUntil = licenseValidUntilString == null ? null : CalendarUtils.fromMillis(Long.parseLong(licenseValidUntilString));
    Calendar validFromCalendar = CalendarUtils.fromMillis(validFrom);
    Calendar validUntilCalendar = CalendarUtils.fromMillis(validUntil);
    Lease lease = new LeaseBuilder().leaseId(Long.valueOf(leaseId)).clientRandomness(clientRandomness).serverRandomness(serverRandomness)
        .signature(signature).licenseCompany(company).licenseType(Integer
        .valueOf(licenseType)).orderId(orderId).validFrom(validFromCalendar).validUntil(validUntilCalendar).serverGuid(serverGuid)
        .serverVersion(serverVersion).zeroIds(list).seatpoolType(string)
        .evaluationLicense(aBoolean).licenseValidFrom(licenseValidFrom).licenseValidUntil(licenseValidUntil).build();

    return lease;
  }

  /**
   * Writes every lease field in one transaction. getLeaseId, getValidFrom and getValidUntil must
   * be non-null, because they are dereferenced directly.
   */
  public static void saveLease(Lease lease) {
    PreferencesTransaction transaction = new PreferencesTransaction();

    transaction.put(LEASE_ID_KEY, String.valueOf(lease.getLeaseId().longValue()));
    transaction.put(LEASE_VALID_FROM_KEY, String.valueOf(lease.getValidFrom().getTimeInMillis()));
    transaction.put(LEASE_VALID_UNTIL_KEY, String.valueOf(lease.getValidUntil().getTimeInMillis()));
    transaction.put(LEASE_CLIENT_RANDOMNESS_KEY, lease.getClientRandomness());
    transaction.put(LEASE_SERVER_RANDOMNESS_KEY, lease.getServerRandomness());
    transaction.put(LEASE_LICENSE_COMPANY_KEY, lease.getLicenseCompany());
    transaction.put(LICENSE_TYPE_KEY, String.valueOf(lease.getLicenseType()));
    transaction.put(ORDER_ID_KEY, lease.getOrderId());
    transaction.put(LEASE_SERVER_GUID_KEY, lease.getServerGuid());
    transaction.put(LEASE_SERVER_VERSION_KEY, lease.getServerVersion());
    // A null or empty zero-id list is written as null, which loadLease reads back as an empty
    // list.
    transaction.put(LEASE_ZERO_IDS_KEY, lease.getZeroIds() == null || lease.getZeroIds().isEmpty() ? null : StringUtils.join(lease.getZeroIds(), ","));
    transaction.put(LEASE_SEATPOOL_TYPE_KEY, lease.getSeatpoolType());
    transaction.put(LEASE_EVALUATION_KEY, String.valueOf(lease.isEvaluationLicense()));
    transaction.put(LICENSE_VALID_FROM_KEY, formatTimestamp(lease.getLicenseValidFrom()));
    transaction.put(LICENSE_VALID_UNTIL_KEY, formatTimestamp(lease.getLicenseValidUntil()));
    transaction.putBytes(LEASE_SIGNATURE_KEY, lease.getSignature());

    PREFS.run(transaction);

    LOG.info("Lease successfully persisted.");
  }

  /**
   * Turns a calendar into its epoch milliseconds as a decimal string; null stays null.
   */
  private static String formatTimestamp(Calendar calendar) {
    if (calendar == null) {
      return null;
    }

    return String.valueOf(calendar.getTimeInMillis());
  }

  @SuppressWarnings("unused")
  private static boolean isNullOrEmpty(List<String> list) {
    return list == null || list.isEmpty();
  }

  /**
   * Writes null to the same sixteen keys that saveLease sets, all in one transaction.
   */
  public static void clearLease() {
    PreferencesTransaction transaction = new PreferencesTransaction();

    transaction.putBytes(LEASE_ID_KEY, null);
    transaction.putBytes(LEASE_VALID_FROM_KEY, null);
    transaction.putBytes(LEASE_VALID_UNTIL_KEY, null);
    transaction.putBytes(LEASE_CLIENT_RANDOMNESS_KEY, null);
    transaction.putBytes(LEASE_SERVER_RANDOMNESS_KEY, null);
    transaction.putBytes(LEASE_LICENSE_COMPANY_KEY, null);
    transaction.putBytes(LEASE_SIGNATURE_KEY, null);
    transaction.putBytes(LICENSE_TYPE_KEY, null);
    transaction.putBytes(ORDER_ID_KEY, null);
    transaction.putBytes(LEASE_SERVER_GUID_KEY, null);
    transaction.putBytes(LEASE_SERVER_VERSION_KEY, null);
    transaction.putBytes(LEASE_ZERO_IDS_KEY, null);
    transaction.putBytes(LEASE_SEATPOOL_TYPE_KEY, null);
    transaction.putBytes(LICENSE_VALID_FROM_KEY, null);
    transaction.putBytes(LICENSE_VALID_UNTIL_KEY, null);
    transaction.putBytes(LEASE_EVALUATION_KEY, null);

    PREFS.run(transaction);

    LOG.info("Lease information removed.");
  }

  public static String getEvalString() {
    String evalString = PREFS.get(EVAL_STRING_KEY, null);
    LOG.trace("Evaluation data: {}", evalString);
    return evalString;
  }

  /**
   * Writes the GUID to both the metadata store and the /jrebel user node. InstallationGuid's
   * in-memory values are not refreshed by this.
   */
  public static void setInstallationGuid(String guid) {
    LOG.trace("Replace installation GUID: {}", guid);
    PREFS.put(INSTALLATION_GUID_KEY, guid);
    java.util.prefs.Preferences p = java.util.prefs.Preferences.userRoot().node(REBEL_NODE_PATH);
    p.put(INSTALLATION_GUID_KEY, guid);
  }

  /**
   * Mirrored to the /jrebel user node, like the installation GUID.
   */
  public static void setEvalString(String evalString) {
    PREFS.put(EVAL_STRING_KEY, evalString);
    java.util.prefs.Preferences p = java.util.prefs.Preferences.userRoot().node(REBEL_NODE_PATH);
    p.put(EVAL_STRING_KEY, evalString);
  }

  public static void saveAuthToken(byte[] authToken) {
    PREFS.putBytes(AUTH_TOKEN_KEY, authToken);
  }

  /**
   * The token fields are written in one transaction. A null message writes null over any earlier
   * message. The product end is written only when present, so an earlier end time stays when the
   * new token has none.
   */
  public static void saveSubscriptionToken(SubscriptionToken st) {
    PreferencesTransaction transaction = new PreferencesTransaction();

    transaction.put(SUBSCRIPTION_TOKEN_KEY, st.getSignedPayload());
    transaction.putBytes(SUBSCRIPTION_SIGNATURE_KEY, st.getSignature());
    transaction.put(SUBSCRIPTION_OWNER_KEY, st.getCustomerName());
    transaction.put(SUBSCRIPTION_PRODUCT_DESCRIPTION_KEY, st.getProductDescription());
    transaction.put(SUBSCRIPTION_REPORTING_MODE_KEY, st.getStatisticsReportingMode());
    if (st.getMessageToUser() != null) {
      transaction.put(MESSAGE_TO_USER_KEY, st.getMessageToUser());
    } else {
      transaction.putBytes(MESSAGE_TO_USER_KEY, null);
    }

    if (st.getProductEndTime() != null) {
      transaction.put(SUBSCRIPTION_PRODUCT_END_KEY, String.valueOf(st.getProductEndTime()));
    }

    PREFS.run(transaction);

    LOG.info("New subscription token persisted");
  }

  public static String getSubscriptionToken() {
    return PREFS.get(SUBSCRIPTION_TOKEN_KEY, null);
  }

  public static String getProductDescription() {
    return PREFS.get(SUBSCRIPTION_PRODUCT_DESCRIPTION_KEY, null);
  }

  public static byte[] getSubscriptionSignature() {
    return PREFS.getBytes(SUBSCRIPTION_SIGNATURE_KEY);
  }

  public static byte[] getAuthToken() {
    return PREFS.getBytes(AUTH_TOKEN_KEY);
  }

  public static String getSubscriptionOwner() {
    return PREFS.get(SUBSCRIPTION_OWNER_KEY, null);
  }

  private static String getStatisticsReportingMode() {
    return PREFS.get(SUBSCRIPTION_REPORTING_MODE_KEY, null);
  }

  /**
   * A missing key reads as "0", and both that and a stored 0 give null rather than a zero time.
   */
  public static Long getProductEnd() {
    long productEnd;

    if (0 == (productEnd = Long.parseLong(PREFS.get(SUBSCRIPTION_PRODUCT_END_KEY, "0")))) {
      return null;
    }

    return productEnd;
  }

  public static String getInstallationGuid() {
    return PREFS.get(INSTALLATION_GUID_KEY);
  }

  private static String getFirstInstallTimestamp() {
    return PREFS.get(FIRST_INSTALL_TIMESTAMP_KEY);
  }
  
  private static byte[] getInstallationGuidBytes() {
    return PREFS.getBytes(INSTALLATION_GUID_KEY);
  }

  public static String getMessageToUser() {
    return PREFS.get(MESSAGE_TO_USER_KEY, null);
  }

  /**
   * Clears the subscription keys written by saveSubscriptionToken, except the message to the user.
   */
  public static void clearSubscriptionToken() {
    PreferencesTransaction transaction = new PreferencesTransaction();

    transaction.putBytes(SUBSCRIPTION_TOKEN_KEY, null);
    transaction.putBytes(SUBSCRIPTION_SIGNATURE_KEY, null);
    transaction.putBytes(SUBSCRIPTION_OWNER_KEY, null);
    transaction.putBytes(SUBSCRIPTION_PRODUCT_END_KEY, null);
    transaction.putBytes(SUBSCRIPTION_PRODUCT_DESCRIPTION_KEY, null);
    transaction.putBytes(SUBSCRIPTION_REPORTING_MODE_KEY, null);

    PREFS.run(transaction);
  }

  @Deprecated
  private static void clearAll() {
    PREFS.clear();
  }

  @Deprecated
  private static void removeInstallationGuid() throws BackingStoreException {
    java.util.prefs.Preferences p = java.util.prefs.Preferences.userRoot().node(REBEL_NODE_PATH);
    p.remove(INSTALLATION_GUID_KEY);
    PREFS.remove(INSTALLATION_GUID_KEY);
  }

  public static void setActivationTimestamp(String activationTimestamp) {
    PREFS.put(ACTIVATION_TIMESTAMP_KEY, activationTimestamp);
  }

  public static String getActivationTimestamp() {
    return PREFS.get(ACTIVATION_TIMESTAMP_KEY);
  }

  /**
   * Ignores null and negative types. It writes only when the decimal string differs from the
   * stored one, e.g. stored "2" and new 2 causes no write.
   */
  public static void setLicenseServerType(Integer licenseServerType) {
    if (licenseServerType != null && licenseServerType >= 0) {
      final String older = PREFS.get(LICENSE_SERVER_TYPE_KEY);
      final String newer = Integer.toString(licenseServerType);
      if (!newer.equals(older)) {
        LOG.info("Updating LS license type to " + newer);
        PREFS.put(LICENSE_SERVER_TYPE_KEY, newer);
      }
    }
  }

  public static String getLicenseServerType() {
    return PREFS.get(LICENSE_SERVER_TYPE_KEY);
  }

  public static void recordAutoMigration() {
    long l = System.currentTimeMillis();
    PREFS.putLong("migration.ztlm-automigrated-at", l);
  }

  public static void recordLicenseUrlChange() {
    long l = System.currentTimeMillis();
    PREFS.putLong(LS_URL_CHANGED_KEY, l);
  }
  
  /**
   * Stores the start of the next day, not the current time. For example, a call at any hour on the
   * 5th records midnight at the start of the 6th in the default time zone. getLastChangeDate can
   * therefore return a future time.
   */
  public static void recordLicenseEmailChange() {
    Date d = DateUtils.addDays(new Date(), 1);
    d = DateUtils.truncate(d, Calendar.DATE);
    long l = d.getTime();
    PREFS.putLong(LS_EMAIL_CHANGED_KEY, l);
  }
  
  public static void recordLicenseSourceChange() {
    long l = System.currentTimeMillis();
    PREFS.putLong(LICENSE_SOURCE_CHANGED_KEY, l);
  }
  
  /**
   * Seeds only the timestamps that are absent, all with the same current time, and keeps existing
   * ones. The transaction is run even when no key was missing.
   */
  public static void initChangeTimestamps() {
    long l = System.currentTimeMillis();
    PreferencesTransaction transaction = new PreferencesTransaction();
    if (PREFS.getBytes(LS_URL_CHANGED_KEY) == null) {
      transaction.putLong(LS_URL_CHANGED_KEY, l);
    }
    if (PREFS.getBytes(LS_EMAIL_CHANGED_KEY) == null) {
      transaction.putLong(LS_EMAIL_CHANGED_KEY, l);
    }
    if (PREFS.getBytes(LICENSE_SOURCE_CHANGED_KEY) == null) {
      transaction.putLong(LICENSE_SOURCE_CHANGED_KEY, l);
    }
    PREFS.run(transaction);
  }
  
  public static void recordBulkStatsSent() {
    long l = System.currentTimeMillis();
    PREFS.putLong(BULK_STATISTICS_SENT_KEY, l);
  }
  
  /**
   * Returns the latest of the four stamps, with missing ones counted as 0. For example, url=100,
   * email=300, source=200 and bulk missing gives Date(300). With none stored the result is
   * Date(0).
   */
  public static Date getLastChangeDate() {
    long urlChanged = PREFS.getLong(LS_URL_CHANGED_KEY, 0l);
    long emailChanged = PREFS.getLong(LS_EMAIL_CHANGED_KEY, 0l);
    long sourceChanged = PREFS.getLong(LICENSE_SOURCE_CHANGED_KEY, 0l);
    long bulkSent = PREFS.getLong(BULK_STATISTICS_SENT_KEY, 0l);
    long l = Math.max(Math.max(urlChanged, emailChanged), Math.max(sourceChanged, bulkSent));
    Date d = new Date(l);
    
    return d;
  }
  
  /**
   * Runs a change written against the stored entries (key to bytes) as one preferences
   * transaction, so concurrent writers of the same file do not lose each other's updates.
   */
  public static void importPreferences(final AbstractDumper importer) {
    PREFS.run(new PreferencesTransaction() {
      @Override
      public boolean isTransactionEmpty() {
        return false;
      }

      @Override
      public Map<String, byte[]> apply(Map<String, byte[]> current) {
        // The importer edits a mutable copy of the current entries, and the returned map becomes
        // the new full contents.
        Map<String, byte[]> entries = new HashMap<String, byte[]>(current);
        importer.apply(entries);
        return entries;
      }
    });
  }

  public static String getUsedContainers() {
    return PREFS.get(USED_CONTAINERS_KEY, null);
  }

  public static void clearUsedContainers() {
    PREFS.remove(USED_CONTAINERS_KEY);
  }

  public static void setBulkStatsEnabled(boolean enabled) {
    PREFS.put("license-server.bulk-stats", String.valueOf(enabled));
  }
  
  public static void recordDateUtilError() {
    PREFS.put("license-server.dateutil-error", String.valueOf(System.currentTimeMillis()));
  }
}
