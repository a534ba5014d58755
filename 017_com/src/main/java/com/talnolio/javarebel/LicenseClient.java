/*
 * Decides whether the product is licensed by sending heartbeat requests over HTTPS to the license
 * servers in RebelSessions.licenseHistory and checking a signature on each reply. isLicensed
 * caches the answer in shared volatile statics and reaches the servers only when the heartbeat
 * interval has run out. contactServers and acquireOfflineToken go through the servers in list
 * order and stop at the first decisive status. sendHeartbeat builds the request and
 * parseHeartbeatResponse maps the reply to a numeric status: 1 OK, 2 GRACE, 3 NOT_ENOUGH_SEATS, 4
 * bad or unsigned reply, 5 transport failure, -1 anything else. Both parsing paths may also change
 * heartbeatInterval.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.JSONValue;
import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LicenseIntegration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseClient
{
  private static final Logger log = LoggerFactory.getLogger("Licensing-LS1");
  private static final LicenseIntegration licenseIntegration = InternalFactory.getInstance().getLicenseIntegration();

  /**
   * Milliseconds between server contacts, 30 minutes by default; parseHeartbeatResponse replaces
   * it with the server's token period.
   */
  private static long heartbeatInterval = 1800000L;
  /**
   * Starting at minus one interval makes lastHeartbeat + heartbeatInterval equal 0, so the first
   * check always reaches the servers.
   */
  private static volatile long lastHeartbeat = -1800000L;
  private static volatile boolean licensed = false;
  private static volatile long lastCheck = 0L;

  public static boolean isLicensed()
  {
    // Limits work to at most once per 10 seconds; between checks the cached licensed flag is
    // returned unchanged.
    if ((lastCheck == 0L) || 
      (System.currentTimeMillis() - lastCheck > 10000L)) {
      lastCheck = System.currentTimeMillis();

      // Example: with a 30 minute interval and a heartbeat at time T, no server is contacted until
      // a check after T + 1,800,000 ms.
      if (lastCheck > lastHeartbeat + heartbeatInterval) {
        licensed = checkLicenseOnline();
      }
    }

    return licensed;
  }

  private static synchronized boolean contactServers(boolean goOnline)
  {
    // A stored offline token that is still valid skips the network completely.
    if (LicenseTokenChecker.isStoredLicenseValid()) {
      return true;
    }

    for (LicenseServerConfig server : (List<LicenseServerConfig>) RebelSessions.licenseHistory)
    {
      log.infoEcho("Contacting license server " + server.host + ":" + server.port + ".");

      // Statuses 1 and 2 end the loop as licensed, and 3 or an unknown status ends it as
      // unlicensed. Statuses 4 and 5 only warn and move on to the next server.
      TokenResult res = goOnline ? sendOnlineHeartbeat(server) : sendOfflineHeartbeat(server);
      switch (res.status) {
      case 1:
        lastHeartbeat = System.currentTimeMillis();
        String hoursPart;
        String minutesPart;
        // Example: 2 hours and 15 minutes gives "2 hours and 15 minutes", 0 hours and 45 minutes
        // gives "45 minutes", and 2 hours with 0 minutes gives "2 hours".
        if (res.persistent) {
          hoursPart = res.validHours + " hours";
          minutesPart = "";
          if (res.validMinutes > 0) {
            if (res.validHours > 0)
              minutesPart = " and " + res.validMinutes + " minutes";
            else {
              minutesPart = res.validMinutes + " minutes";
              hoursPart = "";
            }
          }
          log.infoEcho("Successfully acquired off-line license token (valid for " + hoursPart + minutesPart + ")");
        } else {
          log.infoEcho("Successfully acquired license token (valid for " + res.validMinutes + " minutes)");
        }
        return true;
      case 2:
        lastHeartbeat = System.currentTimeMillis();
        LicenseWarnings.echoSeatsTaken();
        return true;
      case 3:
        LicenseWarnings.warnReloadDisabled(true);
        return false;
      case 4:
        LicenseWarnings.warnCorruptedResponse(true);
        break;
      case 5:
        LicenseWarnings.echoConnectionFailure(server.host, server.port);
        break;
      default:
        LicenseWarnings.warnLicenseUnknownFailure(true);
        return false;
      }
    }

    // Reached only when every server gave status 4 or 5, or the list is empty.
    LicenseWarnings.echoReloadDisabled();

    return false;
  }

  private static synchronized boolean checkLicenseOnline()
  {
    // Sends a heartbeat without the goOnline flag; this is the path that isLicensed uses.
    return contactServers(false);
  }

  public static synchronized boolean refreshLicense(boolean goOnline)
  {
    // Clears the saved license key first, then always sends the heartbeat with goOnline set,
    // whatever the argument says.
    LicensePreferences.clearLicenseKey();

    return contactServers(true);
  }

  /**
   * Asks the servers for a persistent token valid for the given days. It returns true only when a
   * persistent token arrives, but an OK or GRACE reply also sets the licensed flag. The echo flag
   * picks console echo or plain log output.
   */
  public static synchronized boolean acquireOfflineToken(Integer days, boolean echo)
  {
    for (LicenseServerConfig server : (List<LicenseServerConfig>) RebelSessions.licenseHistory)
    {
      if (echo)
        log.infoEcho("Contacting license server " + server.host + ":" + server.port + ".");
      else {
        log.info("Contacting license server " + server.host + ":" + server.port + ".");
      }
      TokenResult res = sendOfflineTokenHeartbeat(server, days);
      switch (res.status) {
      case 1:
        lastHeartbeat = System.currentTimeMillis();
        String hoursPart;
        String minutesPart;
        if (res.persistent)
        {
          hoursPart = res.validHours + " hours";
          minutesPart = "";
          if (res.validMinutes > 0) {
            if (res.validHours > 0)
              minutesPart = " and " + res.validMinutes + " minutes";
            else
            {
              minutesPart = res.validMinutes + " minutes";
              hoursPart = "";
            }
          }
          if (echo)
            log.infoEcho("Successfully acquired off-line license token (valid for " + hoursPart + minutesPart + ")");
          else {
            log.info("Successfully acquired off-line license token (valid for " + hoursPart + minutesPart + ")");
          }
          if (!licensed) {
            licensed = true;
          }
          return true;
        }
        // The server answered OK without a persistent token, so only a short-lived token was
        // granted; this counts as licensed but reports false to the caller.
        if (echo)
          LicenseWarnings.echoShortLivedToken(res.validMinutes);
        else {
          LicenseWarnings.logShortLivedToken(res.validMinutes);
        }
        if (!licensed) {
          licensed = true;
        }
        return false;
      case 2:
        lastHeartbeat = System.currentTimeMillis();
        LicenseWarnings.warnSeatsTaken(echo);
        if (!licensed) {
          licensed = true;
        }
        return false;
      case 3:
        LicenseWarnings.warnReloadDisabled(echo);
        return false;
      case 4:
        LicenseWarnings.warnCorruptedResponse(echo);
        break;
      case 5:
        LicenseWarnings.warnConnectionFailure(echo, server.host, server.port);
        break;
      default:
        LicenseWarnings.warnLicenseUnknownFailure(echo);
        return false;
      }
    }
    return false;
  }

  private static TokenResult sendOnlineHeartbeat(LicenseServerConfig s)
  {
    return sendHeartbeat(s, true, false, null);
  }

  private static TokenResult sendOfflineHeartbeat(LicenseServerConfig s) {
    return sendHeartbeat(s, false, false, null);
  }

  private static TokenResult sendOfflineTokenHeartbeat(LicenseServerConfig s, Integer days)
  {
    return sendHeartbeat(s, false, true, days);
  }

  private static synchronized TokenResult sendHeartbeat(LicenseServerConfig s, boolean goOnline, boolean getToken, Integer days)
  {
    long start = System.currentTimeMillis();

    // Each call to contactServers or acquireOfflineToken reaches this method once per server it
    // tries.
    HttpRequest2 p = new HttpRequest2("https://" + s.host + ":" + s.port + "/headless/heartbeat");
    if (getToken)
      p.addParam("goOffline", "true");
    if (goOnline)
      p.addParam("goOnline", "true");
    String user = ErrorPolicy.getRebelUser();
    if (user != null)
      p.addParam("rebelUser", user);
    if (days != null) {
      p.addParam("days", days.toString());
    }
    p.addParam("ip", ErrorPolicy.getRebelVersion());
    // The hash of the home directory path is sent here and also goes into the signed text that
    // parseHeartbeatResponse rebuilds, so both must use this same value.
    String kkValue = System.getProperty("user.home", "user.home not found");
    String kkHash = HashUtil.hashString(kkValue);
    p.addParam("kkHash", kkHash);

    p.addParam("firstRedeploy", Long.toString(licenseIntegration.getFirstSavedRedeploy()));
    p.addParam("redeployCount", Long.toString(licenseIntegration.getTotalRedeployCount()));
    p.addParam("avgRedeployTime", Integer.toString(licenseIntegration.turnaroundTime()));
    p.addParam("heartbeatRedeployCount", Integer.toString((int)licenseIntegration.getRedeployCountThisHeartbeatInterval()));
    p.addParam("rebelVersion", ErrorPolicy.getSpecificationVersion());
    p.addParam("uid", s.uid);
    p.addParam("timestamp", String.valueOf(System.currentTimeMillis()));
    try
    {
      log.info("Request that we're sending: {}", p.buildUrl().toExternalForm());

      // Certificate checking is strict here, and a failed handshake surfaces as an exception that
      // becomes status 5.
      ProxyTransport transport = ProxyTransport.forStrategy(ErrorPolicy.isNativeProxy() ? "native" : "basic");
      transport.getTransport().setVerifier(new CertificateLicenseVerifier());
      transport.getTransport().setLenient(false);
      HttpResponse response = transport.sendGet(p);

      // Any non-200 reply, I/O error or security error becomes status 5, so the calling loop tries
      // the next server.
      if (response.code != 200) {
        log.warn("HTTP GET failed with: " + response.code);
        return TokenResult.ofStatus(5, false);
      }

      return parseHeartbeatResponse(kkHash, response.body);
    } catch (IOException e) {
      log.error(e); return TokenResult.ofStatus(5, false);
    }
    catch (GeneralSecurityException e) {
      log.error(e); return TokenResult.ofStatus(5, false);
    }
    finally {
      log.info("licserver roundtrip took " + (System.currentTimeMillis() - start) + "ms");
    }
  }

  private static TokenResult parseHeartbeatResponse(String kkHash, String respText) throws IOException
  {
    // String values are run through JsonByteArrays.stringToBytes before use, and the signature is
    // checked against those decoded forms.
    JSONObject response = (JSONObject)JSONValue.parse(respText);

    String status = new String(JsonByteArrays.stringToBytes(response.get("status").toString()));
    Object tpObj = response.get("tokenValidityPeriod");
    String tp = tpObj == null ? null : new String(JsonByteArrays.stringToBytes(tpObj.toString()));

    // A reply counts as persistent whenever the key is present, whatever its value.
    boolean persistent = response.get("persistent") != null;
    // These defaults stay in place for non-persistent replies; the hours worked out from them
    // below are then not used, because ofMinutes is returned.
    long from = 9223372036854775807L;
    long to = 0L;
    if (persistent) {
      try {
        from = Long.parseLong(new String(JsonByteArrays.stringToBytes(response.get("validFrom").toString())));
        to = Long.parseLong(new String(JsonByteArrays.stringToBytes(response.get("validUntil").toString())));
      }
      catch (Exception e) {
        return TokenResult.ofStatus(4, persistent);
      }

    }

    byte[] signature = JsonByteArrays.stringToBytes(response.get("signature").toString());

    byte[] fallbackLicensesBytes = null;
    Object fallbackLicensesObj = response.get("fallbacks");
    if (fallbackLicensesObj != null) {
      fallbackLicensesBytes = JsonByteArrays.stringToBytes(fallbackLicensesObj.toString());
    }

    // Rebuild the signed payload from the response fields to check the server signature
    String body =
      (persistent ? "" : new StringBuilder().append(ErrorPolicy.getRebelVersion()).append(";").toString()) + 
      ErrorPolicy.getRebelUser() + ";" + 
      kkHash + ";" + 
      status + ";" + 
      (tp != null ? new StringBuilder().append(tp).append(";").toString() : "") + 
      (persistent ? 
      new StringBuilder().append("persistent;").append(from).append(";").append(to).append(";").toString() : "");

    log.info("Reconstructed plaintext data (going to verify signature): {}", body);
    // A reply that fails verification becomes status 4, and nothing from it is saved or applied.
    if (!LicenseSignatureVerifier.verify(body, signature)) {
      log.error("Signature verification failed!");
      return TokenResult.ofStatus(4, persistent);
    }

    // Fallback licenses and the license refresh happen only after the signature passes, and they
    // happen for every status, not only OK.
    FallbackLicenses.saveFallbackLicenses(fallbackLicensesBytes);
    RebelSessions.refreshLicenses();

    int minutes = -1;
    if ((status.equals("OK")) || (status.equals("GRACE"))) {
      boolean hasTokenValidityPeriod = false;
      if (persistent) {
        if (!LicenseTokenChecker.storeIfValid(respText)) {
          return TokenResult.ofStatus(4, persistent);
        }
      }
      else if (tp != null) {
        // Example: a period of "60" sets heartbeatInterval to 3,600,000 ms. "0" or a negative
        // value falls back to 30 minutes. Anything over 180, or text that is not a number, becomes
        // status 4.
        try {
          minutes = Integer.parseInt(tp);
          if (minutes > 180) {
            return TokenResult.ofStatus(4, persistent);
          }
          if (minutes > 0) {
            heartbeatInterval = minutes * 60 * 1000;
            hasTokenValidityPeriod = true;
          }
        } catch (NumberFormatException e) {
          return TokenResult.ofStatus(4, persistent);
        }
      }

      // Persistent tokens and replies without a period also reset the interval to 30 minutes.
      if (!hasTokenValidityPeriod) {
        heartbeatInterval = 1800000L;
        minutes = 30;
      }

      licenseIntegration.writeHeartbeat();
    }

    if (status.equals("OK")) {
      // Example: to - from = 8,100,000 ms gives 2 hours and 15 minutes. Hours are capped at 360.
      int hours = Math.min(360, (int)((to - from) / 3600000L));
      int remainingMinutes = (int)((to - from) % 3600000L / 60000L);
      return persistent ? 
        TokenResult.ofPersistent(1, hours, remainingMinutes) : 
        TokenResult.ofMinutes(1, minutes);
    }
    if (status.equals("GRACE")) {
      int hours = Math.min(360, (int)((to - from) / 3600000L));
      int remainingMinutes = (int)((to - from) % 3600000L / 60000L);
      return persistent ? 
        TokenResult.ofPersistent(2, hours, remainingMinutes) : 
        TokenResult.ofMinutes(2, minutes);
    }
    if (status.equals("NOT_ENOUGH_SEATS")) {
      return TokenResult.ofStatus(3, persistent);
    }

    // An unknown status text gives -1, which both caller loops treat as a final failure.
    return TokenResult.ofStatus(-1, persistent);
  }
}
