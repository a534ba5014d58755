/*
 * Talks to a license server over HTTP. It validates the connection, acquires, renews and deletes
 * leases, submits statistics and learns a failover server URL. Each request is built by
 * createSignedRequest, which adds the token, installation GUID, client time and protocol version,
 * plus a signature over the GUID and time. A single lazily created instance holds the token and
 * root URL, both split from the configured authorization URL. It also holds a leaseUrl that only
 * the two acquire methods set, and that updateLease and submitStatistics reuse. Most failures are
 * logged and reported as null or false rather than thrown.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.JSONValue;
import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LicenseIntegration;

import java.security.GeneralSecurityException;
import java.util.Calendar;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseServerClient2 {
  private static final Logger LOG = LoggerFactory.getLogger("Licensing-LS2");

  /**
   * Used only to read the turnaround time that submitStatistics reports as the duration.
   */
  private static final LicenseIntegration LICENSE_INTEGRATION = InternalFactory.getInstance().getLicenseIntegration();

  /**
   * Keys are shared between parsed JSON responses and request parameters; SIGNATURE_KEY and
   * SIGNATURE_PARAM_KEY hold the same text.
   */
  private static final String STATUS_CODE_KEY = "statusCode";
  private static final String ID_KEY = "id";
  private static final String SIGNATURE_KEY = "signature";
  private static final String SERVER_RANDOMNESS_KEY = "serverRandomness";
  private static final String VALID_FROM_KEY = "validFrom";
  private static final String VALID_UNTIL_KEY = "validUntil";
  private static final String COMPANY_KEY = "company";
  private static final String SERVER_VERSION_KEY = "serverVersion";
  private static final String FALLBACK_URL_KEY = "fallbackUrl";
  private static final String USERNAME_KEY = "username";
  private static final String GUID_KEY = "guid";
  private static final String CLIENT_TIME_KEY = "clientTime";
  private static final String TOKEN_KEY = "token";
  private static final String DURATION_KEY = "duration";
  private static final String REDEPLOYS_KEY = "redeploys";
  private static final String RANDOMNESS_KEY = "randomness";
  private static final String OFFLINE_KEY = "offline";
  private static final String OFFLINE_DAYS_KEY = "offlineDays";
  private static final String REBEL_VERSION_KEY = "rebelVersion";
  private static final String CLIENT_PROTOCOL_VERSION_KEY = "clientProtocolVersion";
  private static final String SIGNATURE_PARAM_KEY = "signature";


  /**
   * Compared with the statusCode field of JSON responses; logStatusError turns each one into a log
   * message.
   */
  private static final String STATUS_SUCCESS = "SUCCESS";
  private static final String STATUS_SEATS_EXHAUSTED = "SEATS_EXHAUSTED";
  private static final String STATUS_OFFLINE_LEASES_FORBIDDEN = "OFFLINE_LEASES_FORBIDDEN";
  private static final String STATUS_SIGNATURE_ERROR = "SIGNATURE_ERROR";
  private static final String STATUS_INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
  private static final String STATUS_INVALID_SUBNET = "INVALID_SUBNET";
  private static final String STATUS_OPTIMISTIC_LOCKING = "OPTIMISTIC_LOCKING_EXCEPTION";
  private static final String STATUS_LEASE_EXPIRED = "LEASE_EXPIRED";
  private static final String STATUS_FAILOVER_NOT_CONFIGURED = "FAILOVER_NOT_CONFIGURED";
  private static final String STATUS_FAILOVER_UNALLOWED = "FAILOVER_UNALLOWED";

  /**
   * Each path is appended to a base URL after a slash by createSignedRequest.
   */
  private static final String VALIDATE_CONNECTION_PATH = "jrebel/validate-connection";
  private static final String LEASES_PATH = "jrebel/leases";
  private static final String LEASE_PATH_FORMAT = LEASES_PATH + "/%s";
  /**
   * Deleting a lease uses the same path as renewing it; only the client method differs (delete
   * instead of execute).
   */
  private static final String LEASE_DELETE_PATH_FORMAT = LEASE_PATH_FORMAT;
  private static final String STATISTICS_PATH = "jrebel/statistics";
  private static final String FAILOVER_PATH = "jrebel/failover";

  private static final String PROTOCOL_VERSION = "1.0";


  /**
   * Created by the first getInstance call that finds a license URL; until then it stays null.
   */
  private static LicenseServerClient2 instance;
  /**
   * Last path segment of the authorization URL, sent with every request.
   */
  private String token;
  private String username;
  private HttpClient client;
  private String installationGuid;
  private String serverRootUrl;
  /**
   * Loaded from LicenseStore in the constructor and replaced by fetchFallbackUrl; null means
   * validateConnection has no second server to try.
   */
  private String failoverUrl;
  /**
   * Base URL for updateLease and submitStatistics, so one of the acquire methods must run first.
   */
  private String leaseUrl;
  private String authorizationUrl;


  private LicenseServerClient2(String url) {
    this.authorizationUrl = url;
    this.username = RebelSettings.getUserName();
    this.installationGuid = InstallationInfo.getInstallationGuid();
    // Must run before any request is built, because token and serverRootUrl come from it.
    initServerUrls();
    try {
      // The transport is chosen by the proxy setting; a GeneralSecurityException is rethrown
      // unchecked, so getInstance fails instead of returning a client without one.
      this.client = HttpClient.create(RebelSettings.isNativeProxyEnabled()?"native":"basic");
      client.getConfig().setHostnameVerification(true);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Error creating licenseServer client", e);
    }
    this.failoverUrl = LicenseStore.getFailoverUrl();
    LOG.info("Created new LicenseServer2 client (" + this + ")");
  }

  /**
   * Tries the primary root first. On any LicenseException it retries once at the failover URL if
   * one is known, otherwise it rethrows; a failure at the failover propagates its own exception.
   */
  public ServerInfo validateConnection() throws LicenseException {
    try {
      return validateConnectionAt(serverRootUrl);
    } catch (LicenseException e) {
      if (hasFailover()) {
        return validateConnectionAt(failoverUrl);
      } else {
        throw e;
      }
    }
  }

  /**
   * Succeeds only when the HTTP status is 200 and the JSON statusCode is SUCCESS; company and
   * serverVersion are read as they are, so either may be null if absent.
   */
  private ServerInfo validateConnectionAt(String url) throws LicenseException {

    LOG.info("Validating license server connection to {} ..", url);
    HttpRequest request = createSignedRequest(VALIDATE_CONNECTION_PATH, url);

    try {
      LOG.trace("validateConnection - Request that we're sending: {}", request.getUrl().toExternalForm());
      HttpResponse2 response = this.client.execute(request);

      if (response.status != 200) {
        String message = "License server connection failed. HTTP Status code was " + response.status;
        LOG.warn(message);
        throw new LicenseException(message);
      }

      // A body that is not a JSON object makes this cast or the next get throw; the generic catch
      // below turns that into a LicenseException.
      JSONObject object = (JSONObject) JSONValue.parse(response.body);
      String statusCode = (String) object.get(STATUS_CODE_KEY);

      if (!STATUS_SUCCESS.equals(statusCode)) {
        logStatusError(statusCode);
        String message = "License server connection failed. API status code was " + statusCode;
        LOG.warn(message);
        throw new LicenseException(message);
      }

      LOG.info("License server connection valid.");

      String company = (String) object.get(COMPANY_KEY);
      String serverVersion = (String) object.get(SERVER_VERSION_KEY);

      return new ServerInfo(company, serverVersion);

    } catch (LicenseException licenseException) {
      throw licenseException;
    } catch (Exception e) {
      String message = "License server connection failed with error: " + e.toString();
      LOG.warn(message);
      throw new LicenseException(message, e);
    }

  }

  protected Lease acquirePrimaryLease(boolean offline, int offlineDays) {
    LOG.info("Acquiring a new lease from primary server .. (url: {})", serverRootUrl);

    // Set before the request and kept even if it fails, so later updates and statistics go to the
    // primary.
    leaseUrl = serverRootUrl;

    return requestLease(offline, serverRootUrl, offlineDays);
  }

  protected Lease acquireFailoverLease(boolean offline, int offlineDays) {
    LOG.info("Acquiring a new lease from failover server .. (url: {})", failoverUrl);

    // leaseUrl switches to the failover and the lease is activated only when a lease comes back;
    // on null, leaseUrl keeps its previous value.
    Lease lease = requestLease(offline, failoverUrl, offlineDays);
    if (lease != null) {
      lease.activate();
      leaseUrl = failoverUrl;
    }

    return lease;
  }

  /**
   * Returns a lease only when the HTTP status is 200, the statusCode is SUCCESS and the lease's
   * own signature check passes. Every other outcome, including connection errors and exceptions,
   * is logged and ends in null.
   */
  private Lease requestLease(boolean offline, String url, int offlineDays) {
    try {
      HttpRequest request = createSignedRequest(LEASES_PATH, url);
      String specificationVersion = RebelSettings.getSpecificationVersion();

      request.addParam(USERNAME_KEY, username);
      request.addParam(REBEL_VERSION_KEY, specificationVersion);
      // GUID_KEY was already added by createSignedRequest with the cached GUID; this is a second
      // addParam with a freshly read value.
      request.addParam(GUID_KEY, InstallationInfo.getInstallationGuid());

      // offlineDays is sent only for offline requests and is ignored otherwise.
      if (offline) {
        request.addParam(OFFLINE_KEY, Boolean.TRUE.toString());
        request.addParam(OFFLINE_DAYS_KEY, String.valueOf(offlineDays));
      }
      // Eight random bytes give 12 Base64 characters (11 plus one '=' pad). The value is kept so
      // it can be passed into Lease.create beside the server's randomness.
      String randomness = Base64Codec.encodeBase64(Base64Codec.randomBytes(8));
      request.addParam(RANDOMNESS_KEY, randomness);

      LOG.trace("acquireLease - Request that we're sending: {}", request.getUrl().toExternalForm());

      HttpResponse2 response = this.client.execute(request);

      LOG.trace("Got HTTP response from server. Response body: {}; Status code: {}", response.body, response.status);

      Lease lease = null;

      if (response.status == 200) {

        JSONObject object = (JSONObject) JSONValue.parse(response.body);
        String statusCode = (String) object.get(STATUS_CODE_KEY);

        // A non-success status yields a null lease after logStatusError has reported why.
        if (!STATUS_SUCCESS.equals(statusCode)) {
          logStatusError(statusCode);
          return lease;
        }

        // The JSON parser yields whole numbers as Long, so the id and the validity millis are cast
        // to Long.
        Long id = (Long) object.get(ID_KEY);
        byte[] signature = Base64Codec.decodeBase64((String) object.get(SIGNATURE_KEY));
        String serverRandomness = (String) object.get(SERVER_RANDOMNESS_KEY);
        String company = (String) object.get(COMPANY_KEY);

        LOG.info("License registered to {}", company);

        // Offline leases carry a validity window in epoch milliseconds; each bound stays null when
        // the response omits it.
        if (offline) {
          Calendar validFrom = null;
          Calendar validUntil = null;

          Long validFromMillis = (Long) object.get(VALID_FROM_KEY);
          if (validFromMillis != null) {
            validFrom = Calendar.getInstance();
            validFrom.setTimeInMillis(validFromMillis);
          }

          Long validUntilMillis = (Long) object.get(VALID_UNTIL_KEY);
          if (validUntilMillis != null) {
            validUntil = Calendar.getInstance();
            validUntil.setTimeInMillis(validUntilMillis);
          }

          lease = Lease.create(id, validFrom, validUntil, randomness, serverRandomness, signature, company);
        } else {
          lease = Lease.create(id, randomness, serverRandomness, signature, company);
        }

        // A lease whose signature fails falls through to the final return null, the same as an
        // error.
        if (!lease.isSignatureValid()) {
          LOG.error("Server signature validation failed!");
        } else {
          return lease;
        }
      } else {
        LOG.warnEcho("FAILED to acquire lease from license server at URL " + url + ". HTTP response status code was " + response.status + ".");
      }
    } catch (HostConnectException e) {
      LOG.warn("Unable to connect to LS2! Connection attempt ended in HttpHostConnectException with message: " + e.toString());
    } catch (Exception e) {
      LOG.error(e);
    }
    return null;
  }

  /**
   * Renews the local lease only when the HTTP status is 200, the statusCode is SUCCESS and the
   * signature over the installation GUID and server randomness verifies. Any other result,
   * including an exception, gives false and leaves the lease untouched.
   */
  protected boolean updateLease(Lease lease) {
    LOG.trace("Updating lease ..");

    try {

      // For lease id 42, the request goes to leaseUrl + "/jrebel/leases/42".
      HttpRequest request = createSignedRequest(String.format(LEASE_PATH_FORMAT, lease.getId().toString()), leaseUrl);

      LOG.trace("updateLease - Request that we're sending: {}", request.getUrl().toExternalForm());

      HttpResponse2 response = this.client.execute(request);

      LOG.trace("Server response received. Respones body: {} ; status code: {}", response.body, response.status);

      if (response.status == 200) {

        JSONObject object = (JSONObject) JSONValue.parse(response.body);
        String statusCode = (String) object.get(STATUS_CODE_KEY);
        String serverRandomness = (String) object.get(SERVER_RANDOMNESS_KEY);
        String signature = (String) object.get(SIGNATURE_KEY);

        // The status is checked before the signature, so a non-success reply never reaches
        // verification.
        if (!STATUS_SUCCESS.equals(statusCode)) {
          logStatusError(statusCode);
          return false;
        }

        if (!ServerResponses.verifyResponseSignature(serverRandomness, signature)) {
          LOG.warn("Signature validation failed!");
          return false;
        }

        lease.renew();

        return true;

      } else {
        LOG.warn("Server query failed! (HTTP status code was " + response.status + ")");
      }
    } catch (Exception e) {
      LOG.error("Following error during license server lease update: " + e.toString());
    }
    return false;
  }

  /**
   * Reports one redeploy with the current turnaround time as its duration. The result is true on
   * HTTP 200 alone; the body is only logged.
   */
  protected boolean submitStatistics() {
    try {
      HttpRequest request = createSignedRequest(STATISTICS_PATH, leaseUrl);
      request.addParam(REDEPLOYS_KEY, "1");
      request.addParam(DURATION_KEY, Integer.toString(LICENSE_INTEGRATION.turnaroundTime()));

      LOG.trace("submitStatistics - Request that we're sending: {}", request.getUrl().toExternalForm());

      HttpResponse2 response = this.client.execute(request);

      LOG.trace("Server response received. Respones body: {} ; HTTP status code: {}", response.body, response.status);

      if (response.status == 200) {
        return true;
      } else {
        LOG.warn("Server query failed! (HTTP status code was " + response.status + ")");
      }
    } catch (Exception e) {
      LOG.error("Unknown error when submitting statistics to license server. Error: " + e.toString());
    }
    return false;
  }

  /**
   * Always asks the primary root and uses client.get. On SUCCESS, the returned URL is stored in
   * the field and in LicenseStore. FAILOVER_NOT_CONFIGURED also counts as success but leaves
   * failoverUrl as it was. Any other status, HTTP error or exception gives false.
   */
  protected boolean fetchFallbackUrl() {
    try {
      HttpRequest request = createRequestForPath(FAILOVER_PATH);

      LOG.trace("getFallback - Request that we're sending: {}", request.getUrl().toExternalForm());
      HttpResponse2 response = this.client.get(request);

      LOG.trace("Server response received. Respones body: {} ; HTTP status code: {}", response.body, response.status);
      if (response.status == 200) {
        JSONObject responseJSON = (JSONObject) JSONValue.parse(response.body);
        String statusCode = (String) responseJSON.get(STATUS_CODE_KEY);
        if (STATUS_SUCCESS.equals(statusCode)) {
          // If the response lacks the fallback URL key, the field becomes null and hasFailover
          // turns false.
          failoverUrl = (String) responseJSON.get(FALLBACK_URL_KEY);
          LicenseStore.setFailoverUrl(failoverUrl);
          LOG.info("Successfully acquired the URL of failover server (" + failoverUrl + ")");
          return true;
        } else {
          logStatusError(statusCode);
          if (STATUS_FAILOVER_NOT_CONFIGURED.equals(statusCode)) {
            return true;
          } else {
            return false;
          }
        }
      } else {
        LOG.warn("Server query failed! (HTTP status code was " + response.status + ")");
        return false;
      }
    } catch (Exception e) {
      LOG.error("Unable to get info about fallback licenses. Error: " + e.toString());
      return false;
    }
  }


  /**
   * Targets the primary root, not leaseUrl, so a lease acquired from the failover is deleted
   * through the primary. Only HTTP 200 counts as success; the body is only logged.
   */
  protected boolean deleteLease(Lease lease) {

    try {
      HttpRequest request = createRequestForPath(String.format(LEASE_DELETE_PATH_FORMAT, lease.getId().toString()));

      LOG.trace("getFallback - Request that we're sending: {}", request.getUrl().toExternalForm());
      HttpResponse2 response = this.client.delete(request);

      LOG.info("Server response received. Server response statusCode={}", response.status);
      LOG.trace("Respones body: {}", response.body);

      if (response.status != 200) {
        return false;
      }
      return true;
    } catch (Exception e) {
      LOG.error("Unable to delete lease. Exception " + e.getClass().getName() + " : " + e.getMessage());
      return false;
    }
  }

  @Override
  public String toString() {
    // The token, GUID and username appear in this text, which the constructor writes to the info
    // log.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).
        append("serverRootUrl", this.serverRootUrl).
        append("token", token).
        append("installationGuid", installationGuid).
        append("username", username).
        toString();
  }

  public String getServerRootUrl() {
    return serverRootUrl;
  }

  /**
   * Strips outer slashes first. For "a/b/t/", the root is "a" (the text before the first slash)
   * and the token is "t" (the text after the last one).
   */
  private void initServerUrls() {
    serverRootUrl = ServerUrls.rootOf(authorizationUrl);
    token = ServerUrls.lastSegmentOf(authorizationUrl);
  }

  /**
   * Always uses serverRootUrl, never leaseUrl or the failover.
   */
  private HttpRequest createRequestForPath(String path) {
    return createSignedRequest(path, serverRootUrl);
  }

  /**
   * clientTime is the current time in milliseconds, so each call produces a new signature over
   * "guid;clientTime". A request should therefore be built just before it is sent.
   */
  private HttpRequest createSignedRequest(String path, String baseUrl) {
    HttpRequest request = new HttpRequest(baseUrl + "/" + path);
    String clientTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
    request.addParam(TOKEN_KEY, token);
    request.addParam(GUID_KEY, installationGuid);
    request.addParam(CLIENT_TIME_KEY, clientTime);
    request.addParam(CLIENT_PROTOCOL_VERSION_KEY, PROTOCOL_VERSION);
    String signedString = installationGuid + ";" + clientTime;
    LOG.trace("Signing the string: {}", signedString);
    // The signed text is turned into bytes with the platform default charset, then signed by
    // MessageSigner and Base64-encoded.
    request.addParam(SIGNATURE_PARAM_KEY, Base64Codec.encodeBase64(MessageSigner.sign(signedString.getBytes())));
    return request;
  }

  /**
   * Returns null while no license URL is configured and checks the settings again on each later
   * call until one appears.
   */
  public static LicenseServerClient2 getInstance() {
    if(instance == null) {
      String url = RebelSettings.getLicenseUrl();
      if(url != null) {
        instance = new LicenseServerClient2(url);
      }
    }
    return instance;
  }

  public boolean hasFailover() {
    return failoverUrl != null;
  }

  /**
   * Most statuses are echoed as warnings. FAILOVER_NOT_CONFIGURED goes to debug and
   * FAILOVER_UNALLOWED to info. SUCCESS logs nothing, while a null status falls through to the
   * unknown-reason warning.
   */
  private static void logStatusError(String statusCode) {
    if (STATUS_INVALID_CREDENTIALS.equals(statusCode)) {
      LOG.warnEcho("License server interaction failed: invalid credentials! Please check validity of your authorization URL!");
    } else if (STATUS_SEATS_EXHAUSTED.equals(statusCode)) {
      LOG.warnEcho("License server interaction failed: license server has no free seats available!");
    } else if (STATUS_OFFLINE_LEASES_FORBIDDEN.equals(statusCode)) {
      LOG.warnEcho("Your license server instance is configured not to allow offline tokens!");
    } else if (STATUS_SIGNATURE_ERROR.equals(statusCode)) {
      LOG.warnEcho("License server interaction failed: signature validation error!");
    } else if (STATUS_INVALID_SUBNET.equals(statusCode)) {
      LOG.warnEcho("License server interaction failed: your IP is not in the subnet allowed by your local license server!");
    } else if (STATUS_LEASE_EXPIRED.equals(statusCode)) {
      LOG.warnEcho("License server interaction failed: lease is expired!");
    } else if (STATUS_FAILOVER_NOT_CONFIGURED.equals(statusCode)) {
      LOG.debug("License server has not configured a failover server!");
    } else if (STATUS_OPTIMISTIC_LOCKING.equals(statusCode)) {
      LOG.warnEcho("Permanent server-side optimistic locking exception. Try again later.");
    } else if (STATUS_FAILOVER_UNALLOWED.equals(statusCode)) {
      LOG.info("Failover server not allowed to server requests, as primary looks to be up.");
    } else if (!STATUS_SUCCESS.equals(statusCode)) {
      LOG.warnEcho("License server interaction failed: unknown reason!");
    }
  }

}
