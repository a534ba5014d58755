package com.talnolio.javarebel;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.proxy.NoProxyProvider;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.ServerConfig;
import com.talnolio.netutil.NetworkAddressUtil;

import java.net.InetAddress;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.bundled.org.apache.commons.codec.digest.DigestUtils;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.HttpClient;
import org.zeroturnaround.bundled.org.apache.http.client.methods.RequestBuilder;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public final class LicenseServerClient {

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  private static final String authTokenParam = "authenticationTokenBase64";
  private static final String randomnessParam = "randomnessFromClient";
  private static final String userNameParam = "userName";
  private static final String userHomeParam = "userHome";
  private static final String installationGuidParam = "installationGuid";
  private static final String installationSignatureParam = "installationStringSignature";
  private static final String statusOk = "OK";
  private static final String statusInvalidRequest = "INVALID_REQUEST";
  private static final String statusUserNotFound = "USER_NOT_FOUND";
  private static final String statusKey = "status";

  /**
   * Holder idiom: the client is built on first use of httpClient, and JVM class initialisation
   * makes that build happen once even under concurrent calls.
   */
  static final class HttpClientHolder {
    private HttpClientHolder() {}

    private static final HttpClient httpClient = createHttpClient();

    private static final HttpClient createHttpClient() {
      return HttpClientHelper.defaultClient(10000, new NoProxyProvider()).setUserAgent(ServerConfig.getUserAgent()).build();
    }
  }

  /**
    * Generates a statistics heartbeat and submits it to the server.
    */
  private static synchronized void reportUsageStatistics(MetricsStatistics statistics) {

    final int redeployCountThisHeartbeatInterval = (int) statistics.getRedeployCountThisHeartbeatInterval();
    // An interval with no redeploys sends nothing and does not write the heartbeat.
    if (redeployCountThisHeartbeatInterval == 0) {
      log.info("Omitting myJRebel usage statistics submitting.. no redeploys to report.");
      return;
    }

    log.info("Submitting usage statistics to myJRebel ..");

    long begin = System.currentTimeMillis();

    RequestBuilder rb = RequestBuilder.post().setUri(ServerConfig.getServerUrl() + "/headless/statistics-heartbeat");
    rb.addHeader("User-Agent", ServerConfig.getUserAgent());
    byte[] authenticationToken = AuthTokenStore.getAuthenticationToken();
    // Checked before any network work; without a token the request is dropped rather than sent
    // unauthenticated.
    if (authenticationToken == null || authenticationToken.length == 0) {
      log.warn("Failed to report statistics to myJRebel server. No valid local authentication token found!");
      return;
    }

    rb.addParameter(authTokenParam, Base64Util.encodeBase64(authenticationToken));

    String rebelUser = RebelConf.getRebelUser();
    if (rebelUser != null) {
      rb.addParameter("rebelUser", rebelUser);
    }

    try {
      InetAddress addr = NetworkAddressUtil.getLocalIPv4Address();
      // A missing local IPv4 address still adds the "ip" parameter, with a null value.
      rb.addParameter("ip", addr == null ? null : addr.getHostAddress());
    } catch (Exception ex) {
      log.debug("Unable to get host address:", ex);
    }

    String userHome = System.getProperty("user.home", "user.home not found");
    // Only the SHA-1 hex digest of the home path is sent, never the path itself; a missing
    // property hashes the fallback text instead.
    String kkHash = DigestUtils.shaHex(userHome);
    rb.addParameter("kkHash", kkHash);
    rb.addParameter("firstRedeploy", Long.toString(statistics.getFirstSavedRedeploy()));
    rb.addParameter("redeployCount", Long.toString(statistics.getTotalRedeployCount(System.currentTimeMillis())));
    rb.addParameter("avgRedeployTime", Integer.toString(statistics.getTurnaroundTime()));
    rb.addParameter("heartbeatRedeployCount", Integer.toString(redeployCountThisHeartbeatInterval));

    rb.addParameter("rebelVersion", RebelConf.getRebelVersion());
    rb.addParameter("timestamp", String.valueOf(System.currentTimeMillis()));

    try {
      log.info("Request that we're sending: {}", rb.getUri());

      HttpResponse response = HttpClientHolder.httpClient.execute(rb.build());
      if (response.getStatusLine().getStatusCode() != 200) {
        log.warn("Failed to report statistics to myJRebel server. HTTP GET failed with: {}", response.getStatusLine());
        return;
      }

      // A body that is not a JSON object, or lacks "status", throws here and ends in the generic
      // catch below.
      JSONObject obj = (JSONObject)JSONValue.parse(EntityUtils.toString(response.getEntity()));
      String status = obj.get(statusKey).toString();
      if (status.equals(statusOk)) {
        log.info("Successfully reported the statistics to the server; writing out the heartbeat to stats file.");
        // The heartbeat is recorded locally only after an OK status, so a failed send leaves it
        // unrecorded.
        statistics.writeHeartbeat();
        return;
      } else if (status.equals(statusInvalidRequest)) {
        log.warn("Failed to report statistics to myJRebel server -- the server did not understand our request or held it invalid!");
        return;
      } else if (status.equals(statusUserNotFound)) {
        log.warn("Failed to report statistics to myJRebel server -- the server did not recognize this authentication token!");
        return;
      }

      log.warn("Unexpected response from myJRebel server: {}", status);

    } catch (Exception e) {
      log.error(e);
    } finally {
      long duration = System.currentTimeMillis() - begin;
      log.info("Server rountrip took " + duration + "ms");
    }
  }

  /**
   * Synchronized so concurrent callers do not overlap requests on the shared client.
   */
  public static synchronized SubscriptionTokenResponse querySubscriptionToken(byte[] authenticationToken) {
    // 1. wrap up necessary info
    // 2. send to server
    // 3. read the response
    // 4. handle: svr-not-available / anything not ok / corrupted

    log.info("Querying server for subscription token ..");

    long begin = System.currentTimeMillis();

    RequestBuilder rb = RequestBuilder.get().setUri(ServerConfig.getServerUrl() + "/headless/subscription-token");
    rb.addHeader("User-Agent", ServerConfig.getUserAgent());
    // Eight fresh random bytes (12 Base64 characters) per request. The same encoded value is
    // handed to SubscriptionTokenResponse along with the server reply.
    final byte[] randomBytes = Base64Util.randomBytes(8);
    String b64Randomness = Base64Util.encodeBase64(randomBytes);
    rb.addParameter(authTokenParam, Base64Util.encodeBase64(authenticationToken));
    rb.addParameter(randomnessParam, b64Randomness);

    String rebelUser = RebelConf.getRebelUser();
    final String urlEncodedUserName;
    if (rebelUser == null) {
      // A missing user is sent as the literal text "null", and a missing home falls back to "null"
      // as well, so the signed string always has three fields.
      urlEncodedUserName = "null";
    } else {
      urlEncodedUserName = UrlEncoder.encode(rebelUser);
    }
    final String userName = urlEncodedUserName;


    String userHome = System.getProperty("user.home", "null");
    userHome = UrlEncoder.encode(userHome);

    String installationGuid = InstallationGuidProvider.getInstallationGuid();

    if (installationGuid == null) {
      log.warn("No installation GUID found! myJRebel licensing will be unavailable!");
      return null;
    }

    // Called outside the try block, so a signing failure propagates to the caller as an unchecked
    // exception instead of returning null.
    byte[] sig = signInstallation(userName, userHome, installationGuid);

    // The parameters carry exactly the URL-encoded values that were signed, so the receiver can
    // rebuild the signed string from them.
    rb.addParameter(userNameParam, userName);
    rb.addParameter(userHomeParam, userHome);
    rb.addParameter(installationGuidParam, installationGuid);
    rb.addParameter(installationSignatureParam, Base64Util.encodeBase64(sig));

    try {
      if (ServerConfig.isCustomServer()) {
        log.infoEcho("Contacting myJRebel server at " + ServerConfig.getServerUrl() + " ..");
      } else {
        log.infoEcho("Contacting myJRebel server ..");
      }
      log.info("Sending HTTPS request to the server [{}]", rb.getUri());
      HttpResponse response = HttpClientHolder.httpClient.execute(rb.build());
      // A non-200 status is only logged; the body is still parsed and returned.
      if (response.getStatusLine().getStatusCode() != 200) {
        log.warn("HTTP GET failed with: {}", response.getStatusLine());
      } else {
        log.info("Request complete, status-code is {}", response.getStatusLine());
      }

      JSONObject obj = (JSONObject)JSONValue.parse(EntityUtils.toString(response.getEntity()));
      return new SubscriptionTokenResponse(obj, b64Randomness);
    } catch (Exception e) {
      log.warn("HTTPS communication failed!", e);
      return null;
    } finally {
      long duration = System.currentTimeMillis() - begin;
      log.trace("myJRebel roundtrip took {}ms; releasing connection", duration);
    }
  }

  private static byte[] signInstallation(final String userName, final String userHome, final String installationGuid) {
    String installationString = buildInstallationString(userName, userHome, installationGuid);
    log.info("Installation string to be signed: " + installationString);
    // getBytes() uses the platform default charset, so the signed bytes follow that charset.
    return InstallationSigner.sign(installationString.getBytes());
  }

  /**
    * Joins user name, user home and installation GUID with ';'.
    */
  private static String buildInstallationString(final String useName, final String userHome, final String installationGuid) {
    // Order matters for the signature: user "dev", home H and GUID G give "dev;H;G".
    return useName + ";" + userHome + ";" + installationGuid;
  }

  /**
    * Checks whether the system class loader can see the given resource.
    */
  private static boolean resourceExists(String resourceName) {
    try {
      URL resource = ClassLoader.getSystemClassLoader().getResource(resourceName);
      if (resource == null) {
        return false;
      }
      log.info("[CI] System class loader found a resource '" + resourceName + "' from '" + resource + "'.");
      return true;
    } catch (Throwable th) {
      log.error(th);
      return false;
    }
  }

  // WebSphere or WebLogic
  private static boolean isAppServerEnvironment() {
    // Probes only for class files as resources, so neither class is loaded or initialised.
    return resourceExists("com/ibm/wsspi/bootstrap/WSPreLauncher.class") || resourceExists("weblogic/Server.class");
  }
}
