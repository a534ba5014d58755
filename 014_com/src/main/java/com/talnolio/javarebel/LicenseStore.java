/*
 * Reads and writes licensing state (secret, lease, subscription token, evaluation data, used
 * containers and frameworks) as named entries in PreferenceStore. Numbers are kept as decimal
 * strings, and tokens and signatures as raw bytes. Getters return null or a fixed default when an
 * entry is absent. Leases and subscriptions are written and removed field by field, each field its
 * own store operation. setEvalData also writes the Java Preferences node directly, and clearAll
 * empties it through PreferenceStore.clear.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseStore {
  private static final Logger log = LoggerFactory.getLogger("Licensing");
  private static final String eclipseFlagKey = "jr4myeclipse";
  private static final String secretKey = "toofkf";
  /**
   * authTokenKey, subscriptionSignatureKey and leaseSignatureKey match the three names
   * PreferencesMigration copies as byte arrays, so renaming one here leaves its migrated value
   * read as text.
   */
  public static final String authTokenKey = "jr_authentication_token";
  private static final String subscriptionTokenKey = "jr_subscription_token";
  public static final String subscriptionSignatureKey = "jr_subscription_token_signature";
  private static final String subscriptionOwnerKey = "jr_subscription_token_owner";
  private static final String subscriptionProductEndKey = "jr_subscription_token_product_end";
  private static final String subscriptionProductDescriptionKey = "jr_subscription_token_product_description";
  private static final String subscriptionReportingModeKey = "jr_subscription_token_statistics_reporting_mode";
  private static final String leaseIdKey = "lease_id";
  private static final String leaseValidFromKey = "lease_valid_from";
  private static final String leaseValidUntilKey = "lease_valid_until";
  private static final String leaseClientRandomnessKey = "lease_client_randomness";
  private static final String leaseServerRandomnessKey = "lease_server_randomness";
  public static final String leaseSignatureKey = "lease_signature";
  private static final String leaseCompanyKey = "lease_license_company";
  private static final String failoverUrlKey = "ls2_failover_url";
  public static final String installationGuidKey = "jr_installation_guid";
  private static final String evalStringKey = "evalString";
  private static final String messageKey = "messageToUser";
  public static final String usedContainersKey = "used_containers";
  private static final String usedFrameworksKey = "used_frameworks";
  
  public static boolean isEclipse() {
    // Boolean.valueOf is true only for "true" in any letter case; an absent entry or any other
    // text gives false.
    return Boolean.valueOf(PreferenceStore.getStringOr(eclipseFlagKey, "false"));
  }

  public static String getSecret() {
    String enc = PreferenceStore.getStringOr(secretKey, null);
    // The decoded bytes become a String in the platform default charset, matching the getBytes()
    // call in setSecret.
    return enc != null ? new String(TextCodec.decode(enc)) : null;
  }
  
  public static void setSecret(String secret) throws Exception {
    PreferenceStore.putBytes(secretKey, TextCodec.encode(secret.getBytes()));
  }
  
  public static void clearSecret() {
    PreferenceStore.remove(secretKey);
  }
  
  public static LS2License getLease() {
    // -1 means no stored lease; a non-numeric stored value makes Long.valueOf throw
    // NumberFormatException.
    long leaseId = Long.valueOf(PreferenceStore.getStringOr(leaseIdKey, "-1")); 
    if (leaseId == -1) return null;
    // Validity bounds are epoch milliseconds kept as decimal text, as written by saveLease.
    long from = Long.valueOf(PreferenceStore.getStringOr(leaseValidFromKey, "0")); 
    long until = Long.valueOf(PreferenceStore.getStringOr(leaseValidUntilKey, "0"));
    String company = PreferenceStore.getStringOr(leaseCompanyKey, null);
    String clientRandomness = PreferenceStore.getStringOr(leaseClientRandomnessKey, ""); 
    String serverRandomness = PreferenceStore.getStringOr(leaseServerRandomnessKey, "");
    // A missing signature is returned as an empty array rather than null.
    byte[] signature = PreferenceStore.getBytesOr(leaseSignatureKey, new byte[] {});
    return new LS2License(leaseId, from, until, clientRandomness, serverRandomness, signature, company);
  }
  
  public static void saveLease(LS2License lease) throws BackingStoreException {
    // Each put locks, reloads and rewrites the whole store file on its own; the fields are not
    // saved as one transaction.
    PreferenceStore.putString(leaseIdKey, String.valueOf(lease.getLeaseId().longValue()));
    PreferenceStore.putString(leaseValidFromKey, String.valueOf(lease.getValidFrom().getTimeInMillis()));
    PreferenceStore.putString(leaseValidUntilKey, String.valueOf(lease.getValidUntil().getTimeInMillis()));
    PreferenceStore.putString(leaseClientRandomnessKey, lease.getClientRandomness());
    PreferenceStore.putString(leaseServerRandomnessKey, lease.getServerRandomness());
    PreferenceStore.putString(leaseCompanyKey, lease.getServerUrl());
    PreferenceStore.putBytes(leaseSignatureKey, lease.getSignature());
    log.info("Lease successfully persisted with Java Preferences API.");
  }
  
  public static void removeLease() throws BackingStoreException {
    PreferenceStore.remove(leaseIdKey);
    PreferenceStore.remove(leaseValidFromKey);
    PreferenceStore.remove(leaseValidUntilKey);
    PreferenceStore.remove(leaseClientRandomnessKey);
    PreferenceStore.remove(leaseServerRandomnessKey);
    PreferenceStore.remove(leaseSignatureKey);
    log.info("Lease information removed.");
  }
  
  public static String getEvalData() {
    String evalData = PreferenceStore.getStringOr(evalStringKey, null);
    log.trace("Evaluation data: {}", evalData);
    return evalData;
  } 
  
  public static void setEvalData(String evalData) {
    PreferenceStore.putString(evalStringKey, evalData);
    
    // Also store the value in the Java Preferences API
    try {
      // exit sits in finally so it always pairs with this enter, even when node lookup or put
      // throws.
      ReloadMonitor.enter();
      Preferences prefs = Preferences.userRoot().node(PreferenceStore.NODE_PATH);
      prefs.put(evalStringKey, evalData);
    } finally {
      ReloadMonitor.exit();
    }
  }
  
  public static void setAuthToken(byte[] token) {
    PreferenceStore.putBytes(authTokenKey, token);
  }
  
  public static void saveSubscription(SubscriptionToken st) throws BackingStoreException {
    PreferenceStore.putBytes(subscriptionTokenKey, st.getSignedString());
    PreferenceStore.putBytes(subscriptionSignatureKey, st.getSignature());
    PreferenceStore.putString(subscriptionOwnerKey, st.getCustomerFullName());
    PreferenceStore.putString(subscriptionProductDescriptionKey, st.getProductDescription());
    PreferenceStore.putString(subscriptionReportingModeKey, st.getStatisticsReportingMode());
    // With no message, any stored one is removed so an earlier message is not kept beside the new
    // token.
    if (st.getMessageToUser() != null) {
      PreferenceStore.putString(messageKey, st.getMessageToUser());
    } else {
      PreferenceStore.remove(messageKey);
    }
    // Without an end time, any value stored earlier stays untouched.
    if (st.getProductEndTime() != null) {
      PreferenceStore.putString(subscriptionProductEndKey, String.valueOf(st.getProductEndTime().longValue()));
    }
    log.info("New subscription token persisted with Java Preferences API ..");
  }

  public static String getSubscriptionToken() {
    // The token is stored with putBytes but read back as UTF-8 text.
    return PreferenceStore.getStringOr(subscriptionTokenKey, null);
  }
  
  public static String getSubscriptionDescription() {
    return PreferenceStore.getStringOr(subscriptionProductDescriptionKey, null);
  }
  
  public static byte[] getSubscriptionSignature() {
    return PreferenceStore.getBytes(subscriptionSignatureKey);
  }
  public static byte[] getAuthToken() {
    return PreferenceStore.getBytes(authTokenKey);
  }
  
  public static String getSubscriptionOwner() {
    return PreferenceStore.getStringOr(subscriptionOwnerKey, null);
  }
  
  public static String getSubscriptionReportingMode() {
    return PreferenceStore.getStringOr(subscriptionReportingModeKey, null);
  }
  
  public static Long getSubscriptionProductEnd() {
    long ret = Long.valueOf(PreferenceStore.getStringOr(subscriptionProductEndKey, "0"));
    // 0 also stands for absent, so a missing entry and a stored 0 both give null.
    return ret == 0 ? null : ret;
  }

  public static String getInstallationGuid() {
    // Returns null when no GUID is stored.
    return PreferenceStore.getString(installationGuidKey);
  }

  /**
   * Returns the stored failover URL.
   *
   * @return failover URL, or null if none is stored
   */
  public static String getFailoverUrl() {
    return PreferenceStore.getStringOr(failoverUrlKey, null);
  }

  public static void setFailoverUrl(String failoverUrl) throws BackingStoreException {
    PreferenceStore.putString(failoverUrlKey, failoverUrl);
  }

  public static String getMessageToUser() {
    return PreferenceStore.getStringOr(messageKey, null);
  }

  public static void clearSubscription() {
    PreferenceStore.remove(subscriptionTokenKey);
    PreferenceStore.remove(subscriptionSignatureKey);
    PreferenceStore.remove(subscriptionOwnerKey);
    PreferenceStore.remove(subscriptionProductEndKey);
    PreferenceStore.remove(subscriptionProductDescriptionKey);
    PreferenceStore.remove(subscriptionReportingModeKey);
  }
  
  public static String getUsedContainers() {
    return PreferenceStore.getStringOr(usedContainersKey, null);
  }
  
  public static void clearUsedContainers() {
    PreferenceStore.remove(usedContainersKey);
  }
  
  public static void addUsedFrameworks(Set<String> fws) {
    // A single transaction makes reading the old list and writing the merged one happen under one
    // lock and one reload.
    PreferenceStore.runTransaction(new FrameworksMerge(fws));
  }
  
  public static Collection<String> getUsedFrameworks() {
    String xml = PreferenceStore.getStringOr(usedFrameworksKey, "");
    // "a,b" gives [a, b]; with nothing stored, "" splits into a one-element list holding an empty
    // string. Arrays.asList returns a fixed-size list.
    return Arrays.asList(xml.split(","));
  }

  public static void clearUsedFrameworks() {
    PreferenceStore.remove(usedFrameworksKey);
  }
  
  public static void clearAll() throws BackingStoreException {
    // Empties both the file store and the Java Preferences node.
    PreferenceStore.clear();
  }
}
