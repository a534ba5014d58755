package com.talnolio.javarebel;

/**
 * License status codes.
 */
public interface LicenseStatusCodes {

  /**
   * Successful license leasing.
   */
  String success = "SUCCESS";

  /**
   * Seats are exhausted on the server.
   */
  String seatsExhausted = "SEATS_EXHAUSTED";

  /**
   * Offline leases are not permitted.
   */
  String offlineLeasesForbidden = "OFFLINE_LEASES_FORBIDDEN";

  /**
   * Invalid signature.
   */
  String signatureError = "SIGNATURE_ERROR";

  /**
   * User-entered credentials were found to be invalid.
   */
  String invalidCredentials = "INVALID_CREDENTIALS";

  /**
   * Credentials are missing.
   */
  String missingCredentials = "MISSING_CREDENTIALS";

  /**
   * Email entry is required to proceed.
   */
  String emailRequired = "EMAIL_REQUIRED";

  /**
   * User-provided email was deemed invalid.
   */
  String invalidEmail = "INVALID_EMAIL";

  /**
   * Access from the client's subnet is not permitted.
   */
  String invalidSubnet = "INVALID_SUBNET";

  /**
   * Temporary server failure caused by optimistic locking.
   */
  String optimisticLockingException = "OPTIMISTIC_LOCKING_EXCEPTION";

  /**
   * Response indicating a lease has expired.
   */
  String leaseExpired = "LEASE_EXPIRED";

  /**
   * The seat is reserved by another device.
   */
  String seatReserved = "SEAT_RESERVED";

  /**
   * Similar to seatReserved. The previous activation occurred less than an hour ago.
   */
  String seatReservedLessThanAHourAgo = "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO";

  /**
   * The seat cannot be acquired because an offline seat is active on another device.
   */
  String seatReservedOfflineLeaseExists = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";

  /**
   * The emails do not match.
   */
  String emailsDontMatch = "EMAILS_DONT_MATCH";

  /**
   * The user is blocked.
   */
  String rebelUserBlocked = "REBEL_USER_BLOCKED";

  /**
   * Rebel client email registration is pending confirmation.
   */
  String rebelClientPending = "REBEL_CLIENT_PENDING";

  /**
   * Rebel client email registration is confirmed.
   */
  String rebelClientConfirmed = "REBEL_CLIENT_CONFIRMED";

  /**
   * The activation timed out.
   */
  String rebelClientTimedOut = "REBEL_CLIENT_TIMED_OUT";

  /**
   * Email confirmed, registration activated.
   */
  String rebelClientActivated = "REBEL_CLIENT_ACTIVATED";

  /**
   * New rebel client.
   */
  String rebelClientNew = "REBEL_CLIENT_NEW";

  /**
   * Sending the confirmation email failed.
   */
  String confirmationEmailFailed = "CONFIRMATION_EMAIL_FAILED";

  /**
   * The device limit for the user has been exceeded.
   */
  String rebelClientsLimitExceeded = "REBEL_CLIENTS_LIMIT_EXCEEDED";
}
