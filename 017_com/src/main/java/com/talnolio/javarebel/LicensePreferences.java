/*
 * Reads and writes licensing data through PreferencesStore, each item under a fixed key: license
 * key, lease, evaluation string, subscription token fields, authentication token, installation id,
 * failover URL and usage lists. Getters with a default return it when the key is missing. getLease
 * and getSubscriptionProductEnd use a sentinel, -1 or 0, to turn a missing entry into null.
 * setEvalString writes its value twice: once through PreferencesStore and once straight into a
 * Java Preferences user-root node.
 */
package com.talnolio.javarebel;

import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Helper class for accessing JRebel preferences
 */
public class LicensePreferences {

  private static final Logger log = LoggerFactory.getLogger("Licensing");

  public static boolean isMyEclipse() {
    // Boolean.valueOf gives true only for the text "true" in any letter case, so a missing key or
    // any other text counts as false.
    return Boolean.valueOf(PreferencesStore.getStringOrDefault("jr4myeclipse", "false"));
  }
  /**
   * @return String license key.
   */
  public static String getLicenseKey() {
    String licenseKey = PreferencesStore.getStringOrDefault("toofkf", null);
    if (licenseKey != null) {
      // The stored text is the ByteStringConverter.toText form written by setLicenseKey; toBytes
      // reverses it, and new String decodes with the platform default charset, matching the
      // getBytes() call used when saving.
      return new String(ByteStringConverter.toBytes(licenseKey));
    } else {
      return null;
    }
  }

  public static void setLicenseKey(final String p_licenseKey) throws Exception {
    PreferencesStore.putString("toofkf", ByteStringConverter.toText(p_licenseKey.getBytes()));
  }

  /**
   * Clears current license key.
   */
  public static void clearLicenseKey() {
    PreferencesStore.remove("toofkf");
  }

  public static LicenseLease getLease() {
    // -1 marks a missing lease, and a stored value that is not a decimal long makes Long.valueOf
    // throw NumberFormatException.
    long leaseId = Long.valueOf(PreferencesStore.getStringOrDefault("lease_id", "-1"));
    if (leaseId == -1) {
      return null;
    } else {
      // When lease_id is present, missing times default to 0, the randomness strings to empty, the
      // signature to an empty array and the company to null.
      long validFrom = Long.valueOf(PreferencesStore.getStringOrDefault("lease_valid_from", "0"));
      long validUntil = Long.valueOf(PreferencesStore.getStringOrDefault("lease_valid_until", "0"));
      String company = PreferencesStore.getStringOrDefault("lease_license_company", null);
      String clientRandomness = PreferencesStore.getStringOrDefault("lease_client_randomness", "");
      String serverRandomness = PreferencesStore.getStringOrDefault("lease_server_randomness", "");
      byte[] signature = PreferencesStore.getBytesOrDefault("lease_signature", new byte[0]);
      return new LicenseLease(leaseId, validFrom, validUntil, clientRandomness, serverRandomness, signature, company);
    }
  }

  /**
   * Saves lease information to preferences 
   * 
   * @param p_lease
   * @throws BackingStoreException
   */
  public static void saveLease(LicenseLease p_lease) throws BackingStoreException {
    PreferencesStore.putString("lease_id", String.valueOf(p_lease.getLeaseId().longValue()));
    // Times are stored as decimal millisecond strings, which getLease parses back with
    // Long.valueOf.
    PreferencesStore.putString("lease_valid_from", String.valueOf(p_lease.getValidFrom().getTimeInMillis()));
    PreferencesStore.putString("lease_valid_until", String.valueOf(p_lease.getValidUntil().getTimeInMillis()));
    PreferencesStore.putString("lease_client_randomness", p_lease.getClientRandomness());
    PreferencesStore.putString("lease_server_randomness", p_lease.getServerRandomness());
    // The getAppId value is stored under the company key, and getLease passes it back as the last
    // LicenseLease argument.
    PreferencesStore.putString("lease_license_company", p_lease.getAppId());
    PreferencesStore.putBytes("lease_signature", p_lease.getSignature());

    log.info("Lease successfully persisted with Java Preferences API.");
  }

  /**
   * Removes lease from preferences.
   * 
   * @throws BackingStoreException
   */
  public static void clearLease() throws BackingStoreException {
    // Removing lease_id alone is enough for getLease to return null.
    PreferencesStore.remove("lease_id");
    PreferencesStore.remove("lease_valid_from");
    PreferencesStore.remove("lease_valid_until");
    PreferencesStore.remove("lease_client_randomness");
    PreferencesStore.remove("lease_server_randomness");
    PreferencesStore.remove("lease_signature");

    log.info("Lease information removed.");
  }


  /**
   * Retrieve evaluation string from preferences.
   */
  public static String getEvalString() {
    String str = PreferencesStore.getStringOrDefault("evalString", null);
    // Logs the raw stored value at trace level.
    log.trace("Evaluation data: {}", str);
    return str;
  }

  /**
   * Stores eval string in Preferences. There is also a copy stored in user root.
   * @param p_evalStr
   */
  public static void setEvalString(String p_evalStr) {  
    PreferencesStore.putString("evalString", p_evalStr);
    try {
      // enter is paired with exit in the finally block, so exit runs even if writing the node
      // throws.
      ReentryGuard.enter();
      Preferences prefs = Preferences.userRoot().node("/jrebel");
      prefs.put("evalString", p_evalStr);
    } finally {
      ReentryGuard.exit();
    }
  }

  public static void setAuthenticationToken(byte[] bytes) {
    // The token is stored as raw bytes, and getAuthenticationToken reads it back with getBytes.
    PreferencesStore.putBytes("jr_authentication_token", bytes);
  }        

  public static void saveSubscriptionToken(SubscriptionToken t) throws BackingStoreException {
    PreferencesStore.putString("jr_subscription_token", t.getSignedPayload());
    PreferencesStore.putBytes("jr_subscription_token_signature", t.getSignature());
    PreferencesStore.putString("jr_subscription_token_owner", t.getCustomerName());
    PreferencesStore.putString("jr_subscription_token_product_description", t.getProductDescription());
    PreferencesStore.putString("jr_subscription_token_statistics_reporting_mode", t.getStatisticsReportingMode());
    // The message is removed when the token carries none, so getMessageToUser does not return an
    // earlier token's message.
    if (t.getMessageToUser() != null) {
      PreferencesStore.putString("messageToUser", t.getMessageToUser());
    } else {
      PreferencesStore.remove("messageToUser");
    }
    // The end time is written only when present; otherwise any value stored earlier remains.
    if (t.getProductEndTime() != null) {
      PreferencesStore.putString("jr_subscription_token_product_end", String.valueOf(t.getProductEndTime().longValue()));
    }
    log.info("New subscription token persisted with Java Preferences API ..");
  }

  public static String getSubscriptionToken() {
    return PreferencesStore.getStringOrDefault("jr_subscription_token",null);
  }
 
  public static String getSubscriptionProductDescription() {
      return PreferencesStore.getStringOrDefault("jr_subscription_token_product_description",null);
    }
 
  public static byte[] getSubscriptionSignature() {
    return PreferencesStore.getBytes("jr_subscription_token_signature");
  }
 
  
  public static byte[] getAuthenticationToken() {
    return PreferencesStore.getBytes("jr_authentication_token");
  }
  
  
  public static String getSubscriptionOwner() {
    return PreferencesStore.getStringOrDefault("jr_subscription_token_owner",null);
  }
  
  public static String getSubscriptionStatisticsReportingMode() {
    return PreferencesStore.getStringOrDefault("jr_subscription_token_statistics_reporting_mode",null);
  }

  public static Long getSubscriptionProductEnd() {
    long l = Long.valueOf(PreferencesStore.getStringOrDefault("jr_subscription_token_product_end","0"));
    // 0 stands for no end time: a stored "1500" gives 1500, and a missing key gives null.
    return l == 0 ? null : LongBoxer.box(l);
  }
  
  public static String getInstallationGuid() {
    return PreferencesStore.getString("jr_installation_guid");
  }
  
  public static String getFailoverUrl() {
    return PreferencesStore.getStringOrDefault("ls2_failover_url",null);
  }
  
  public static void setFailoverUrl(String url) throws BackingStoreException {
    PreferencesStore.putString("ls2_failover_url",url);
  }
 
  public static String getMessageToUser() {
    return PreferencesStore.getStringOrDefault("messageToUser",null);
  }
  
  public static void clearSubscriptionToken() {
    PreferencesStore.remove("jr_subscription_token");
    PreferencesStore.remove("jr_subscription_token_signature");
    PreferencesStore.remove("jr_subscription_token_owner");
    PreferencesStore.remove("jr_subscription_token_product_end");
    PreferencesStore.remove("jr_subscription_token_product_description");
    PreferencesStore.remove("jr_subscription_token_statistics_reporting_mode");
  }
  
  /**
   * Returns the stored used containers data.
   * @return  String.
   */
  public static String getUsedContainers() {
    return PreferencesStore.getStringOrDefault("used_containers", null);
  }
  
  public static void clearUsedContainers() {
    PreferencesStore.remove("used_containers");
  }

  public static void addUsedFrameworks(Set frameworks) {
    // The transaction merges the given names into the comma-separated used_frameworks entry
    // instead of replacing it.
    PreferencesStore.importPreferences(new UsedFrameworksTransaction(frameworks));
    
  }
  
  public static void clearAll() throws BackingStoreException
  {
    PreferencesStore.clearAll();
  }
  
  

}
