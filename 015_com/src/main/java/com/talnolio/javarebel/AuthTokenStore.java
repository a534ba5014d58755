/*
 * Persists licensing state as string and byte entries in one shared Preferences instance: the
 * lease, the subscription and authentication tokens, the installation GUID, the evaluation string,
 * the activation timestamp and the license server type. Single-key reads and writes call get and
 * put directly. Multi-key lease and subscription updates go to preferences.run as
 * PreferencesOperation objects, which hard-code the same key strings as the constants here, so a
 * renamed key must change in both places. Missing numeric entries read back through sentinels: -1
 * for the lease id and license type, 0 for the product end. The GUID and evaluation string are
 * also copied into the java.util.prefs user root.
 */
package com.talnolio.javarebel;

import java.util.prefs.BackingStoreException;

import com.talnolio.licensing.LicenseType;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * Abstraction of key value storage. Not synchronized.
 */
public class AuthTokenStore {

  private final static LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");
  /**
   * Resolved once when the class loads, so PreferencesLocation.getPath() is read only at that
   * moment and every method shares this instance.
   */
  private static final Preferences preferences = PreferencesFactory.getInstance(PreferencesLocation.getPath());

  private static final String NODE_PATH = "/jrebel";

  private static final String AUTH_TOKEN_KEY = "jr_authentication_token";

  private static final String SUBSCRIPTION_TOKEN_KEY = "jr_subscription_token";

  private static final String SUBSCRIPTION_TOKEN_SIGNATURE_KEY = "jr_subscription_token_signature";

  /**
   * Subscription token owner name.
   */
  private static final String SUBSCRIPTION_TOKEN_OWNER_KEY = "jr_subscription_token_owner";

  /**
   * Product subscription end date.
   */
  private static final String SUBSCRIPTION_TOKEN_PRODUCT_END_KEY = "jr_subscription_token_product_end";

  /**
   * Subscription product description.
   */
  private static final String SUBSCRIPTION_TOKEN_PRODUCT_DESCRIPTION_KEY = "jr_subscription_token_product_description";

  /**
   * Subscription reporting mode.
   */
  private static final String SUBSCRIPTION_TOKEN_REPORTING_MODE_KEY = "jr_subscription_token_statistics_reporting_mode";

  private static final String LEASE_ID_KEY = "lease_id";
  private static final String LICENSE_TYPE_KEY = "license_type";
  private static final String ORDER_ID_KEY = "order_id";
  private static final String LEASE_VALID_FROM_KEY = "lease_valid_from";
  private static final String LEASE_VALID_UNTIL_KEY = "lease_valid_until";
  private static final String LEASE_CLIENT_RANDOMNESS_KEY = "lease_client_randomness";
  private static final String LEASE_SERVER_RANDOMNESS_KEY = "lease_server_randomness";
  private static final String LEASE_SIGNATURE_KEY = "lease_signature";
  private static final String LEASE_LICENSE_COMPANY_KEY = "lease_license_company";

  public static final String LICENSE_SERVER_LICENSE_TYPE_KEY = "rebel.license.server.license.type";

  public static final String FIRST_INSTALL_TIMESTAMP_KEY = "rebel.first.install.timestamp";

  public static final String INSTALLATION_GUID_KEY = "jr_installation_guid";
  public static final String ACTIVATION_TIMESTAMP_KEY = "activationTimestamp";

  private static final String EVAL_STRING_KEY = "evalString";

  private static final String MESSAGE_TO_USER_KEY = "messageToUser";

  //
  // Lease
  //

  public static LeaseInfo getLease() {
    // -1 marks that no lease is stored
    long leaseId = Long.valueOf(preferences.get(LEASE_ID_KEY, "-1"));

    // A missing lease_id key yields the default "-1", so a stored lease is recognised by its id
    // alone; a non-numeric stored id makes Long.valueOf throw NumberFormatException.
    if (leaseId == -1L) {
      return null;
    } else {
      // The remaining fields fall back when absent: validity times to 0, randomness to "",
      // signature to an empty array, company and order id to null, and type through
      // resolveLicenseType.
      return new LeaseInfo(
              leaseId,
              Long.valueOf(preferences.get(LEASE_VALID_FROM_KEY, "0")),
              Long.valueOf(preferences.get(LEASE_VALID_UNTIL_KEY, "0")),
              preferences.get(LEASE_CLIENT_RANDOMNESS_KEY, ""),
              preferences.get(LEASE_SERVER_RANDOMNESS_KEY, ""),
              preferences.getBytes(LEASE_SIGNATURE_KEY, new byte[0]),
              preferences.get(LEASE_LICENSE_COMPANY_KEY, null),
              resolveLicenseType(preferences.get(LICENSE_TYPE_KEY, "-1")),
              preferences.get(ORDER_ID_KEY, null)
                        );
    }
  }

  /**
   * Parses the stored type code, so "2" gives 2 and the missing-key default "-1" gives the
   * LS_FLOATING code; a non-numeric value throws NumberFormatException.
   */
  private static int resolveLicenseType(String value) {
    int type = Integer.valueOf(value);
    if (type == -1) {
      // leases stored without a type default to floating
      return LicenseType.LS_FLOATING.getCode();
    }
    return type;
  }

  public static void saveLease(final LeaseInfo lease) {
    // All lease keys go to preferences through one run call, and the success message is logged
    // only after run returns.
    preferences.run(new LeaseWriteOperation(lease));
    log.info("Lease successfully persisted.");
  }

  public static void clearLease() {
    preferences.run(new LeaseClearOperation());
    log.info("Lease information removed.");
  }

  //
  // Evaluation
  //

  public static String getEvalString() {
    String evalString = preferences.get(EVAL_STRING_KEY, null);
    log.trace("Evaluation data: {}", evalString);
    return evalString;
  }

  public static void setInstallationGuid(String guid) {
    // The GUID value itself appears in the trace log.
    log.trace("Replace installation GUID: {}", guid);
    preferences.put(INSTALLATION_GUID_KEY, guid);
    // also copy to the old java.util.prefs location
    java.util.prefs.Preferences.userRoot().node("jr_installation_guid").put("jr_installation_guid", guid);
  }

  public static void setEvalString(final String evalString) {
    preferences.put(EVAL_STRING_KEY, evalString);
    // also copy to the old java.util.prefs location
    java.util.prefs.Preferences.userRoot().node(NODE_PATH).put(EVAL_STRING_KEY, evalString);
  }

  //
  // Subscription
  //

  public static void setAuthenticationToken(byte[] token) {
    preferences.putBytes(AUTH_TOKEN_KEY, token);
  }

  public static void saveSubscriptionToken(final SubscriptionResponse token) {
    preferences.run(new SubscriptionWriteOperation(token));
    log.info("New subscription token persisted");
  }

  public static String getSubscriptionToken() {
    return preferences.get(SUBSCRIPTION_TOKEN_KEY, null);
  }

  public static String getSubscriptionProductDescription() {
    return preferences.get(SUBSCRIPTION_TOKEN_PRODUCT_DESCRIPTION_KEY, null);
  }

  public static byte[] getSubscriptionTokenSignature() {
    return preferences.getBytes(SUBSCRIPTION_TOKEN_SIGNATURE_KEY);
  }

  public static byte[] getAuthenticationToken() {
    return preferences.getBytes(AUTH_TOKEN_KEY);
  }

  public static String getSubscriptionTokenOwner() {
    return preferences.get(SUBSCRIPTION_TOKEN_OWNER_KEY, null);
  }

  public static String getSubscriptionReportingMode() {
    return preferences.get(SUBSCRIPTION_TOKEN_REPORTING_MODE_KEY, null);
  }

  public static Long getSubscriptionProductEnd() {
    // A stored "1000" returns 1000L, while a missing key reads as "0" and maps to null, so a real
    // end value of 0 cannot be told apart from none.
    long end = Long.valueOf(preferences.get(SUBSCRIPTION_TOKEN_PRODUCT_END_KEY, "0"));
    return end == 0 ? null : end;
  }

  public static String getInstallationGuid() {
    return preferences.get(INSTALLATION_GUID_KEY);
  }

  public static String getFirstInstallTimestamp() {
    return preferences.get(FIRST_INSTALL_TIMESTAMP_KEY);
  }

  public static byte[] getInstallationGuidBytes() {
    return preferences.getBytes(INSTALLATION_GUID_KEY);
  }

  public static String getMessageToUser() {
    return preferences.get(MESSAGE_TO_USER_KEY, null);
  }

  public static void clearSubscriptionToken() {
    preferences.run(new SubscriptionClearOperation());
  }

  @Deprecated
  public static void clearAllPreferences() {
    preferences.clear();
  }

  @Deprecated
  public static void removeInstallationGuid() throws BackingStoreException {
    // also remove from the old java.util.prefs location
    java.util.prefs.Preferences.userRoot().node(NODE_PATH).remove(INSTALLATION_GUID_KEY);

    // The java.util.prefs copy under NODE_PATH is removed first, then the entry in the main store.
    preferences.remove(INSTALLATION_GUID_KEY);
  }

  public static void setActivationTimestamp(String timestamp) {
    preferences.put(ACTIVATION_TIMESTAMP_KEY, timestamp);
  }

  public static String getActivationTimestamp() {
    return preferences.get(ACTIVATION_TIMESTAMP_KEY);
  }

  public static void setLicenseServerLicenseType(Integer type) {
    // A null or negative type is ignored, so the stored value is never cleared through this
    // method.
    if (type == null || type < 0) {
      return;
    }
    String currentType = preferences.get(LICENSE_SERVER_LICENSE_TYPE_KEY);
    String t = Integer.toString(type);
    // Writes and logs only on change: with "1" stored, passing 1 does nothing, while passing 2
    // logs and stores "2".
    if (!t.equals(currentType)) {
      log.info("Updating LS license type to " + t);
      preferences.put(LICENSE_SERVER_LICENSE_TYPE_KEY, t);
    }
  }

  public static String getLicenseServerLicenseType() {
    return preferences.get(LICENSE_SERVER_LICENSE_TYPE_KEY);
  }
}
