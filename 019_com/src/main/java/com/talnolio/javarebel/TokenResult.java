/*
 * Outcome of one license-server request, read by LicenseChecker: a status code plus the minutes of
 * a short-lived token, or the hours and minutes of a persistent one. Fields that carry no value
 * for a given result are -1.
 */
package com.talnolio.javarebel;

public class TokenResult {
  final int status;
  final int validMinutes;
  final boolean persistent;
  final int validHours;

  public TokenResult(int status, int validMinutes, boolean persistent, int validHours) {
    this.status = status;
    this.validMinutes = validMinutes;
    this.persistent = persistent;
    this.validHours = validHours;
  }

  static TokenResult ofPersistent(int status, int hours, int minutes) {
    return new TokenResult(status, minutes, true, hours);
  }

  /**
   * Used for failures and for statuses other than success or grace, so both durations are -1.
   */
  static TokenResult ofStatus(int status, boolean persistent) {
    return new TokenResult(status, -1, persistent, -1);
  }

  static TokenResult ofShortLived(int status, int validInterval) {
    return new TokenResult(status, validInterval, false, -1);
  }

  @Override
  public String toString() {
    return "TokenResult[status=" + this.status + "; validMinutes=" + this.validMinutes + "; persistent=" + this.persistent + "; validHours=" + this.validHours + "]";
  }
}
