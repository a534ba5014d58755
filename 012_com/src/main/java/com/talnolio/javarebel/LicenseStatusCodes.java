/*
 * Names the status code strings a license server reply can carry, as constants for comparison with
 * received statuses. Each has an entry with the same code in the StatusMessage table of
 * LicenseMessages, except MIGRATE and MISSING_CREDENTIALS. forStatus reports those two with the
 * caller's reason or the generic failure text.
 */
package com.talnolio.javarebel;

public abstract interface LicenseStatusCodes
{
  public static final String SUCCESS = "SUCCESS";
  public static final String MIGRATE = "MIGRATE";
  public static final String SEATS_EXHAUSTED = "SEATS_EXHAUSTED";
  public static final String OFFLINE_LEASES_FORBIDDEN = "OFFLINE_LEASES_FORBIDDEN";
  public static final String SIGNATURE_ERROR = "SIGNATURE_ERROR";
  public static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
  public static final String MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
  public static final String EMAIL_REQUIRED = "EMAIL_REQUIRED";
  public static final String INVALID_SUBNET = "INVALID_SUBNET";
  public static final String OPTIMISTIC_LOCKING_EXCEPTION = "OPTIMISTIC_LOCKING_EXCEPTION";
  public static final String LEASE_EXPIRED = "LEASE_EXPIRED";

  public static final String INVALID_EMAIL = "INVALID_EMAIL";

  public static final String SEAT_RESERVED = "SEAT_RESERVED";

  /**
   * Keep this value in step with the StatusMessage entry, whose constant name drops the A but
   * whose code string keeps it.
   */
  public static final String SEAT_RESERVED_LESS_THAN_A_HOUR_AGO = "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO";
  public static final String SEAT_RESERVED_OFFLINE_LEASE_EXISTS = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";

  /**
   * The matching StatusMessage constant is named REBEL_USER_EMAILS_DONT_MACH, so lookups must go
   * by this code string.
   */
  public static final String EMAILS_DONT_MATCH = "EMAILS_DONT_MATCH";

  public static final String REBEL_USER_BLOCKED = "REBEL_USER_BLOCKED";

  public static final String REBEL_CLIENT_PENDING = "REBEL_CLIENT_PENDING";
  public static final String REBEL_CLIENT_CONFIRMED = "REBEL_CLIENT_CONFIRMED";
  public static final String REBEL_CLIENT_TIMED_OUT = "REBEL_CLIENT_TIMED_OUT";
  public static final String REBEL_CLIENT_ACTIVATED = "REBEL_CLIENT_ACTIVATED";
  public static final String REBEL_CLIENT_NEW = "REBEL_CLIENT_NEW";
  public static final String CONFIRMATION_EMAIL_FAILED = "CONFIRMATION_EMAIL_FAILED";
  public static final String REBEL_CLIENTS_LIMIT_EXCEEDED = "REBEL_CLIENTS_LIMIT_EXCEEDED";
}
