/*
 * Turns a license server status code into a LicensingMessage for display. forStatus looks the code
 * up in the StatusMessage table, which pairs each wire code with a message and an optional hint.
 * For an unknown code it falls back to the caller's reason text, and then to a generic failure
 * text that ends with the raw code.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

public final class LicenseMessages
{
  /**
   * Passes no reason, so an unknown code yields the generic text. For example,
   * forStatus("MIGRATE") gives "Connection failed. Reason unknown. MIGRATE".
   */
  public static LicensingMessage forStatus(String statusCode)
  {
    return forStatus(statusCode, null);
  }

  public static LicensingMessage forStatus(String statusCode, String reason) {
    StatusMessage msg = StatusMessage.findByCode(statusCode);
    if (msg != null) {
      // Entries built with the two-argument constructor pass null as the hint here.
      return new LicensingMessage(msg.message, msg.hint);
    }
    if (reason != null) {
      return new LicensingMessage(reason);
    }
    return new LicensingMessage("Connection failed. Reason unknown. " + statusCode);
  }

  /**
   * Lookup matches the code string, not the constant name, and some differ:
   * OFFLINE_LEASE_FORBIDDEN answers to OFFLINE_LEASES_FORBIDDEN, SEAT_RESERVED_LESS_THAN_HOUR_AGO
   * to SEAT_RESERVED_LESS_THAN_A_HOUR_AGO, and REBEL_USER_EMAILS_DONT_MACH to EMAILS_DONT_MATCH. A
   * constant can therefore be renamed freely, but changing a code string breaks matching with
   * LicenseStatusCodes.
   */
  enum StatusMessage
  {
    INVALID_CREDENTIALS("INVALID_CREDENTIALS", "Incorrect license server group URL.", "Contact license server administrator."), 
    SEATS_EXHAUSTED("SEATS_EXHAUSTED", "No free seats available.", "Contact license server administrator."), 
    OFFLINE_LEASE_FORBIDDEN("OFFLINE_LEASES_FORBIDDEN", "Your license server does not permit offline usage.", "Contact license server administrator."), 
    SIGNATURE_ERROR("SIGNATURE_ERROR", "License Server communication failed: invalid signature."), 
    INVALID_SUBNET("INVALID_SUBNET", "Current subnet access not permitted.", "Contact license server administrator."), 
    LEASE_EXPIRED("LEASE_EXPIRED", "License Server lease expired."), 
    OPTIMISTIC_LOCKING_EXCEPTION("OPTIMISTIC_LOCKING_EXCEPTION", "Temporary server failure.", "Please try again."), 
    SUCCESS("SUCCESS", "License Server connection successful."), 
    EMAIL_REQUIRED("EMAIL_REQUIRED", "Email address required.", "Activate using valid email."), 
    INVALID_EMAIL("INVALID_EMAIL", "Invalid email.", "Activate using valid email."), 
    SEAT_RESERVED("SEAT_RESERVED", "Cannot acquire seat. Seat reserved by another device."), 
    SEAT_RESERVED_LESS_THAN_HOUR_AGO("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO", "Activation failed. Previous activation occurred less than 1h ago.", "Try again later."), 
    SEAT_RESERVED_OFFLINE_LEASE_EXISTS("SEAT_RESERVED_OFFLINE_LEASE_EXISTS", "Cannot acquire seat. Offline seat is active on another device.", "Return offline seat on the other device."), 
    REBEL_USER_EMAILS_DONT_MACH("EMAILS_DONT_MATCH", "Device already activated.", "Contact license server administrator."), 
    REBEL_USER_BLOCKED("REBEL_USER_BLOCKED", "User blocked.", "Contact license server administrator."), 
    REBEL_CLIENT_PENDING("REBEL_CLIENT_PENDING", "Validation link sent to email provided. Click it to activate."), 
    REBEL_CLIENT_CONFIRMED("REBEL_CLIENT_CONFIRMED", "License activated successfully."), 
    REBEL_CLIENT_TIMED_OUT("REBEL_CLIENT_TIMED_OUT", "Activation timed out. Please try again."), 
    REBEL_CLIENT_ACTIVATED("REBEL_CLIENT_ACTIVATED", "Email confirmed. You can now activate JRebel."), 
    /**
     * This entry maps to an empty message rather than letting the code fall through to the reason
     * or generic texts.
     */
    REBEL_CLIENT_NEW("REBEL_CLIENT_NEW", ""), 
    CONFIRMATION_EMAIL_FAILED("CONFIRMATION_EMAIL_FAILED", "Validation email sending failed. Contact License Server administrator."), 
    REBEL_CLIENTS_LIMIT_EXCEEDED("REBEL_CLIENTS_LIMIT_EXCEEDED", "Device limit exceeded for this License Server user.");

    private final String code;
    private final String message;
    private final String hint;

    private StatusMessage(String code, String message) { this(code, message, null);
    }

    private StatusMessage(String code, String message, String hint) {
      this.code = code;
      this.message = message;
      this.hint = hint;
    }

    /**
     * Scans values() in order. A null code makes equals false for every entry, so it returns null
     * and forStatus falls back to the reason or the generic text ending in null.
     */
    private static StatusMessage findByCode(String code) {
      StatusMessage[] all = values();int count = all.length; for (int i = 0; i < count; i++) { StatusMessage sm = all[i];
        if (sm.code.equals(code)) return sm; }

      return null;
    }
  }
}
