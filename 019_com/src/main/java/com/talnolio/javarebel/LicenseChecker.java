/*
 * Decides whether the product is licensed by asking the configured license servers for a signed
 * token and caching the answer. isLicensed checks at most once per ten seconds, and it only calls
 * refreshLicense once the heartbeat interval since the last successful contact has passed.
 * activate clears the stored token first, and activateForDays asks for a token covering a number
 * of days. Every request goes through sendHeartbeat, which builds the heartbeat URL, sends it over
 * HTTPS checked by LicenseCertificateVerifier, and passes the body to parseResponse, which
 * verifies the signature and turns it into a TokenResult. The static fields lastContactTime,
 * heartbeatIntervalMs and cachedLicensed are state shared by all of these calls.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.JSONValue;
import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LicenseIntegration;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseChecker implements LicensingKeys {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing-LS1");
  private static final LicenseIntegration licenseIntegration =
      InternalFactory.getInstance().getLicenseIntegration();

  /**
   * Status codes carried in TokenResult.status. parseResponse maps "OK", "GRACE" and
   * "NOT_ENOUGH_SEATS" to the first three, signature or format failures to STATUS_CORRUPT, and any
   * other status to -1, which lands in the default branch of the callers' switch statements.
   * sendHeartbeat uses STATUS_UNREACHABLE for transport failures.
   */
  private static final int STATUS_SUCCESS = 1;
  private static final int STATUS_GRACE = 2;
  private static final int STATUS_NO_SEATS = 3;
  private static final int STATUS_CORRUPT = 4;
  private static final int STATUS_UNREACHABLE = 5;

  /**
   * parseResponse treats a tokenValidityPeriod above this as corrupt. DEFAULT_TOKEN_MINUTES is
   * used when no usable period arrives.
   */
  private static final int MAX_TOKEN_MINUTES = 180;
  private static final int DEFAULT_TOKEN_MINUTES = 30;

  /**
   * 30 * 60 = 1800, then * 1000L gives 1,800,000 ms as a long. heartbeatIntervalMs starts here,
   * and parseResponse rewrites it to the token's period or back to this default.
   */
  private static final long HEARTBEAT_INTERVAL_MS = DEFAULT_TOKEN_MINUTES * 60 * 1000L;
  private static long heartbeatIntervalMs = HEARTBEAT_INTERVAL_MS;
  /**
   * Within this window isLicensed returns the cached answer without looking at the heartbeat at
   * all.
   */
  private static final long CHECK_CACHE_MS = 10 * 1000L; // 10 seconds

  /**
   * Starting one default interval in the past makes lastContactTime + heartbeatIntervalMs equal 0,
   * so the first check at any real time contacts a server.
   */
  private static volatile long lastContactTime = -HEARTBEAT_INTERVAL_MS; // force first contact
  /**
   * volatile so that isLicensed, which is not synchronized, sees values written by the
   * synchronized methods.
   */
  private static volatile boolean cachedLicensed = false;
  private static volatile long lastCheckTime = 0L;

  /**
   * Example: a call 5 s after the last check returns cachedLicensed directly. A call 11 s after
   * updates lastCheckTime and refreshes only if more than heartbeatIntervalMs has passed since
   * lastContactTime. Only a success or grace reply advances lastContactTime, so after a failure,
   * or while a stored offline token answers, refreshLicense runs again every ten seconds.
   */
  public static boolean isLicensed() {
    if (lastCheckTime == 0
        || System.currentTimeMillis() - lastCheckTime > CHECK_CACHE_MS) {
      // The timestamp is written before the refresh, so callers arriving while it runs see a
      // recent lastCheckTime and get the previous cached value.
      lastCheckTime = System.currentTimeMillis();

      // Re-contact the server if needed
      if (lastCheckTime > (lastContactTime + heartbeatIntervalMs)) {
        cachedLicensed = refreshLicense();
      }
    }

    return cachedLicensed;
  }

  /**
   * A valid stored offline token returns true with no network call. Otherwise servers are tried in
   * list order: success or grace records the contact time and returns true, and no-seats or an
   * unrecognised status stops at once with false. Corrupt or unreachable moves on to the next
   * server. If every server falls through, or none is configured, the reloading-disabled warning
   * is shown and false is returned.
   */
  private static synchronized boolean contactServers(boolean online) {
    if (OfflineToken.hasValidStoredToken()) {
      return true;
    }

    for (LicenseServer server : AgentConfiguration.servers) {
      LOG.infoEcho("Contacting license server " + server.host + ":" + server.port + ".");

      TokenResult result;
      // online=true sends goOnline; false sends neither goOnline nor goOffline.
      if (online) {
        result = requestToken(server);
      } else {
        result = requestOfflineToken(server);
      }
      switch (result.status) {
        case STATUS_SUCCESS:
          lastContactTime = System.currentTimeMillis();
          // Message example: validHours 2 and validMinutes 15 give "valid for 2 hours and 15
          // minutes". Hours 0 and minutes 45 give "valid for 45 minutes". Minutes 0 give "valid
          // for 2 hours".
          if (result.persistent) {
            String hours = result.validHours + " hours";
            String minutesText = "";
            if (result.validMinutes > 0) {
              if (result.validHours <= 0) {
                hours = "";
                minutesText = result.validMinutes + " minutes";
              } else {
                minutesText = " and " + result.validMinutes + " minutes";
              }
            }
            LOG.infoEcho("Successfully acquired off-line license token (valid for " + hours + minutesText + ")");
          } else {
            LOG.infoEcho("Successfully acquired license token (valid for " + result.validMinutes + " minutes)");
          }
          return true;
        case STATUS_GRACE:
          lastContactTime = System.currentTimeMillis();
          LicenseWarnings.warnGraceSeatsEcho();
          return true;
        case STATUS_NO_SEATS:
          LicenseWarnings.warnNoSeats(true);
          return false;
        case STATUS_CORRUPT:
          LicenseWarnings.warnCorruptResponse(true);
          // break leaves only the switch, so the loop continues with the next server.
          break;
        case STATUS_UNREACHABLE:
          LicenseWarnings.warnUnreachableEcho(server.host, server.port);
          break;
        default:
          LicenseWarnings.warnUnknownFailure(true);
          return false;
      }
    }

    LicenseWarnings.warnReloadDisabledEcho();
    return false;
  }

  /**
   * Used by isLicensed for the periodic check; the request carries neither goOnline nor goOffline.
   */
  private static synchronized boolean refreshLicense() {
    return contactServers(false);
  }

  /**
   * Clears the stored token before contactServers, whose first step is to look for a valid stored
   * token, then requests with goOnline.
   */
  public static synchronized boolean activate(boolean offline) {
    LicenseStore.clearToken();
    return contactServers(true);
  }

  /**
   * Asks each server in turn for a goOffline token covering the given days; offline chooses echoed
   * rather than log-only messages. It returns true only for a persistent successful token. A
   * short-lived success or a grace reply marks the agent licensed but returns false. No-seats and
   * unrecognised statuses stop with false, and corrupt or unreachable replies move on to the next
   * server.
   */
  public static synchronized boolean activateForDays(Integer days, boolean offline) {
    for (LicenseServer server : AgentConfiguration.servers) {
      if (offline) {
        LOG.infoEcho("Contacting license server " + server.host + ":" + server.port + ".");
      } else {
        LOG.info("Contacting license server " + server.host + ":" + server.port + ".");
      }

      TokenResult result = requestDaysToken(server, days);
      switch (result.status) {
        case STATUS_SUCCESS:
          lastContactTime = System.currentTimeMillis();
          if (result.persistent) {
            String hours = result.validHours + " hours";
            String minutesText = "";
            if (result.validMinutes > 0) {
              if (result.validHours <= 0) {
                hours = "";
                minutesText = result.validMinutes + " minutes";
              } else {
                minutesText = " and " + result.validMinutes + " minutes";
              }
            }
            if (offline) {
              LOG.infoEcho("Successfully acquired off-line license token (valid for " + hours + minutesText + ")");
            } else {
              LOG.info("Successfully acquired off-line license token (valid for " + hours + minutesText + ")");
            }

            // cachedLicensed is set without touching lastCheckTime, so isLicensed can report true
            // before its next refresh.
            if (!cachedLicensed) {
              cachedLicensed = true;
            }
            return true;
          } else {
            if (offline) {
              LicenseWarnings.warnShortTokenEcho(result.validMinutes);
            } else {
              LicenseWarnings.warnShortToken(result.validMinutes);
            }
          }

          // A non-persistent success still counts as licensed, but returns false because no
          // off-line token was obtained.
          if (!cachedLicensed) {
            cachedLicensed = true;
          }
          return false;

        case STATUS_GRACE:
          lastContactTime = System.currentTimeMillis();
          LicenseWarnings.warnGraceSeats(offline);

          if (!cachedLicensed) {
            cachedLicensed = true;
          }
          return false;

        case STATUS_NO_SEATS:
          LicenseWarnings.warnNoSeats(offline);
          return false;

        case STATUS_CORRUPT:
          LicenseWarnings.warnCorruptResponse(offline);
          break;

        case STATUS_UNREACHABLE:
          LicenseWarnings.warnUnreachable(offline, server.host, server.port);
          break;

        default:
          LicenseWarnings.warnUnknownFailure(offline);
          return false;
      }

    }
    return false;
  }

  /**
   * The three wrappers differ only in flags: requestToken sends goOnline, requestOfflineToken
   * sends neither, and requestDaysToken sends goOffline plus days.
   */
  private static TokenResult requestToken(LicenseServer server) {
    return sendHeartbeat(server, true, false, null);
  }

  private static TokenResult requestOfflineToken(LicenseServer server) {
    return sendHeartbeat(server, false, false, null);
  }

  private static TokenResult requestDaysToken(LicenseServer server, Integer days) {
    return sendHeartbeat(server, false, true, days);
  }

  /**
   * Builds the request to /headless/heartbeat carrying the user name, the distribution name (as
   * "ip"), a hash of user.home, redeploy statistics, the version, the server's uid and a
   * timestamp. A reply other than 200, an IOException (including one from parseResponse) or a
   * GeneralSecurityException becomes STATUS_UNREACHABLE; a 200 body goes to parseResponse.
   */
  private static synchronized TokenResult sendHeartbeat(LicenseServer server, boolean online,
                                                        boolean offlineWithDays, Integer days) {
    long start = System.currentTimeMillis();
    HeartbeatRequest url = new HeartbeatRequest("https://" + server.host + ":" + server.port + "/headless/heartbeat");
    if (offlineWithDays) {
      url.addParameter("goOffline", "true");
    }
    if (online) {
      url.addParameter("goOnline", "true");
    }
    String rebelUser = RebelSettings.getUserName();
    if (rebelUser != null) {
      url.addParameter("rebelUser", rebelUser);
    }
    if (days != null) {
      url.addParameter("days", days.toString());
    }
    url.addParameter("ip", RebelSettings.getDistributionName());
    // parseResponse puts this same hash into the data it verifies, so the signature is tied to
    // this user's home directory.
    String kk = HashUtils.hash(System.getProperty("user.home", "user.home not found"));
    url.addParameter("kkHash", kk);

    url.addParameter("firstRedeploy", Long.toString(licenseIntegration.getFirstSavedRedeploy()));
    url.addParameter("redeployCount", Long.toString(licenseIntegration.getTotalRedeployCount()));
    url.addParameter("avgRedeployTime", Integer.toString(licenseIntegration.turnaroundTime()));
    // The long count is narrowed to int before formatting.
    url.addParameter("heartbeatRedeployCount", Integer.toString(
        (int) licenseIntegration.getRedeployCountThisHeartbeatInterval()));

    url.addParameter("rebelVersion", RebelSettings.getSpecificationVersion());
    url.addParameter("uid", server.uid);
    url.addParameter("timestamp", String.valueOf(System.currentTimeMillis()));

    try {
      LOG.info("Request that we're sending: {}", url.getUrl().toExternalForm());

      HttpClient client = HttpClient.create(RebelSettings.isNativeProxyEnabled() ? "native" : "basic");
      // The server certificate must be signed by the license key. Redirects are not followed, so a
      // 3xx reply fails the 200 check and counts as unreachable.
      client.getSettings().setCertificateVerifier(new LicenseCertificateVerifier());
      client.getSettings().setFollowRedirects(false);

      HttpResponse2 resp = client.execute(url);

      if (resp.status != 200) {
        LOG.warn("HTTP GET failed with: " + resp.status);
        return TokenResult.ofStatus(STATUS_UNREACHABLE, false);
      } else {
        return parseResponse(kk, resp.body);
      }
    } catch (IOException e) {
      LOG.error(e);
      return TokenResult.ofStatus(STATUS_UNREACHABLE, false);
    } catch (GeneralSecurityException e) {
      LOG.error(e);
      return TokenResult.ofStatus(STATUS_UNREACHABLE, false);

    } finally {
      // Runs on every path, so error cases also log their round-trip time.
      LOG.info("licserver roundtrip took " + (System.currentTimeMillis() - start) + "ms");
    }
  }

  /**
   * Decodes the fields with ByteArrayCodec and rebuilds the plaintext the server signed.
   * LicenseVerifier.verifyWithPrimaryKey must accept it before anything else happens. Only after
   * that are fallback tokens stored, the configuration cache cleared and the heartbeat interval
   * updated.
   */
  private static TokenResult parseResponse(String kk, String body) throws IOException {
    JSONObject json = (JSONObject) JSONValue.parse(body);

    String status = new String(ByteArrayCodec.decode(json.get("status").toString()));
    Object $validityPeriod = json.get("tokenValidityPeriod");
    String validityPeriod = $validityPeriod == null ? null : new String(ByteArrayCodec.decode($validityPeriod.toString()));
    // The key's presence alone makes the reply persistent, whatever its value.
    boolean persistent = json.get("persistent") != null;
    // For short-lived replies these defaults only feed the hours and minutes that ofShortLived
    // discards.
    long validFrom = Long.MAX_VALUE;
    long validUntil = 0;
    if (persistent) {
      try {
        validFrom = Long.parseLong(new String(ByteArrayCodec.decode(json.get("validFrom").toString())));
        validUntil = Long.parseLong(new String(ByteArrayCodec.decode(json.get("validUntil").toString())));
      } catch (Exception e) {
        return TokenResult.ofStatus(STATUS_CORRUPT, persistent);
      }
    }
    byte[] signature = ByteArrayCodec.decode(json.get("signature").toString());
    byte[] bytes = null;
    Object $fallbacks = json.get("fallbacks");
    if ($fallbacks != null) {
      bytes = ByteArrayCodec.decode($fallbacks.toString());
    }

    // Example: a short-lived OK reply with period 30 gives "<dist>;<user>;<kk>;OK;30;". A
    // persistent reply drops the distribution name and ends with "persistent;<from>;<until>;", the
    // same layout OfflineToken.parseExpiry rebuilds.
    String data = (persistent ? "" : (RebelSettings.getDistributionName() + ";")) +
        RebelSettings.getUserName() + ";" + kk + ";" + status + ";" +
        (validityPeriod != null ?
            (validityPeriod + ";") :
            "") +
        (persistent ?
            ("persistent;" + validFrom + ";" + validUntil + ";") :
            "");
    LOG.info("Reconstructed plaintext data (going to verify signature): {}", data);

    if (!LicenseVerifier.verifyWithPrimaryKey(data, signature)) {
      LOG.error("Signature verification failed!");
      return TokenResult.ofStatus(STATUS_CORRUPT, persistent);
    }

    // bytes is null when the reply has no fallbacks field.
    FallbackTokens.store(bytes);

    AgentConfiguration.clearCache();
    int tokenMinutes = -1;
    // Only OK and GRACE touch the stored token, the heartbeat interval and writeHeartbeat; other
    // statuses skip straight to the mapping below.
    if (status.equals("OK") || status.equals("GRACE")) {
      boolean intervalChanged = false;
      if (persistent) {
        // For a persistent token the whole body is verified again by OfflineToken and stored; if
        // it is rejected, the reply is reported as corrupt.
        if (!OfflineToken.saveIfValid(body)) {
          return TokenResult.ofStatus(STATUS_CORRUPT, persistent);
        }
      } else {
        if (validityPeriod != null) {
          try {
            // Example: "45" sets heartbeatIntervalMs to 2,700,000 ms and tokenMinutes to 45. "200"
            // exceeds 180 and is corrupt. "0" or a negative value leaves intervalChanged false, so
            // the default applies. At most 180 * 60 * 1000 = 10,800,000, which fits in int.
            tokenMinutes = Integer.parseInt(validityPeriod);

            if (tokenMinutes > MAX_TOKEN_MINUTES) {
              return TokenResult.ofStatus(STATUS_CORRUPT, persistent);
            }

            if (tokenMinutes > 0) {
              heartbeatIntervalMs = tokenMinutes * 60 * 1000;
              intervalChanged = true;
            }
          } catch (NumberFormatException e) {
            return TokenResult.ofStatus(STATUS_CORRUPT, persistent);
          }
        }
      }

      // Persistent tokens, an absent period and a non-positive period all reset the interval to 30
      // minutes and report 30 minutes.
      if (!intervalChanged) {
        heartbeatIntervalMs = HEARTBEAT_INTERVAL_MS;
        tokenMinutes = DEFAULT_TOKEN_MINUTES;
      }

      licenseIntegration.writeHeartbeat();
    }

    if (status.equals("OK")) {
      // Example: a span of 9,000,000 ms gives 2 hours and 1,800,000 ms left over, which is 30
      // minutes. Hours are capped at 360, the same limit as OfflineToken.MAX_VALID_HOURS.
      int hours = Math.min(360, (int) ((validUntil - validFrom) / (3600 * 1000)));
      int minutes = (int) (((validUntil - validFrom) % (3600 * 1000)) / (60 * 1000));

      return persistent
          ? TokenResult.ofPersistent(STATUS_SUCCESS, hours, minutes)
          : TokenResult.ofShortLived(STATUS_SUCCESS, tokenMinutes);
    } else if (status.equals("GRACE")) {
      int hours = Math.min(360, (int) ((validUntil - validFrom) / (3600 * 1000)));
      int minutes = (int) (((validUntil - validFrom) % (3600 * 1000)) / (60 * 1000));

      return persistent
          ? TokenResult.ofPersistent(STATUS_GRACE, hours, minutes)
          : TokenResult.ofShortLived(STATUS_GRACE, tokenMinutes);
    } else if (status.equals("NOT_ENOUGH_SEATS")) {
      return TokenResult.ofStatus(STATUS_NO_SEATS, persistent);
    } else {
      // -1 reaches the default branch in the callers, which warns of an unknown failure and stops
      // with false.
      return TokenResult.ofStatus(-1, persistent);
    }
  }
}
