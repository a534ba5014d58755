/*
 * Talks to the myJRebel license server with HTTPS GET requests that use no proxy and verify
 * hostnames. requestSubscriptionToken sends the base64 authentication token, 8 fresh random bytes,
 * the encoded user name and home, the installation GUID and an InstallationSigner signature over
 * "user;home;guid". It then builds a SubscriptionToken from the JSON reply together with the same
 * randomness. reportStatistics sends redeploy metrics with the locally stored authentication token
 * and records a heartbeat only when the server answers "OK". Both request methods are static
 * synchronized, so they share the class lock and never run at the same time.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelServerConfig;
import com.talnolio.netutil.NetworkAddressUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.http.Http;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * A client for the myJRebel license server which requests subscription tokens and reports redeploy statistics.
 * 
 */
public final class LicenseServerClient {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  /**
   * These are the request parameter names and the values expected under the "status" key of the
   * server's JSON reply.
   */
  private static final String AUTH_TOKEN_PARAM = "authenticationTokenBase64";

  private static final String RANDOMNESS_PARAM = "randomnessFromClient";

  private static final String USER_NAME_PARAM = "userName";

  private static final String USER_HOME_PARAM = "userHome";

  private static final String INSTALLATION_GUID_PARAM = "installationGuid";

  private static final String INSTALLATION_SIGNATURE_PARAM = "installationStringSignature";

  private static final String STATUS_OK = "OK";

  private static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";

  private static final String STATUS_USER_NOT_FOUND = "USER_NOT_FOUND";

  private static final String STATUS_KEY = "status";

  /**
   * Nothing is sent when no redeploys happened in the current heartbeat interval. For example, a
   * count of 0 returns before any request is built. A missing or empty stored authentication token
   * also aborts the report, after the request object is built but before anything is sent.
   */
  private static synchronized void reportStatistics(MetricsStatistics stats) {
    int hbRedeploys = (int) stats.getRedeployCountThisHeartbeatInterval();
    if (hbRedeploys == 0) {
      LOG.info("Omitting myJRebel usage statistics submitting.. no redeploys to report.");
      return;
    }
    else {
      LOG.info("Submitting usage statistics to myJRebel ..");
    }
    long startTime = System.currentTimeMillis();
    Request request = new Request(RebelServerConfig.getServerUrl() + "/headless/statistics-heartbeat");
    request.header("User-Agent", RebelServerConfig.getUserAgent());
    byte[] authTokenBytes = AuthTokenStore.readAuthToken();
    // A null or empty token means no authentication token is stored locally. In that case the
    // statistics are dropped rather than sent without one.
    if (authTokenBytes == null || authTokenBytes.length == 0) {
      LOG.warn("Failed to report statistics to myJRebel server. No valid local authentication token found!");
      return;
    }
    String authToken64 = Base64Codec.encode(authTokenBytes);
    request.param(AUTH_TOKEN_PARAM, authToken64);
    String rebelUsername = RebelConf.getRebelUser();
    if (rebelUsername != null) {
      request.param("rebelUser", rebelUsername);
    }
    // A failed address lookup is only logged at debug level, and the report is still sent without
    // an "ip" parameter. If the lookup returns null, null is passed as the parameter value.
    try {
      InetAddress rebelHost = NetworkAddressUtil.getLocalIPv4Address();
      request.param("ip", rebelHost == null ? null : rebelHost.getHostAddress());
    }
    catch (Exception e) {
      LOG.debug("Unable to get host address:", e);
    }
    // The home directory is sent only as a SHA-1 hex digest. If the property is unset, the fixed
    // fallback text is hashed instead, so every such machine sends the same value.
    String kkHash = DigestUtils.shaHex(System.getProperty("user.home", "user.home not found"));
    request.param("kkHash", kkHash);
    request.param("firstRedeploy", Long.toString(stats.getFirstSavedRedeploy()));
    // The total is computed against its own clock read, separate from the timestamp parameter
    // below.
    request.param("redeployCount", Long.toString(stats.getTotalRedeployCount(System.currentTimeMillis())));
    request.param("avgRedeployTime", Integer.toString(stats.getTurnaroundTime()));
    request.param("heartbeatRedeployCount", Integer.toString(hbRedeploys));
    request.param("rebelVersion", RebelConf.getRebelVersion());
    request.param("timestamp", String.valueOf(System.currentTimeMillis()));
    try {
      LOG.info("Request that we're sending: " + request.urlWithoutParams().toExternalForm());
      Http http = Http.withNoProxyStrategy();
      // Hostname verification is switched on explicitly for each new Http instance.
      http.getProvider().setVerifyHostnames(true);
      Response response = http.get(request);
      if (response.statusCode != 200) {
        LOG.warn("Failed to report statistics to myJRebel server. HTTP GET failed with: " + response.statusCode);
      }
      else {
        // The body is cast to a JSON object and its "status" value is compared as a string. Only
        // "OK" writes the heartbeat into the statistics; every other status just logs a warning.
        JSONObject returnedValue = (JSONObject) JSONValue.parse(response.body);
        String responseStatus = returnedValue.get(STATUS_KEY).toString();
        if (responseStatus.equals(STATUS_OK)) {
          LOG.info("Successfully reported the statistics to the server; writing out the heartbeat to stats file.");
          stats.writeHeartbeat();
        }
        else if (responseStatus.equals(STATUS_INVALID_REQUEST)) {
          LOG.warn("Failed to report statistics to myJRebel server -- the server did not understand our request or held it invalid!");
        }
        else if (responseStatus.equals(STATUS_USER_NOT_FOUND)) {
          LOG.warn("Failed to report statistics to myJRebel server -- the server did not recognize this authentication token!");
        }
        else {
          LOG.warn("Unexpected response from myJRebel server: {}", responseStatus);
        }
      }
    }
    catch (IOException e) {
      LOG.error(e);
    }
    catch (GeneralSecurityException e) {
      LOG.error(e);
    }
    finally {
      // The elapsed time covers success, HTTP failure and the caught exceptions alike. The early
      // returns above happen before the try, so they skip this log.
      long duration = System.currentTimeMillis() - startTime;
      LOG.info("Server rountrip took " + duration + "ms");
    }
  }

  /**
   * Connects to the license server and requests a subscription token in exchange for the given authentication token.
   * 
   * @param authToken The authentication token bytes; they are sent base64-encoded.
   * @return The subscription token built from the server's response, or null if no installation GUID is found or the
   *         communication fails.
   */
  public static synchronized SubscriptionToken requestSubscriptionToken(byte[] authToken) {
    LOG.info("Querying server for subscription token ..");
    long startTime = System.currentTimeMillis();
    Request request = new Request(RebelServerConfig.getServerUrl() + "/headless/subscription-token");
    request.header("User-Agent", RebelServerConfig.getUserAgent());
    // 8 random bytes sent as the client's randomness
    byte[] randomnessBytes = Base64Codec.randomBytes(8);
    String randomnessBase64 = Base64Codec.encode(randomnessBytes);
    // auth token
    String authTokenBase64 = Base64Codec.encode(authToken);
    request.param(AUTH_TOKEN_PARAM, authTokenBase64);
    // client's random string
    request.param(RANDOMNESS_PARAM, randomnessBase64);
    // rebel user name
    String rebelUsername = RebelConf.getRebelUser();
    // A missing user name is sent as the literal "null" without encoding. An unset user.home falls
    // back to "null", which does go through IdentifierEncoder.
    String encodedUserName = rebelUsername == null ? "null" : IdentifierEncoder.encode(rebelUsername);
    // user home
    String userHome = System.getProperty("user.home", "null");
    String encodedUserHome = IdentifierEncoder.encode(userHome);
    // installation guid
    String installationGuid = InstallationGuidStore.getInstallationGuid();
    // The GUID check comes after the randomness and identity values are computed but before
    // signing, so no signature is ever made without a GUID.
    if (installationGuid == null) {
      LOG.warn("No installation GUID found! myJRebel licensing will be unavailable!");
      return null;
    }
    String guidStr = installationGuid;
    // signing the user-name, user-home, and the installation-guid
    String installationString = encodedUserName + ";" + encodedUserHome + ";" + installationGuid;
    LOG.info("Installation string to be signed: " + installationString);
    // Signing happens outside the try block. A RuntimeException from InstallationSigner therefore
    // propagates to the caller instead of becoming a null return.
    byte[] signatureBytes = InstallationSigner.sign(installationString.getBytes());
    request.param(USER_NAME_PARAM, encodedUserName);
    request.param(USER_HOME_PARAM, encodedUserHome);
    request.param(INSTALLATION_GUID_PARAM, guidStr);
    request.param(INSTALLATION_SIGNATURE_PARAM, Base64Codec.encode(signatureBytes));
    try {
      // The server URL is echoed to the user only when a custom one is configured.
      if (RebelServerConfig.isCustomServerUrl())
        LOG.infoEcho("Contacting myJRebel server at " + RebelServerConfig.getServerUrl() + " ..");
      else
        LOG.infoEcho("Contacting myJRebel server ..");
      LOG.info(
          "Sending HTTPS request to the server [ " + request.urlWithoutParams().toExternalForm() + " ]");
      Http http = Http.withNoProxyStrategy();
      http.getProvider().setVerifyHostnames(true);
      Response response = http.get(request);
      // A non-200 status is only logged. The body is still parsed and turned into a token below.
      if (response.statusCode != 200) {
        LOG.warn("HTTP GET failed with: {}", response.statusCode);
      }
      else {
        LOG.info("Request complete, status-code is {}", response.statusCode);
      }
      JSONObject returnedValue = (JSONObject) JSONValue.parse(response.body);
      SubscriptionToken tokenValue = new SubscriptionToken(returnedValue, randomnessBase64);
      return tokenValue;
    }
    catch (Exception e) {
      LOG.error("HTTPS communication failed!", e);
      return null;
    }
    finally {
      long duration = System.currentTimeMillis() - startTime;
      LOG.trace("myJRebel roundtrip took {}ms; releasing connection", duration);
    }
  }

  /**
   * Joins and signs "user;home;guid" the same way requestSubscriptionToken does inline. The
   * arguments are used exactly as given, with no IdentifierEncoder step.
   */
  private static byte[] signInstallation(String userName, String home, String guid) {
    String installationString = userName + ";" + home + ";" + guid;
    LOG.info("Installation string to be signed: " + installationString);
    byte[] signatureBytes = InstallationSigner.sign(installationString.getBytes());
    return signatureBytes;
  }

  /**
   * Produces the same ";"-joined string without signing it.
   */
  private static String buildInstallationString(String userName, String home, String guid) {
    String installationString = userName + ";" + home + ";" + guid;
    return installationString;
  }

  /**
   * Looks the resource up only through the system class loader, so resources visible only to other
   * loaders are not found. Any Throwable thrown during the lookup is logged and treated as the
   * resource being absent.
   */
  private static boolean hasSystemResource(String resName) {
    try {
      URL url = ClassLoader.getSystemClassLoader().getResource(resName);
      if (url == null)
        return false;
      LOG.info("[CI] System class loader found a resource '" + resName + "' from '" + url + "'.");
      return true;
    }
    catch (Throwable th) {
      LOG.error(th);
    }
    return false;
  }

  /**
   * Returns true as soon as either bootstrap class is found on the system class path. The second
   * check runs only when the first one misses.
   */
  private static boolean isAppServerPresent() {
    // WebSphere
    if (hasSystemResource("com/ibm/wsspi/bootstrap/WSPreLauncher.class")) {
      return true;
    }
    // WebLogic
    if (hasSystemResource("weblogic/Server.class")) {
      return true;
    }
    return false;
  }

}
