/*
 * Formats licensing problems as warnings framed by a banner line. Each problem has a Log variant
 * that uses LOG.warn and an Echo variant that uses LOG.warnEcho, and the longer Echo variants also
 * surround the banner with blank lines. Five problems have a dispatcher whose boolean offline
 * picks Echo when true and Log when false. LicenseChecker.contactServers passes true or calls Echo
 * variants directly, while activateForDays passes its own offline flag.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseWarnings {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing-LS1");
  private static final String WARNING_BANNER = "WARNING! WARNING! WARNING! WARNING! WARNING!";

  /**
   * Grace seats mean licensing still succeeds; the Echo text adds advice to buy more licenses,
   * which the Log text omits.
   */
  protected static void warnGraceSeats(boolean offline) {
    if (offline) {
      warnGraceSeatsEcho();
    } else {
      warnGraceSeatsLog();
    }
  }

  protected static void warnGraceSeatsLog() {
    LOG.warn(WARNING_BANNER);
    LOG.warn("All available seats have been taken, currently using grace seats");
    LOG.warn(WARNING_BANNER);
  }

  protected static void warnGraceSeatsEcho() {
    LOG.warnEcho("");
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("All available seats have been taken, currently using grace seats");
    LOG.warnEcho("JRebel will continue to work, but to avoid usage interruption, please acquire more JRebel licenses");
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("");
  }

  /**
   * Both branches call warnNoSeatsEcho, so this message, which also says reloading is disabled, is
   * echoed whatever offline is.
   */
  protected static void warnNoSeats(boolean offline) {
    if (offline) {
      warnNoSeatsEcho();
    } else {
      warnNoSeatsEcho();
    }
  }

  protected static void warnNoSeatsLog() {
    LOG.warn(WARNING_BANNER);
    LOG.warn("All available seats are taken.");
    LOG.warn("Please contact your system administrator to acquire more licenses");
    LOG.warn(WARNING_BANNER);
  }

  protected static void warnNoSeatsEcho() {
    LOG.warnEcho("");
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("All available seats are taken. Reloading disabled!");
    LOG.warnEcho("Please contact your system administrator to acquire more licenses");
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("");
  }

  /**
   * Shown when the reply's signature, dates or validity period fail the checks in
   * LicenseChecker.parseResponse or OfflineToken.
   */
  protected static void warnCorruptResponse(boolean offline) {
    if (offline) {
      warnCorruptEcho();
    } else {
      warnCorruptLog();
    }
  }

  protected static void warnCorruptLog() {
    LOG.warn(WARNING_BANNER);
    LOG.warn("Received corrupted response from license server.");
    LOG.warn(WARNING_BANNER);
  }

  protected static void warnCorruptEcho() {
    LOG.warnEcho("");
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("Received corrupted response from license server.");
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("");
  }

  /**
   * host and port are shown as an https address for the user to test, the same scheme and port
   * that sendHeartbeat uses.
   */
  protected static void warnUnreachable(boolean offline, String host, int port) {
    if (offline) {
      warnUnreachableEcho(host, port);
    } else {
      warnUnreachableLog(host, port);
    }
  }

  protected static void warnUnreachableLog(String host, int port) {
    LOG.warn(WARNING_BANNER);
    LOG.warn("Cannot establish connection to the license server!");
    LOG.warn("Please make sure you can connect to " + "https://" + host + ":" + port);
    LOG.warn(WARNING_BANNER);
  }

  protected static void warnUnreachableEcho(String host, int port) {
    LOG.warnEcho("");
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("Cannot establish connection to the license server!");
    LOG.warnEcho("Please make sure you can connect to " + "https://" + host + ":" + port);
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("");
  }

  /**
   * Shown for -1 or any other status code the callers' switch statements do not list.
   */
  protected static void warnUnknownFailure(boolean offline) {
    if (offline) {
      warnUnknownEcho();
    } else {
      warnUnknownLog();
    }
  }

  protected static void warnUnknownEcho() {
    LOG.warnEcho("");
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("Cannot acquire license for an unknown reason");
    LOG.warnEcho("Please contact your system administrator");
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("");
  }

  protected static void warnUnknownLog() {
    LOG.warn(WARNING_BANNER);
    LOG.warn("Cannot acquire license for an unknown reason");
    LOG.warn("Please contact your system administrator");
    LOG.warn(WARNING_BANNER);
  }

  /**
   * Used by activateForDays when the server answered with a short-lived token instead of the
   * off-line token requested; validMinutes is that token's period.
   */
  protected static void warnShortToken(int validMinutes) {
    LOG.warn(WARNING_BANNER);
    LOG.warn("Could not acquire off-line license token. License server sent "
        + "a short-lived token (valid for " + validMinutes + " minutes)");
    LOG.warn(WARNING_BANNER);
  }

  /**
   * Unlike the other Echo variants, this one adds no blank lines around the banner.
   */
  protected static void warnShortTokenEcho(int validMinutes) {
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("Could not acquire off-line license token. License server sent "
        + "a short-lived token (valid for " + validMinutes + " minutes)");
    LOG.warnEcho(WARNING_BANNER);
  }

  /**
   * Echoed by contactServers after every configured server returned corrupt or unreachable, or
   * when no servers are configured.
   */
  protected static void warnReloadDisabledEcho() {
    LOG.warnEcho(WARNING_BANNER);
    LOG.warnEcho("Reloading disabled!");
    LOG.warnEcho(WARNING_BANNER);
  }


}
