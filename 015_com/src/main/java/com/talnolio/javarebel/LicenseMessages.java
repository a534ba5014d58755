/*
 * Translates license status codes into text for the UI. A static map, filled once when the class
 * loads, pairs each code from LicenseStatusCodes with a fixed message. getMessage looks a code up
 * there, falling back first to a message supplied by the server and then to a generic failure text
 * with the code appended.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper to turn server response codes into text messages to show in UI.
 */
public class LicenseMessages {

  /**
   * Keyed by status code string; no null key is ever put, so looking up a null code finds nothing
   * and falls through to the fallbacks.
   */
  private static final Map<String, String> MESSAGES = new HashMap<String, String>();
  static {
    MESSAGES.put(LicenseStatusCodes.invalidCredentials, "Incorrect License Server Group URL.");
    MESSAGES.put(LicenseStatusCodes.seatsExhausted, "No free seats available on the License Server.");
    MESSAGES.put(LicenseStatusCodes.offlineLeasesForbidden, "Your License Server does not permit offline usage.");
    MESSAGES.put(LicenseStatusCodes.signatureError, "License Server communication failed: invalid signature.");
    MESSAGES.put(LicenseStatusCodes.invalidSubnet, "License Server does not permit access from your current subnet.");
    MESSAGES.put(LicenseStatusCodes.leaseExpired, "License Server lease expired.");
    MESSAGES.put(LicenseStatusCodes.optimisticLockingException, "Temporary server failure. Please try again.");
    MESSAGES.put(LicenseStatusCodes.success, "License Server connection successful.");
    MESSAGES.put(LicenseStatusCodes.emailRequired, "Email address required.");
    MESSAGES.put(LicenseStatusCodes.invalidEmail, "Invalid email.");
    MESSAGES.put(LicenseStatusCodes.seatReserved, "License Server seat reserved by another device. Cannot acquire seat.");
    MESSAGES.put(LicenseStatusCodes.seatReservedLessThanAHourAgo, "Activation failed. Previous activation occurred less than 1h ago.");
    MESSAGES.put(LicenseStatusCodes.seatReservedOfflineLeaseExists, "Cannot acquire seat. Offline seat is active on another device.");
    MESSAGES.put(LicenseStatusCodes.emailsDontMatch, "Device already activated. Contact License Server administrator.");
    MESSAGES.put(LicenseStatusCodes.rebelUserBlocked, "User blocked. Contact License Server administrator.");
    MESSAGES.put(LicenseStatusCodes.rebelClientPending, "Validation link sent to email provided. Click it to activate.");
    MESSAGES.put(LicenseStatusCodes.rebelClientConfirmed, "License activated successfully.");
    MESSAGES.put(LicenseStatusCodes.rebelClientTimedOut, "Activation timed out. Please try again.");
    MESSAGES.put(LicenseStatusCodes.rebelClientActivated, "Email confirmed. You can now activate JRebel.");
    // The new-client code maps to null, so getMessage treats it as unknown and returns the server
    // message or the generic text instead.
    MESSAGES.put(LicenseStatusCodes.rebelClientNew, null);
    MESSAGES.put(LicenseStatusCodes.confirmationEmailFailed, "Validation email sending failed. Contact License Server administrator.");
    MESSAGES.put(LicenseStatusCodes.rebelClientsLimitExceeded, "Device limit exceeded for this License Server user.");
  }

  /**
   * @return human-readable message based on text code
   */
  public static String getMessage(String leaseStatus) {
    // Passes no server message, so an unmapped code always yields the generic text with the code
    // appended.
    return getMessage(leaseStatus, null, null);
  }

  /**
   * @return human-readable message based on text code, falling back to the server message when the code is unknown
   */
  public static String getMessage(String leaseStatus, String ignoredBackwardsCompat, String serverMessage) {
    // The second argument is never read; only the code and the server message decide the result.
    String result = MESSAGES.get(leaseStatus);
    if (result != null) {
      return result;
    }
    if (serverMessage != null) {
      return serverMessage;
    }
    // The code is appended with no separator, so an unknown code X gives "Connection failed.
    // Reason unknown.X", and a null code ends the text with "null".
    return "Connection failed. Reason unknown." + leaseStatus;
  }

}
