package com.talnolio.javarebel;

/**
 * Status codes of the license server, each with a user-facing message and an optional hint.
 */
enum LicenseStatus {

  // Incorrect license server team URL
  INVALID_CREDENTIALS("INVALID_CREDENTIALS", "Incorrect license server team URL.", "Contact license server administrator."),

  // No free seats available
  SEATS_EXHAUSTED("SEATS_EXHAUSTED", "No free seats available.", "Contact license server administrator."),

  /**
   * fromCode matches on the code string, not the constant name, so this constant is found only by
   * its code.
   */
  OFFLINE_LEASE_FORBIDDEN("OFFLINE_LEASES_FORBIDDEN", "Your license server does not permit offline usage.", "Contact license server administrator."),

  // License server communication returned an invalid signature
  SIGNATURE_ERROR("SIGNATURE_ERROR", "License Server communication failed: invalid signature."),

  // Access to the subnet of the current Ip address is not permitted
  INVALID_SUBNET("INVALID_SUBNET", "Current subnet access not permitted.", "Contact license server administrator."),

  // Access lease expired
  LEASE_EXPIRED("LEASE_EXPIRED", "License Server lease expired."),

  // Temporary server failure - license activation can be retried
  OPTIMISTIC_LOCKING_EXCEPTION("OPTIMISTIC_LOCKING_EXCEPTION", "Temporary server failure.", "Please try again."),

  // Successful license activation
  SUCCESS("SUCCESS", "License Server connection successful."),

  // An activation procedure can not be initialized without a valid e-mail address
  EMAIL_REQUIRED("EMAIL_REQUIRED", "Email address required.", "Activate using valid email."),

  // An activation procedure can not be initialized without a valid e-mail address
  INVALID_EMAIL("INVALID_EMAIL", "Invalid email.", "Activate using valid email."),

  // Seat reserved by another device
  SEAT_RESERVED("SEAT_RESERVED", "Cannot acquire seat. Seat reserved by another device."),

  // Seat reserved by us less than an hour ago
  SEAT_RESERVED_LESS_THAN_HOUR_AGO("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO", "Activation failed. Previous activation occurred less than %s ago.", "Try again later."),

  // Seat reserved by offline lease on another device
  SEAT_RESERVED_OFFLINE_LEASE_EXISTS("SEAT_RESERVED_OFFLINE_LEASE_EXISTS", "Cannot acquire seat. Offline seat is active on another device.", "Return offline seat on the other device."),

  // Device already associated with another email
  REBEL_USER_EMAILS_DONT_MACH("EMAILS_DONT_MATCH",  "Device already activated.", "Contact license server administrator."),

  // User blocked
  REBEL_USER_BLOCKED("REBEL_USER_BLOCKED", "User blocked.", "Contact license server administrator."),

  // Action required by end-user. Access cannot be acquired until the user confirms via email.
  REBEL_CLIENT_PENDING("REBEL_CLIENT_PENDING", "Email not verified. Verification link sent to email provided. Click it to activate."),

  // Action required by end-user. Access cannot be acquired until the user confirms via email.
  REBEL_CLIENT_PENDING_EMAIL("REBEL_CLIENT_PENDING_EMAIL", "Email not verified. Check the verification email sent to %s and click the link to verify and activate your account.", "Contact support for further assistance."),

  // E-mail verified
  REBEL_CLIENT_CONFIRMED("REBEL_CLIENT_CONFIRMED", "License activated successfully."),

  // Confirmation timed out - must attempt to activate again
  REBEL_CLIENT_TIMED_OUT("REBEL_CLIENT_TIMED_OUT", "Activation timed out. Please try again."),

  // Email is confirmed - just retry license request
  REBEL_CLIENT_ACTIVATED("REBEL_CLIENT_ACTIVATED", "Email confirmed. You can now activate JRebel."),

  // Device just created and has no state
  REBEL_CLIENT_NEW("REBEL_CLIENT_NEW", ""),

  // Validation email sending failed
  CONFIRMATION_EMAIL_FAILED("CONFIRMATION_EMAIL_FAILED", "Validation email sending failed.", "Contact license server administrator."),

  // Too many devices bound to one License Server user
  REBEL_CLIENTS_LIMIT_EXCEEDED("REBEL_CLIENTS_LIMIT_EXCEEDED", "Device limit exceeded for this License Server user."),;

  /**
   * Wire value sent by the license server. It is looked up by fromCode and need not equal the
   * constant name, so valueOf cannot parse server codes.
   */
  private final String code;
  /**
   * May hold a %s placeholder that callers must fill, and is empty for REBEL_CLIENT_NEW.
   */
  final String message;
  /**
   * Null for every status built with the two-argument constructor.
   */
  final String hint;

  private LicenseStatus(String code, String message) {
    this(code, message, null);
  }

  LicenseStatus(String code, String message, String hint) {
    this.code = code;
    this.message = message;
    this.hint = hint;
  }

  /**
   * Linear, case-sensitive scan. An unknown or null code returns null rather than throwing, so
   * callers must handle null.
   */
  static LicenseStatus fromCode(String code) {
    for (LicenseStatus s : values()) {
      if (s.code.equals(code)) return s;
    }
    return null;
  }

}
