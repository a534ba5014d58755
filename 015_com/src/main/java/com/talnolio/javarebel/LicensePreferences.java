/*
 * Keeps licence lease data and licensing flags and timestamps in a Preferences store rooted at the
 * data directory's preferences folder. saveLease writes a lease as one transaction of string and
 * byte values, loadLease reads it back field by field, and clearLease nulls its keys; a missing
 * lease_id means there is no lease. The change-tracking keys hold epoch milliseconds.
 * initChangeTimestamps seeds them when they are missing, the mark methods bump them, and
 * getLastChangeDate takes the latest. The remaining methods get or set single keys.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class LicensePreferences {
   private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");
   /**
    * Created at class load; every method here shares this one store.
    */
   private static final Preferences preferences = PreferencesFactory.getInstance(DataDirectory.getPreferencesDir());
   private static final String REBEL_PATH = "/jrebel";
   private static final String LEASE_ID = "lease_id";
   private static final String ORDER_ID = "order_id";
   private static final String LEASE_VALID_FROM = "lease_valid_from";
   private static final String LEASE_VALID_UNTIL = "lease_valid_until";
   private static final String LEASE_CLIENT_RANDOMNESS = "lease_client_randomness";
   private static final String LEASE_SERVER_RANDOMNESS = "lease_server_randomness";
   private static final String LEASE_SIGNATURE = "lease_signature";
   private static final String LEASE_LICENSE_COMPANY = "lease_license_company";
   private static final String LEASE_SERVER_GUID = "lease_server_guid";
   private static final String LEASE_SERVER_VERSION = "lease_server_version";
   private static final String LEASE_ZERO_IDS = "lease_zero_ids";
   private static final String LEASE_ACCOUNT_IDS = "lease_account_ids";
   private static final String LEASE_SEATPOOL_TYPE = "lease_seatpool_type";
   private static final String LEASE_IS_EVALUATION_LICENSE = "lease_is_evaluation_license";
   private static final String LICENSE_VALID_FROM = "license_valid_from";
   private static final String LICENSE_VALID_UNTIL = "license_valid_until";
   public static final String FIRST_INSTALL_TIMESTAMP_KEY = "rebel.first.install.timestamp";
   public static final String INSTALLATION_GUID_KEY = "jr_installation_guid";
   public static final String ACTIVATION_TIMESTAMP_KEY = "activationTimestamp";
   private static final String EVAL_STRING_KEY = "evalString";
   private static final String LS_URL_CHANGED_KEY = "ls_url.changed";
   private static final String LS_EMAIL_CHANGED_KEY = "ls_email.changed";
   private static final String LICENSE_SOURCE_CHANGED_KEY = "license_source.changed";
   private static final String BULK_STATISTICS_SENT_KEY = "bulk_statistics.sent";

   public static Lease loadLease() {
      PreferencesSnapshot snapshot = preferences.snapshot();
      // Values are stored as decimal strings; a stored value that is not a number makes
      // Long.valueOf throw NumberFormatException.
      long leaseId = Long.valueOf(snapshot.get("lease_id", "-1"));
      // With the -1 default, a missing id returns null before any other key is read.
      if (leaseId == -1L) {
         return null;
      } else {
         // Lease bounds default to 0 ms, the epoch, when absent.
         long leaseValidFrom = Long.valueOf(snapshot.get("lease_valid_from", "0"));
         long leaseValidUntil = Long.valueOf(snapshot.get("lease_valid_until", "0"));
         String leaseLicenseCompany = snapshot.get("lease_license_company", null);
         String leaseClientRandomness = snapshot.get("lease_client_randomness", "");
         String leaseServerRandomness = snapshot.get("lease_server_randomness", "");
         byte[] leaseSignature = snapshot.getBytes("lease_signature", new byte[0]);
         String orderId = snapshot.get("order_id", null);
         String leaseServerGuid = snapshot.get("lease_server_guid", null);
         String leaseServerVersion = snapshot.get("lease_server_version", null);
         String zeroIdList = snapshot.get("lease_zero_ids");
         // Ids are comma-joined by saveLease, so a,b reads back as [a, b]; a value
         // StringUtils.isEmpty rejects gives an empty list.
         List<String> zeroIds = StringUtils.isEmpty(zeroIdList) ? Collections.<String>emptyList() : Arrays.asList(zeroIdList.split(","));
         String accountIdList = snapshot.get("lease_account_ids");
         List<String> accountIds = StringUtils.isEmpty(accountIdList) ? Collections.<String>emptyList() : Arrays.asList(accountIdList.split(","));
         String seatpoolType = snapshot.get("lease_seatpool_type");
         // Boolean.valueOf yields false for a missing key or any text other than true, ignoring
         // case.
         boolean isEvaluationLicense = Boolean.valueOf(snapshot.get("lease_is_evaluation_license"));
         String licenseValidFrom = snapshot.get("license_valid_from");
         String licenseValidUntil = snapshot.get("license_valid_until");
         // Licence bounds are optional: absent keys give null calendars, unlike the lease bounds.
         Calendar licenseValidFromCal = licenseValidFrom == null ? null : CalendarUtil.fromMillis(Long.parseLong(licenseValidFrom));
         Calendar licenseValidUntilCal = licenseValidUntil == null ? null : CalendarUtil.fromMillis(Long.parseLong(licenseValidUntil));
         Calendar leaseValidFromCal = CalendarUtil.fromMillis(leaseValidFrom);
         Calendar leaseValidUntilCal = CalendarUtil.fromMillis(leaseValidUntil);
         // Besides the stored fields, the builder gets the current ServerGuid, the current product
         // and fromStorage set to true.
         return (new LeaseBuilder()).guid(ServerGuid.get()).fromStorage(true).product(ProductInfo.getProduct()).id(leaseId).clientRandomness(leaseClientRandomness).serverRandomness(leaseServerRandomness).signature(leaseSignature).licenseCompany(leaseLicenseCompany).orderId(orderId).validFrom(leaseValidFromCal).validUntil(leaseValidUntilCal).serverGuid(leaseServerGuid).serverVersion(leaseServerVersion).zeroIds(zeroIds).accountIds(accountIds).seatpoolType(seatpoolType).evaluationLicense(isEvaluationLicense).licenseValidFrom(licenseValidFromCal).licenseValidUntil(licenseValidUntilCal).build();
      }
   }

   public static void saveLease(Lease lease) {
      // All keys are queued in one transaction and applied by the single run call at the end.
      PreferencesTransaction transaction = new PreferencesTransaction();
      // getId, getValidFrom and getValidUntil are dereferenced unchecked, so the lease must have
      // all three.
      transaction.put("lease_id", String.valueOf(lease.getId().longValue()));
      transaction.put("lease_valid_from", String.valueOf(lease.getValidFrom().getTimeInMillis()));
      transaction.put("lease_valid_until", String.valueOf(lease.getValidUntil().getTimeInMillis()));
      transaction.put("lease_client_randomness", lease.getClientRandomness());
      transaction.put("lease_server_randomness", lease.getServerRandomness());
      transaction.put("lease_license_company", lease.getLicenseCompany());
      transaction.put("order_id", lease.getOrderId());
      transaction.put("lease_server_guid", lease.getServerGuid());
      transaction.put("lease_server_version", lease.getServerVersion());
      // Null or empty id lists are stored as null; others are comma-joined for loadLease to split.
      transaction.put("lease_zero_ids", isNullOrEmpty(lease.getZeroIds()) ? null : StringUtils.join(lease.getZeroIds(), ","));
      transaction.put("lease_account_ids", isNullOrEmpty(lease.getAccountIds()) ? null : StringUtils.join(lease.getAccountIds(), ","));
      transaction.put("lease_seatpool_type", lease.getSeatpoolType());
      transaction.put("lease_is_evaluation_license", String.valueOf(lease.isEvaluationLicense()));
      // Optional licence bounds go through formatTimestamp, which maps null to null.
      transaction.put("license_valid_from", formatTimestamp(lease.getLicenseValidFrom()));
      transaction.put("license_valid_until", formatTimestamp(lease.getLicenseValidUntil()));
      transaction.putBytes("lease_signature", lease.getSignature());
      preferences.run(transaction);
      LOG.info("Lease successfully persisted.");
   }

   private static String formatTimestamp(Calendar timestamp) {
      return timestamp == null ? null : String.valueOf(timestamp.getTimeInMillis());
   }

   private static boolean isNullOrEmpty(List<String> list) {
      return list == null || list.isEmpty();
   }

   public static void clearLease() {
      PreferencesTransaction transaction = new PreferencesTransaction();
      // Every lease key, plus license_type, is set to null through putBytes and applied in one run
      // call.
      transaction.putBytes("lease_id", null);
      transaction.putBytes("lease_valid_from", null);
      transaction.putBytes("lease_valid_until", null);
      transaction.putBytes("lease_client_randomness", null);
      transaction.putBytes("lease_server_randomness", null);
      transaction.putBytes("lease_license_company", null);
      transaction.putBytes("lease_signature", null);
      transaction.putBytes("license_type", null);
      transaction.putBytes("order_id", null);
      transaction.putBytes("lease_server_guid", null);
      transaction.putBytes("lease_server_version", null);
      transaction.putBytes("lease_zero_ids", null);
      transaction.putBytes("lease_account_ids", null);
      transaction.putBytes("lease_seatpool_type", null);
      transaction.putBytes("license_valid_from", null);
      transaction.putBytes("license_valid_until", null);
      transaction.putBytes("lease_is_evaluation_license", null);
      preferences.run(transaction);
      LOG.info("Lease information removed.");
   }

   public static String getEvaluationData() {
      // The value is null when absent and is written to the trace log.
      String evaluationData = preferences.get("evalString", null);
      LOG.trace("Evaluation data: {}", evaluationData);
      return evaluationData;
   }

   public static void setInstallationGuid(String installationGuid) {
      LOG.trace("Replace installation GUID: {}", installationGuid);
      preferences.put("jr_installation_guid", installationGuid);
   }

   public static void setEvaluationData(String evalString) {
      preferences.put("evalString", evalString);
   }

   public static String getInstallationGuid() {
      return preferences.get("jr_installation_guid");
   }

   public static String getFirstInstallTimestamp() {
      return preferences.get("rebel.first.install.timestamp");
   }

   public static byte[] getInstallationGuidBytes() {
      return preferences.getBytes("jr_installation_guid");
   }

   @Deprecated
   public static void clearPreferences() {
      preferences.clear();
   }

   @Deprecated
   public static void removeInstallationGuid() {
      preferences.remove("jr_installation_guid");
   }

   public static void setActivationTimestamp(String activationTimestamp) {
      preferences.put("activationTimestamp", activationTimestamp);
   }

   public static String getActivationTimestamp() {
      return preferences.get("activationTimestamp");
   }

   public static void markLsUrlChanged() {
      preferences.putLong("ls_url.changed", System.currentTimeMillis());
   }

   public static void markLsEmailChanged() {
      // Stores the start of tomorrow as produced by DateUtil, rather than now, so this mark can
      // lie ahead of the current time in getLastChangeDate.
      Date lastDay = DateUtil.truncate(DateUtil.addDays(new Date(), 1), 5);
      preferences.putLong("ls_email.changed", lastDay.getTime());
   }

   public static void markLicenseSourceChanged() {
      preferences.putLong("license_source.changed", System.currentTimeMillis());
   }

   public static void setKeepOffline(boolean offline) {
      preferences.put("licensing.ls.keep-offline", String.valueOf(offline));
   }

   public static boolean isKeepOffline() {
      // The keep-offline flag is false until setKeepOffline stores a value.
      return preferences.getBoolean("licensing.ls.keep-offline", false);
   }

   public static boolean isIdeAutorenewOffline() {
      // This class never writes this flag; the value is false when absent.
      return preferences.getBoolean("ide.ls.autorenew-offline", false);
   }

   /**
    * Seeds the three change keys with the same now, only for keys whose snapshot lookup returns
    * null, so existing marks are kept; bulk_statistics.sent is not seeded.
    */
   public static void initChangeTimestamps() {
      long now = System.currentTimeMillis();
      PreferencesTransaction transaction = new PreferencesTransaction();
      PreferencesSnapshot snapshot = preferences.snapshot();
      if (snapshot.getBytes("ls_url.changed") == null) {
         transaction.putLong("ls_url.changed", now);
      }

      if (snapshot.getBytes("ls_email.changed") == null) {
         transaction.putLong("ls_email.changed", now);
      }

      if (snapshot.getBytes("license_source.changed") == null) {
         transaction.putLong("license_source.changed", now);
      }

      preferences.run(transaction);
   }

   public static void markBulkStatisticsSent() {
      preferences.putLong("bulk_statistics.sent", System.currentTimeMillis());
   }

   public static Date getLastChangeDate() {
      PreferencesSnapshot snapshot = preferences.snapshot();
      long changedUrlTimestamp = snapshot.getLong("ls_url.changed", 0L);
      long changedEmailTimestamp = snapshot.getLong("ls_email.changed", 0L);
      long changedSourceTimestamp = snapshot.getLong("license_source.changed", 0L);
      long bulkStatisticsSentTimestamp = snapshot.getLong("bulk_statistics.sent", 0L);
      // Latest of the four marks: for example url 100, email 300, source 0 and bulk 200 give new
      // Date(300), and with none set the result is the epoch.
      long lastTimestamp = Math.max(Math.max(changedUrlTimestamp, changedEmailTimestamp), Math.max(changedSourceTimestamp, bulkStatisticsSentTimestamp));
      return new Date(lastTimestamp);
   }

   public static void setBulkStats(boolean enable) {
      preferences.put("license-server.bulk-stats", String.valueOf(enable));
   }

   public static void activateXrebel() {
      preferences.put("activate-xrebel", "true");
   }

   public static void markDateUtilError() {
      preferences.put("license-server.dateutil-error", String.valueOf(System.currentTimeMillis()));
   }
}
