/*
 * Holds license status codes as plain string constants. LicensingMessages.StatusMessage repeats
 * the same code strings and matches them by exact, case-sensitive equality, so changing a value
 * here without changing its counterpart there sends that code to the generic fallback message.
 * MIGRATE has no entry there and always resolves to the caller's information text or the fallback.
 */
package com.talnolio.javarebel;

public interface LicenseStatusCode {
    String SUCCESS = "SUCCESS";
    String MIGRATE = "MIGRATE";
    String SEATS_EXHAUSTED = "SEATS_EXHAUSTED";
    String OFFLINE_LEASES_FORBIDDEN = "OFFLINE_LEASES_FORBIDDEN";
    String SIGNATURE_ERROR = "SIGNATURE_ERROR";
    String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    String MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
    String EMAIL_REQUIRED = "EMAIL_REQUIRED";
    String INVALID_SUBNET = "INVALID_SUBNET";
    String OPTIMISTIC_LOCKING_EXCEPTION = "OPTIMISTIC_LOCKING_EXCEPTION";
    String LEASE_EXPIRED = "LEASE_EXPIRED";
    String INVALID_EMAIL = "INVALID_EMAIL";
    
    /**
     * Codes for seat reservation and per-device activation; each one has a message entry in
     * LicensingMessages.
     */
    String SEAT_RESERVED = "SEAT_RESERVED";
    String SEAT_RESERVED_LESS_THAN_A_HOUR_AGO = "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO";
    String SEAT_RESERVED_OFFLINE_LEASE_EXISTS = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";
    String EMAILS_DONT_MATCH = "EMAILS_DONT_MATCH";
    String REBEL_USER_BLOCKED = "REBEL_USER_BLOCKED";
    String REBEL_CLIENT_PENDING = "REBEL_CLIENT_PENDING";
    String REBEL_CLIENT_CONFIRMED = "REBEL_CLIENT_CONFIRMED";
    String REBEL_CLIENT_TIMED_OUT = "REBEL_CLIENT_TIMED_OUT";
    String REBEL_CLIENT_ACTIVATED = "REBEL_CLIENT_ACTIVATED";
    String REBEL_CLIENT_NEW = "REBEL_CLIENT_NEW";
    String CONFIRMATION_EMAIL_FAILED = "CONFIRMATION_EMAIL_FAILED";
    String REBEL_CLIENTS_LIMIT_EXCEEDED = "REBEL_CLIENTS_LIMIT_EXCEEDED";
}
