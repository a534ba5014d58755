/*
 * Talks to a license server over HTTP to check the connection, acquire, renew and delete leases,
 * report usage and learn a failover address. The lazily created instance splits the configured
 * license URL into a server root and a token. Every request is built by createRequest, which adds
 * the token, installation GUID, client time, protocol version and a signature over "guid;time".
 * Replies are JSON objects whose statusCode must be SUCCESS, and any other code is reported
 * through logStatusError. activeUrl remembers which server granted the lease, so updateLease and
 * submitStatistics follow it, while fetchFailoverUrl and deleteLease always use the primary
 * server.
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

/**
 * Client for the LicenseServer 2.0 .
 */
public class LicenseServerClient {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing-LS2");

  /**
   * Looked up once when the class loads; only submitStatistics reads it, for the duration
   * parameter.
   */
  private static final LicenseIntegration LICENSE_INTEGRATION = InternalFactory.getInstance().getLicenseIntegration();

  /**
   * STATUS_CODE_KEY through SERVER_VERSION_KEY and FALLBACK_URL_KEY name fields read from JSON
   * replies; USERNAME_KEY through CLIENT_PROTOCOL_VERSION_KEY name request parameters.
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

  /**
   * Request parameter for the client signature that createRequest adds; it has the same text as
   * SIGNATURE_KEY, which is read from replies.
   */
  private static final String SIGNATURE_NAME = "signature";

  /**
   * Compared with the reply's statusCode. Only SUCCESS counts as success, except that
   * fetchFailoverUrl also returns true for FAILOVER_NOT_CONFIGURED.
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
   * Relative paths; createRequest joins them to a base URL with a single slash.
   */
  private static final String VALIDATE_CONNECTION_PATH = "jrebel/validate-connection";

  private static final String LEASES_PATH = "jrebel/leases";

  /**
   * Takes the lease id, so id 42 gives "jrebel/leases/42". Update uses it with POST and delete
   * uses it with HTTP DELETE.
   */
  private static final String LEASE_PATH_FORMAT = LEASES_PATH + "/%s";

  private static final String LEASE_UPDATE_PATH_FORMAT = LEASE_PATH_FORMAT;

  private static final String STATISTICS_PATH = "jrebel/statistics";

  private static final String FAILOVER_PATH = "jrebel/failover";

  /**
   * Sent with every request as clientProtocolVersion.
   */
  private static final String PROTOCOL_VERSION = "1.0";

  /** Singleton instance field */
  private static LicenseServerClient instance;

  /**
   * Sent as the username parameter on lease requests; the constructor fills it from
   * LicenseSettings.getRebelVersion().
   */
  private String username;

  /** The cached token */
  private String token;

  /** The HTTP client used for all server requests */
  private HttpClient httpClient;

  /** A generated unique GUID associated with the current installation. */
  private String installationGuid;

  /** Base URL for the server e.g. http://localhost:1233 */
  private String serverRootUrl;

  /** Failover URL for the server e.g. http://localhost:1234. Can be null if not available. */
  private String failoverUrl;

  /** Active url that is single currently working. */
  private String activeUrl;

  /**
   * Initializes the client for the given authorization URL, deriving the 'serverRootUrl' and 'token' fields from it.
   */
  private LicenseServerClient(String configUrl) {
    // Must be assigned before initUrls, which reads configUrl to derive serverRootUrl and token.
    this.configUrl = configUrl;
    this.username = LicenseSettings.getRebelVersion();
    this.installationGuid = InstallationGuid.getGuid();

    initUrls();

    // A GeneralSecurityException while setting up the transport is rethrown unchecked, so
    // getInstance fails instead of keeping a half-built client.
    try {
      // The transport strategy name is "native" when LicenseSettings asks for the native proxy,
      // otherwise "basic".
      httpClient = HttpClient.forStrategy(LicenseSettings.isNativeProxy() ? "native" : "basic");
      httpClient.getTransport().setCertificateVerifier(CertificateVerifier.INSTANCE);
      httpClient.getTransport().setVerifyHostname(false);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Error creating licenseServer client", e);
    }

    // Restores a failover address that fetchFailoverUrl saved earlier, so hasFailover can be true
    // before any fetch in this run; null means no failover is known.
    this.failoverUrl = LicenseStore.getFailoverUrl();
    // toString masks the token, so this log line does not expose it.
    LOG.info("Created new LicenseServer2 client (" + this + ")");
  }
  
  /** Check if the server connection is working or not. */
  public ServerInfo validateConnection() throws LicenseException {
    // The primary server is tried first. Any LicenseException from it leads to one attempt at the
    // failover server, if one is known, and then the primary's exception is dropped and only the
    // failover's result or exception is seen. With no failover, the primary's exception is
    // rethrown.
    try {
      return validateConnectionAt(serverRootUrl);
    } catch (LicenseException e) {
      if (hasFailover()) {
        return validateConnectionAt(failoverUrl);
      }
      throw e;
    }
  }

  /** Checks whether the connection to the server at the given URL is working. */
  private ServerInfo validateConnectionAt(String url) throws LicenseException {
    LOG.info("Validating license server connection to {} ..", url);
    HttpRequest request = createRequest(VALIDATE_CONNECTION_PATH, url);
    try {
      LOG.trace("validateConnection - Request that we're sending: {}", request.getUrl().toExternalForm());
      HttpResponse response = httpClient.post(request);
      // Any HTTP status other than 200 fails the check before the body is read.
      if (response.statusCode != 200) {
        String message = "License server connection failed. HTTP Status code was " + response.statusCode;
        LOG.warn(message);
        throw new LicenseException(message);
      } else {
        // A body that is not a JSON object makes the cast throw; the generic catch below turns
        // that into a LicenseException.
        JSONObject jsonBody = (JSONObject) JSONValue.parse(response.body);
        String statusCode = (String) jsonBody.get(STATUS_CODE_KEY);
        if (STATUS_SUCCESS.equals(statusCode)) {
          LOG.info("License server connection valid.");
          String company = (String) jsonBody.get(COMPANY_KEY);
          String serverVersion = (String) jsonBody.get(SERVER_VERSION_KEY);
          return new ServerInfo(company, serverVersion);
        } else {
          // Shows a user-facing message for known codes, then throws with the raw code so callers
          // still see it.
          logStatusError(statusCode);
          String message = "License server connection failed. API status code was " + statusCode;
          LOG.warn(message);
          throw new LicenseException(message);
        }
      }
    } catch (LicenseException e) {
      // Rethrown unchanged so the generic handler below does not wrap it a second time.
      throw e;
    } catch (Exception e) {
      // I/O, parse and cast failures are all turned into a LicenseException with the original as
      // cause.
      String message = "License server connection failed with error: " + e.toString();
      LOG.warn(message);
      throw new LicenseException(message, e);
    }
  }

  /**
   * Attempts to acquire a new license lease from the LS2 server.
   * 
   * @return Newly acquired lease we have successfully obtained it, or null (if we didn't have success in obtaining it - most
   *         likely because of lack of connectivity e.g. lack of proxy access or if all seats are exhausted)
   */
  protected LS2License acquireLease(boolean offline, int offlineDays) {
    LOG.info("Acquiring a new lease from primary server .. (url: {})", serverRootUrl);
    // activeUrl is switched to the primary before the request, even if it then fails, so later
    // updates and statistics go to the primary.
    activeUrl = serverRootUrl;
    return requestLease(offline, serverRootUrl, offlineDays);
  }

  /**
   * Attempts to acquire a new license lease from the LS2 failover server.
   *
   * @return Newly acquired lease we have successfully obtained it, or null (if we didn't have success in obtaining it - most
   *         likely because of lack of connectivity e.g. lack of proxy access or if all seats are exhausted)
   */
  protected LS2License acquireFailoverLease(boolean offline, int offlineDays) {
    LOG.info("Acquiring a new lease from failover server .. (url: {})", failoverUrl);
    // Unlike acquireLease, activeUrl changes only on success, and a failover lease is marked
    // updated before it is returned.
    LS2License offlineLease = requestLease(offline, failoverUrl, offlineDays);
    if (offlineLease != null) {
      offlineLease.markUpdated();
      activeUrl = failoverUrl;
    }
    return offlineLease;
  }

  /**
   * Returns null on every failure path: non-200 status, non-SUCCESS code, failed signature check,
   * connection error or any other exception. It never throws, so callers can simply try the other
   * server.
   */
  private LS2License requestLease(boolean offline, String url, int offlineDays) {
    try {
      HttpRequest request = createRequest(LEASES_PATH, url);
      String productName = LicenseSettings.getProductName();
      request.addParameter(USERNAME_KEY, username);
      request.addParameter(REBEL_VERSION_KEY, productName);
      request.addParameter(GUID_KEY, InstallationGuid.getGuid());
      // The offline flag and day count are sent only for offline requests; online requests omit
      // both.
      if (offline) {
        request.addParameter(OFFLINE_KEY, Boolean.TRUE.toString());
        request.addParameter(OFFLINE_DAYS_KEY, String.valueOf(offlineDays));
      }
      // Eight random bytes as text, sent to the server and also passed to the lease factory
      // together with the server's randomness and signature.
      String randomness = BytesUtil.bytesToText(BytesUtil.randomBytes(8));
      request.addParameter(RANDOMNESS_KEY, randomness);
      LOG.trace("acquireLease - Request that we're sending: {}", request.getUrl().toExternalForm());
      HttpResponse response = httpClient.post(request);
      LOG.trace("Got HTTP response from server. Response body: {}; Status code: {}", response.body, response.statusCode);

      LS2License lease = null;
      if (response.statusCode == 200) {
        JSONObject jsonBody = (JSONObject) JSONValue.parse(response.body);
        String statusCode = (String) jsonBody.get(STATUS_CODE_KEY);
        if (STATUS_SUCCESS.equals(statusCode)) {
          // json-simple parses JSON integers as Long, hence the cast.
          Long leaseId = (Long) jsonBody.get(ID_KEY);
          byte[] responseSignature = BytesUtil.textToBytes((String) jsonBody.get(SIGNATURE_KEY));
          String serverRandomness = (String) jsonBody.get(SERVER_RANDOMNESS_KEY);
          String companyName = (String) jsonBody.get(COMPANY_KEY);
          LOG.info("License registered to {}", companyName);

          if (offline) {
            // Each bound stays null if the reply leaves it out, and present values are epoch
            // milliseconds turned into Calendars in the default time zone.
            Calendar validFrom = null;
            Calendar validUntil = null;
            Long validFromMs = (Long) jsonBody.get(VALID_FROM_KEY);
            if (validFromMs != null) {
              validFrom = Calendar.getInstance();
              validFrom.setTimeInMillis(validFromMs);
            }
            Long validUntilMs = (Long) jsonBody.get(VALID_UNTIL_KEY);
            if (validUntilMs != null) {
              validUntil = Calendar.getInstance();
              validUntil.setTimeInMillis(validUntilMs);
            }

            lease = LS2License.createOfflineLease(leaseId, validFrom, validUntil, randomness, serverRandomness, responseSignature, companyName);
          } else {
            lease = LS2License.createOnlineLease(leaseId, randomness, serverRandomness, responseSignature, companyName);
          }

          // A lease whose verifySignature returns false is dropped, so this method returns null
          // for it.
          if (!lease.verifySignature()) {
            lease = null;
            LOG.error("Server signature validation failed!");
          }
        } else {
          logStatusError(statusCode);
        }
      } else {
        String exceptionMsg = "FAILED to acquire lease from license server at URL " + url + ". HTTP response status code was " + response.statusCode + ".";
        // The HTTP status is reported through warnEcho and lease stays null.
        LOG.warnEcho(exceptionMsg);
      }
      return lease;
    } catch (HostConnectException e) {
      // A refused or failed connection is logged as a warning and any other exception as an error;
      // both return null.
      LOG.warn("Unable to connect to LS2! Connection attempt ended in HttpHostConnectException with message: " + e.toString());
      return null;
    } catch (Exception e) {
      LOG.error(e);
      return null;
    }
  }

  /**
   * Updates the lease.
   */
  protected boolean updateLease(LS2License lease) {
    LOG.trace("Updating lease ..");
    try {
      // Uses activeUrl so the renewal goes to the server that granted the lease; activeUrl is set
      // by acquireLease, by a successful acquireFailoverLease, or by submitStatistics.
      HttpRequest request = createRequest(String.format(LEASE_UPDATE_PATH_FORMAT, lease.getLeaseId().toString()), activeUrl);
      LOG.trace("updateLease - Request that we're sending: {}", request.getUrl().toExternalForm());
      HttpResponse response = httpClient.post(request);
      LOG.trace("Server response received. Respones body: {} ; status code: {}", response.body, response.statusCode);
      if (response.statusCode == 200) {
        JSONObject jsonBody = (JSONObject) JSONValue.parse(response.body);
        String statusCode = (String) jsonBody.get(STATUS_CODE_KEY);
        // Read before the status check but used only on SUCCESS.
        String serverRandomness = (String) jsonBody.get(SERVER_RANDOMNESS_KEY);
        String signature = (String) jsonBody.get(SIGNATURE_KEY);
        if (STATUS_SUCCESS.equals(statusCode)) {
          // ResponseSigner checks the signature over "installationGuid;serverRandomness", and the
          // lease is extended only when that check passes.
          if (ResponseSigner.verifySignature(serverRandomness, signature)) {
            lease.extendValidity();
            return true;
          } else {
            LOG.warn("Signature validation failed!");
            return false;
          }
        } else {
          logStatusError(statusCode);
          return false;
        }
      } else {
        LOG.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
        return false;
      }
    } catch (Exception e) {
      LOG.error("Following error during license server lease update: " + e.toString());
      // Every failure path returns false and nothing is thrown.
      return false;
    }
  }

  /** Submits the request to the license server. At the moment sends a fixed 1 */
  protected boolean submitStatistics(boolean quiet) {
    try {
      // Falls back to the primary when no lease has been acquired yet, and stores it, so a later
      // updateLease also targets the primary.
      if (activeUrl == null) {
        activeUrl = serverRootUrl;
      }
      HttpRequest request = createRequest(STATISTICS_PATH, activeUrl);
      // The redeploy count is always "1"; the duration comes from
      // LICENSE_INTEGRATION.turnaroundTime().
      request.addParameter(REDEPLOYS_KEY, "1");
      request.addParameter(DURATION_KEY, Integer.toString(LICENSE_INTEGRATION.turnaroundTime()));
      LOG.trace("submitStatistics - Request that we're sending: {}", request.getUrl().toExternalForm());
      HttpResponse response = httpClient.post(request);
      LOG.trace("Server response received. Respones body: {} ; HTTP status code: {}", response.body, response.statusCode);
      if (response.statusCode == 200) {
        return true;
      } else {
        // quiet only suppresses logging; the return value is the same either way.
        if (!quiet) {
          LOG.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
        }
        return false;
      }
    } catch (Exception e) {
      if (!quiet) {
        LOG.error("Unknown error when submitting statistics to license server. Error: " + e.toString());
      }
      return false;
    }
  }

  /**
   * Fetches the information about failover server via LS2 server.
   */
  protected boolean fetchFailoverUrl() {
    try {
      // Always asks the primary server, and this is the only request sent with GET.
      HttpRequest request = createPrimaryRequest(FAILOVER_PATH);
      LOG.trace("getFallback - Request that we're sending: {}", request.getUrl().toExternalForm());
      HttpResponse response = httpClient.get(request);
      LOG.trace("Server response received. Respones body: {} ; HTTP status code: {}", response.body, response.statusCode);
      if (response.statusCode != 200) {
        LOG.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
        return false;
      } else {
        JSONObject jsonBody = (JSONObject) JSONValue.parse(response.body);
        String statusCode = (String) jsonBody.get(STATUS_CODE_KEY);
        if (STATUS_SUCCESS.equals(statusCode)) {
          // Replaced by the reply's fallbackUrl, which is null if the key is missing, and saved to
          // LicenseStore so the next client instance starts with it.
          failoverUrl = (String) jsonBody.get(FALLBACK_URL_KEY);

          LicenseStore.setFailoverUrl(failoverUrl);
          LOG.info("Successfully acquired the URL of failover server (" + failoverUrl + ")");
          return true;
        } else {
          logStatusError(statusCode);
          //if primary did not have failover configured, do nothing and return
          return STATUS_FAILOVER_NOT_CONFIGURED.equals(statusCode);
        }
      }
    } catch (Exception e) {
      LOG.error("Unable to get info about fallback licenses. Error: " + e.toString());
      return false;
    }
  }

  /**
   * Deletes leases.
   */
  protected boolean deleteLease(LS2License lease) {
    try {
      // Always sent to the primary server, whatever activeUrl is.
      HttpRequest request = createPrimaryRequest(String.format(LEASE_PATH_FORMAT, lease.getLeaseId().toString()));
      LOG.trace("getFallback - Request that we're sending: {}", request.getUrl().toExternalForm());
      HttpResponse response = httpClient.delete(request);
      LOG.info("Server response received. Server response statusCode={}", response.statusCode);
      LOG.trace("Respones body: {}", response.body);
      // Only HTTP 200 counts as deleted; the JSON status code is not read.
      if (response.statusCode != 200) {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      LOG.error("Unable to delete lease. Exception " + e.getClass().getName() + " : " + e.getMessage());
      return false;
    }
  }

  /**
   * A good old 'toString()' implementation. The token is masked, as this text is written to the log.
   */
  @Override
  public String toString() {
    // The token shows as "***" when present and null otherwise; the failover and active URLs are
    // not included.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("serverRootUrl", serverRootUrl)
      .append("token", token != null ? "***" : null)
      .append("installationGuid", installationGuid)
      .append("username", username)
      .toString();
  }

  /**
   * The primary base URL from the configuration, never the failover or active URL.
   */
  public String getServerRootUrl() {
    return serverRootUrl;
  }
  /*
   ****************************** PRIVATE METHODS ***********************************
   */

  private String configUrl;

  /**
   * Extracts parts needed to build server urls
   */
  private void initUrls() {
    // For a configured URL "a/b/c", serverRootUrl becomes "a/b" and token becomes "c".
    this.serverRootUrl = ServerUrls.getServerBaseUrl(configUrl);
    this.token = ServerUrls.getServerPath(configUrl);
  }

  /**
   * Creates a request with the primary network address.
   */
  private HttpRequest createPrimaryRequest(String subAddress) {
    return createRequest(subAddress, serverRootUrl);
  }

  /**
   * Creates a request with the given URL.
   */
  private HttpRequest createRequest(String subAddress, String url) {
    // Joins base and path with one slash, so "a/b" and "jrebel/leases" give "a/b/jrebel/leases".
    HttpRequest request = new HttpRequest(url + "/" + subAddress);
    String clientTimeString = String.valueOf(Calendar.getInstance().getTimeInMillis()); // current time
    request.addParameter(TOKEN_KEY, token);
    request.addParameter(GUID_KEY, this.installationGuid);
    request.addParameter(CLIENT_TIME_KEY, clientTimeString);
    request.addParameter(CLIENT_PROTOCOL_VERSION_KEY, PROTOCOL_VERSION);
    // For GUID "g1" and client time 1000 the signed text is "g1;1000". getBytes uses the platform
    // default charset.
    String toSign = installationGuid + ";" + clientTimeString;
    LOG.trace("Signing the string: {}", toSign);
    request.addParameter(SIGNATURE_NAME, BytesUtil.bytesToText(LicenseSigner.sign(toSign.getBytes())));
    return request;
  }

  /**
   * Created on the first call that finds a license URL configured. While none is set it returns
   * null, and later calls check again.
   */
  public static LicenseServerClient getInstance() {
    if (instance == null) {
      String configUrl = LicenseSettings.getLicenseUrl();
      if (configUrl != null) {
        instance = new LicenseServerClient(configUrl);
      }
    }
    return instance;
  }

  /**
   * True once failoverUrl is set, either from LicenseStore in the constructor or by
   * fetchFailoverUrl.
   */
  public boolean hasFailover() {
    return failoverUrl != null;
  }

  /**
   * Most known failure codes go through warnEcho, FAILOVER_NOT_CONFIGURED is logged at debug and
   * FAILOVER_UNALLOWED at info. A null or unrecognised code gets the "unknown reason" warning, and
   * only SUCCESS logs nothing.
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
    //else do nothing - everything OK
  }

}
