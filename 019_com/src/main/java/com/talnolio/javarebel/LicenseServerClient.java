/*
 * Talks HTTPS to the myJRebel host and port taken from RebelSettings, sending either a usage
 * statistics heartbeat or a subscription token request as request parameters. Both request methods
 * are static synchronized, so calls to them from different threads run one at a time. Before
 * executing, both set the shared HttpClient to use CertificateVerifier and not to follow
 * redirects. The token request ties the call to this installation by signing a string of the
 * hashed user name, hashed home directory and installation GUID. It also sends fresh client
 * randomness, which SubscriptionToken keeps as installationData for later signature checks.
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

public class LicenseServerClient {
  private static final Logger log = LoggerFactory.getLogger("Licensing-myJRebel");
  private static final LicenseIntegration licenseIntegration = InternalFactory.getInstance().getLicenseIntegration();

  /**
   * Parameter names of the token request; the statistics request reuses only the auth token key.
   */
  private static final String authTokenKey = "authenticationTokenBase64";
  private static final String randomnessKey = "randomnessFromClient";
  private static final String userNameKey = "userName";
  private static final String userHomeKey = "userHome";
  private static final String installationGuidKey = "installationGuid";
  private static final String installationSignatureKey = "installationStringSignature";

  /**
   * Values of the status field in a statistics response; any other value is logged as unexpected.
   */
  private static final String statusOk = "OK";
  private static final String statusInvalidRequest = "INVALID_REQUEST";
  private static final String statusUserNotFound = "USER_NOT_FOUND";
  private static final String statusKey = "status";

  /**
   * Sends nothing when no redeploys happened in the current heartbeat interval, and calls
   * writeHeartbeat only on an OK status. A missing or empty auth token, an HTTP status other than
   * 200, or any other response status logs a warning and leaves the heartbeat unwritten.
   * IOException and GeneralSecurityException are logged here, while other exceptions reach the
   * caller.
   */
  public static synchronized void reportUsageStatistics() {
    final int heartbeatRedeployCount = (int) licenseIntegration.getRedeployCountThisHeartbeatInterval();
    if (heartbeatRedeployCount == 0) {
      log.info("Omitting myJRebel usage statistics submitting.. no redeploys to report.");
      return;
    }

    log.info("Submitting usage statistics to myJRebel ..");

    // Start of the round-trip time logged in the finally block; the early returns before the try
    // log no time.
    final long t1 = System.currentTimeMillis();

    final String host = RebelSettings.getMyJrebelHost();
    final int port = RebelSettings.getMyJrebelPort();
    final String requestUrl = "https://" + host + ":" + port + "/headless/statistics-heartbeat";
    HttpRequest2 request = new HttpRequest2(requestUrl);
    final byte[] authToken = LicenseStore.getAuthToken();
    if (authToken == null || authToken.length == 0) {
      log.warn("Failed to report statistics to myJRebel server. No valid local authentication token found!");
      return;
    }
    request.addParameter(authTokenKey, Base64Codec.encode(authToken));

    final String rawUserName = RebelSettings.getUserName();
    if (rawUserName != null) {
      request.addParameter("rebelUser", rawUserName);
    }

    request.addParameter("ip", RebelSettings.getDistributionName());

    // Only a hash of the home directory is sent, and the fallback text is hashed in the same way
    // when the property is unset.
    String hashedHomeDir = HashUtils.hash(System.getProperty("user.home", "user.home not found"));
    request.addParameter("kkHash", hashedHomeDir);
    request.addParameter("firstRedeploy", Long.toString(licenseIntegration.getFirstSavedRedeploy()));
    request.addParameter("redeployCount", Long.toString(licenseIntegration.getTotalRedeployCount()));
    request.addParameter("avgRedeployTime", Integer.toString(licenseIntegration.turnaroundTime()));
    request.addParameter("heartbeatRedeployCount", Integer.toString(heartbeatRedeployCount));
    request.addParameter("rebelVersion", RebelSettings.getSpecificationVersion());
    request.addParameter("timestamp", String.valueOf(System.currentTimeMillis()));

    try {
      log.info("Request that we're sending: " + request.getUrl().toExternalForm());
      final HttpClient client = HttpClient.getInstance();
      client.getConfig().setCertificateVerifier(CertificateVerifier.INSTANCE);
      client.getConfig().setFollowRedirects(false);
      final HttpResponse2 response = client.execute(request);
      if (response.statusCode != 200) {
        log.warn("Failed to report statistics to myJRebel server. HTTP GET failed with: " + response.statusCode);
        return;
      }
      // A body that is not a JSON object makes this cast throw ClassCastException, and a missing
      // status field makes toString throw NullPointerException; neither is caught by the handlers
      // below.
      final JSONObject jsonDocument = (JSONObject) JSONValue.parse(response.body);
      final String status = jsonDocument.get(statusKey).toString();

      if (status.equals(statusOk)) {
        log.info("Successfully reported the statistics to the server; writing out the heartbeat to stats file.");
        licenseIntegration.writeHeartbeat();
      } else if (status.equals(statusInvalidRequest)) {
        log.warn("Failed to report statistics to myJRebel server -- the server did not understand our request or held it invalid!");
      } else if (status.equals(statusUserNotFound)) {
        log.warn("Failed to report statistics to myJRebel server -- the server did not recognize this authentication token!");
      } else {
        log.warn("Unexpected response from myJRebel server: {}", status);
      }
    } catch (IOException ie) {
      log.error(ie);
    } catch (GeneralSecurityException se) {
      log.error(se);
    } finally {
      // Runs after the non-200 return and after caught errors as well, so every attempt that
      // reaches the try logs its time.
      final long t2 = System.currentTimeMillis();
      long roundTripTime = t2 - t1;
      log.info("Server rountrip took " + roundTripTime + "ms");
    }
  }

  /**
   * Returns null when no installation GUID exists or when sending or parsing throws. Otherwise it
   * builds a token from the response body even when the HTTP status is not 200, so the result code
   * in the body decides the outcome.
   */
  public static synchronized SubscriptionToken requestSubscriptionToken(byte[] authToken) {
    log.info("Querying server for subscription token ..");

    final long t1 = System.currentTimeMillis();

    final String host = RebelSettings.getMyJrebelHost();
    final int port = RebelSettings.getMyJrebelPort();
    final String requestUrl = "https://" + host + ":" + port + "/headless/subscription-token";
    HttpRequest2 request = new HttpRequest2(requestUrl);
    // Eight random bytes, Base64 encoded, are sent to the server and also passed to the token as
    // installationData. They therefore become part of the string whose signature is later checked,
    // so each response is verified against the randomness of this request.
    final String randomnessClient = Base64Codec.encode(Base64Codec.randomBytes(8));
    request.addParameter(authTokenKey, Base64Codec.encode(authToken));
    request.addParameter(randomnessKey, randomnessClient);

    final String rawUserName = RebelSettings.getUserName();
    final String userNameHash;
    // A missing user name is sent as the literal text null instead of a hash, and the signed
    // string uses the same value, so the parameter and the signature agree.
    if (rawUserName == null) {
      userNameHash =  "null";
    } else {
      userNameHash = IdentityHasher.hash(rawUserName);
    }

    final String userHomeDirHash = IdentityHasher.hash(System.getProperty("user.home", "null"));
    final String installationGuid = InstallationInfo.getGuid();

    // Checked before signing because the GUID is the last field of the signed installation string.
    if (installationGuid == null) {
      log.warn("No installation GUID found! myJRebel licensing will be unavailable!");
      return null;
    }

    final byte[] signedInstallationString = signInstallationString(userNameHash, userHomeDirHash, installationGuid);

    request.addParameter(userNameKey, userNameHash);
    request.addParameter(userHomeKey, userHomeDirHash);
    request.addParameter(installationGuidKey, installationGuid);
    request.addParameter(installationSignatureKey, Base64Codec.encode(signedInstallationString));

    JSONObject jsonDocument = null;
    SubscriptionToken retVal = null;

    try {
      // Only a custom host is named in the user-facing message.
      if (RebelSettings.isMyJrebelCustom()) {
        log.infoEcho("Contacting myJRebel server at " + host + " ..");
      } else {
        log.infoEcho("Contacting myJRebel server ..");
      }
      log.info("Sending HTTPS request to the server [ " + request.getRequestUrl().toExternalForm() + " ]");
      final HttpClient client = HttpClient.getInstance();
      client.getConfig().setCertificateVerifier(CertificateVerifier.INSTANCE);
      client.getConfig().setFollowRedirects(false);
      final HttpResponse2 response = client.execute(request);
      if (response.statusCode != 200) {
        log.warn("HTTP GET failed with: {}", response.statusCode);
      } else {
        log.info("Request complete, status-code is {}", response.statusCode);
      }
      // A body that is not a JSON object makes the cast throw, and the catch below turns that into
      // a null result.
      jsonDocument = (JSONObject) JSONValue.parse(response.body);
      retVal = new SubscriptionToken(jsonDocument, randomnessClient);
    } catch (final Exception e) {
      log.error("HTTPS communication failed!", e);
    } finally {
      long roundTripTime = System.currentTimeMillis() - t1;
      log.trace("myJRebel roundtrip took {}ms; releasing connection", roundTripTime);
    }
    return retVal;
  }

  /**
   * Signs the bytes of the installation string in the platform default charset; for hashes a and b
   * and GUID g the signed text is a;b;g.
   */
  public static byte[] signInstallationString(String userNameHash, String userHomeDirHash, String installationGuid) {
    String installationString = buildInstallationString(userNameHash, userHomeDirHash, installationGuid);
    log.info("Installation string to be signed: " + installationString);
    return Signer.sign(installationString.getBytes());
  }

  /**
   * Fields are joined with semicolons in a fixed order and without escaping; the signature covers
   * this exact text.
   */
  public static String buildInstallationString(String userNameHash, String userHomeDirHash, String installationGuid) {
    return userNameHash + ";" + userHomeDirHash + ";" + installationGuid;
  }
}
