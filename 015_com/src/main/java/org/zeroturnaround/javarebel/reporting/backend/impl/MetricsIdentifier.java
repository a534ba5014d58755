/*
 * Classifies the license once, at construction, into a DistinctIdState. Only the OK state lets
 * useHashDistinctIdIfAvailable store the SHA-256 hash of the normalized email under
 * email_distinct_id. isUsingHashDistinctId later checks only whether that key exists.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.ILicensing.SDKLicenseInfo;

public class MetricsIdentifier {

  public static final String DISTINCT_ID_KEY = "email_distinct_id";

  private final SDKLicenseInfo info;
  private final DistinctIdState distinctIdState;
  private final Preferences preferences;

  public MetricsIdentifier(SDKLicenseInfo info, Preferences p) {
    this.info = info;
    this.preferences = p;
    // The state is fixed here. A null info yields NO_LICENSE and is never dereferenced unless
    // saveDistinctId is called directly.
    distinctIdState = findResponse(info);
  }

  public void saveDistinctId() {
    // Requires info and its email to be non-null; called directly, it skips the state check.
    byte[] hashedId = encodeEmail(info.getEMail());
    preferences.putBytes(DISTINCT_ID_KEY, hashedId);
  }

  public static boolean isUsingHashDistinctId(Preferences p) {
    return p.getBytes(DISTINCT_ID_KEY) != null;
  }

  private byte[] encodeEmail(String email) {
    String msg = email.trim().toLowerCase(Locale.US) + ";EMAIL_HASH_SALT_PLACEHOLDER";
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return digest.digest(msg.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // SHA-256 should always be available
    }
  }

  /**
   * Order matters: invalid, then remoting, then multiseat, then missing email. For example, a
   * valid file license with 5 seats is MULTISEAT even when an email is present.
   */
  private DistinctIdState findResponse(SDKLicenseInfo info) {
    if (info == null || !info.isValid()) {
      return DistinctIdState.NO_LICENSE;
    }
    if (info.isLicenseSourceRemoting()) {
      return DistinctIdState.REMOTING_LICENSE;
    }
    if (!isSingleSeat(info)) {
      return DistinctIdState.MULTISEAT;
    }
    if (info.getEMail() == null) {
      return info.isLicenseSourceServer() ? DistinctIdState.LICENSE_SERVER : DistinctIdState.OTHER;
    }

    return DistinctIdState.OK;
  }

  private boolean isSingleSeat(SDKLicenseInfo info) {
    // only file licenses can have several seats
    if (info.isLicenseSourceFile()) {
      return !info.areSeatsUnlimited() && info.getNumberOfSeats() == 1;
    } else {
      return true;
    }
  }

  private boolean shouldUseEmailAsDistinctId() {
    return distinctIdState.shouldUseEmailAsDistinctId();
  }

  /**
   * Save hashed email as distinct id if license belongs to a person or return {@code false} if access to this info is missing.
   *
   * @return {@code true} if saved correctly and should be used for identification, {@code false} if not and email can't be used as distinct id.
   */
  public boolean useHashDistinctIdIfAvailable() {
    if (shouldUseEmailAsDistinctId()) {
      saveDistinctId();
      return true;
    }
    return false;
  }

  String getMessage() {
    return distinctIdState.getMessage();
  }

  enum DistinctIdState {
    /**
     * OK is the only state with shouldUseEmail true; the messages are returned by getMessage.
     */
    OK("OK", true), REMOTING_LICENSE("remoting license", false), NO_LICENSE("no license", false), MULTISEAT("multiseat license", false), LICENSE_SERVER("license server", false), OTHER("other", false);

    private final String msg;
    private final boolean shouldUseEmail;

    private DistinctIdState(String msg, boolean shouldUseEmail) {
      this.msg = msg;
      this.shouldUseEmail = shouldUseEmail;
    }

    final String getMessage() {
      return msg;
    }

    final boolean shouldUseEmailAsDistinctId() {
      return shouldUseEmail;
    }
  }
}
