/*
 * Talks to a remote licensing server over HTTP and turns its JSON-style results into leases,
 * status results and exceptions. The constructor splits the configured server URL into a root URL
 * and a trailing token. Every request is built by buildRequest, which attaches the token,
 * installation guid, client time, protocol version, user, version and a signature. Callers
 * validate the connection or read license status, then acquire a lease, extend it with
 * updateLease, reserve seats, submit statistics and delete the lease. Failed results are logged by
 * handleFailure, and the mutable statusMessage keeps the last failure text for getStatusMessage.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.licensing.LicenseTypeConstants;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.conn.HttpHostConnectException;
import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.bundled.org.apache.commons.lang.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.http.Http;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * Client implementation for the License server API.
 */
final public class LicenseServerClient {
    /**
     * Paths are joined to the root URL by buildRequest with a "/" in between. The %s forms take a
     * lease id through String.format.
     */
    interface ApiConstants {
        // paths
        String VALIDATE_CONNECTION_PATH = "jrebel/validate-connection";
        String LICENSE_STATUS_PATH = "jrebel/license-status";
        String LEASES_PATH = "jrebel/leases";
        String LEASE_PATH = "jrebel/leases/%s";
        String LEASES_RESERVE_SEAT_PATH = "jrebel/leases-reserve-seat";
        String LEASE_ITEM_PATH = "jrebel/leases/%s";
        String STATISTICS_PATH = "jrebel/statistics";
        String FAILOVER_PATH = "jrebel/failover";
        String STATE_PATH = "/api/rebel-client/state";

        // query and form parameter names
        String USERNAME_PARAM = "username";
        String GUID_PARAM = "guid";
        String CLIENT_TIME_PARAM = "clientTime";
        String TOKEN_PARAM = "token";
        String DURATION_PARAM = "duration";
        String REDEPLOYS_PARAM = "redeploys";
        String RANDOMNESS_PARAM = "randomness";
        String OFFLINE_PARAM = "offline";
        String OFFLINE_DAYS_PARAM = "offlineDays";
        String REBEL_VERSION_PARAM = "rebelVersion";
        String CLIENT_PROTOCOL_VERSION_PARAM = "clientProtocolVersion";
        String SIGNATURE_PARAM = "signature";
        String DEFINED_USER_ID_PARAM = "definedUserId";
    }

    /**
     * One shared logger for every instance; most request and response detail goes out at trace
     * level.
     */
    private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

    /**
     * Preference keys under which acquireLeaseAt persists the server guid, the server version and
     * the comma-joined zero ids from a successful lease.
     */
    private static String guidKey = "license-server-guid";
    private static String versionKey = "license-server-version";
    private static String zeroIdsKey = "license-server-zero-ids";

    /**
     * Sent as clientProtocolVersion on every request. isProtocolSupported accepts this value and
     * "1.0" from the server.
     */
    private static final String PROTOCOL_VERSION = "1.1";

    /**
     * Passed to Request.setTimeout by buildRequest, so each call shares the same 10000 ms (10 s)
     * limit.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Last path segment of the configured server URL; it is sent as the token parameter on every
     * request.
     */
    private final String token;

    /**
     * Built once per client from the configured HTTP settings and reused by every call below.
     */
    private final Http http = HttpClientFactory.create(com.talnolio.javarebel.LicenseConfig.getHttpConfiguration());

    /**
     * Null when the configured host is rejected by isAllowedHost or cannot be parsed; isConfigured
     * reports exactly this.
     */
    private String serverRootUrl;

    /**
     * Overwritten by setStatusMessage on each server-reported failure and not reset after a later
     * success.
     */
    private String statusMessage;

    protected LicenseServerClient() {
        // Trailing slashes are stripped first, so a configured value ending in host/a/tok/ gives
        // root host/a here and token tok below.
        this.serverRootUrl = StringUtils.substringBeforeLast(StringUtils.stripEnd(com.talnolio.javarebel.LicenseConfig.getLicenseServerUrl(), "/"), "/");
        // A rejected host nulls the root but leaves the token derived, so isConfigured turns false
        // while toString still shows the token.
        if (!isAllowedHost(this.serverRootUrl))
            this.serverRootUrl = null;
        this.token = StringUtils.substringAfterLast(StringUtils.stripEnd(com.talnolio.javarebel.LicenseConfig.getLicenseServerUrl(), "/"), "/");

        logger.info("Created new LicenseServer client (" + this + ")");
    }

    /**
     * Only the last two dot-separated labels are compared, so a host a.b.c is checked as b.c. An
     * unparseable or blank URL returns false, and a single-label host returns true without any
     * comparison.
     */
    private static boolean isAllowedHost(String serverUrl) {
        String hostname = parseHost(serverUrl);
        if (hostname == null)
            return false;
        String[] hostnameParts = hostname.split("\\.");
        if (hostnameParts.length > 1) {
            String mainDomain = hostnameParts[hostnameParts.length - 2] + "." + hostnameParts[hostnameParts.length - 1];
            // Entries are Base64 text and are decoded before each comparison.
            String[] blackList = new String[]{
                "bGFueXVzLmNvbQ==",
                "cWlueGkxOTkyLmNu"
            };
            for (String s: blackList) {
                String domainBlack = new String(Base64.decodeBase64(s));
                if (domainBlack.equals(mainDomain)) {
                    // On a match, the current time in milliseconds is recorded in preferences
                    // before the host is rejected.
                    storePreference("license-server.dateutil-error", String.valueOf(System.currentTimeMillis()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null for blank input or when URI parsing or toURL fails. For example, a relative URI
     * or an unknown scheme throws inside the try and ends up as null.
     */
    private static String parseHost(String serverUrl) {
        if (StringUtils.isBlank(serverUrl)) {
            return null;
        }
        try {
            URI uri = new URI(serverUrl);
            URL url = uri.toURL();
            return url.getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Validating credentials against License Server.
     *
     * @return a Result containing license server version
     * @throws LicenseException
     */
    public ServerMessage.Result validateConnection() throws LicenseException {
        // Steps run in a fixed order: the HTTP status must be 200, then the result status must be
        // SUCCESS, then the server protocol must be supported. Pending activation statuses throw
        // an ActivationException before statusMessage is touched. Other failures first store the
        // status message, so the thrown text is the stored message followed by the generic error.
        logger.info("doValidateConnection to {} ..", serverRootUrl);
        Request r = buildRequest(ApiConstants.VALIDATE_CONNECTION_PATH, serverRootUrl);
        try {
            logRequest(r);
            Response response = http.post(r);
            logResponse(response);

            if (response.statusCode != 200) {
                String error = "License server connection failed. HTTP error " + response.statusCode;
                logger.warn(error);
                throw new LicenseException(error);
            }

            ServerMessage.Result result = new ServerMessage.Result(response.body);

            // Checking isPendingStatus before activationExceptionFor matters, because
            // activationExceptionFor throws a RuntimeException for any status it does not map.
            if (!"SUCCESS".equals(result.status)) {
                if (isPendingStatus(result.status)) {
                    throw activationExceptionFor(result.status);
                }
                setStatusMessage(result);
                handleFailure(result);

                String error = "License server connection failed.";
                logger.warn(error + " Server result code: " + result.status);
                throw new LicenseException(statusMessage != null ? statusMessage + " " + error : error);
            }

            if (!isProtocolSupported(result.protocolVersion)) {
                warnLicenseServerRequired();
                notifyLicenseServerRequired();
                throw new LicenseException("License Server 3 or newer required.");
            }

            logger.debug("License server connection valid.");
            return result;
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            String error = "License server connection failed.";
            logger.warn(error + " " + ThreadSleeper.describe(e));
            // Any other failure, such as a network or parsing error, is wrapped with its cause, so
            // callers only see LicenseException from this block.
            throw new LicenseException(error, e);
        }
    }

    /**
     * Get status information about current license usage.
     *
     * @return a Result containing license server version and status code
     * @throws LicenseException
     */
    public ServerMessage.Result getLicenseStatus() throws LicenseException {
        // Handles failures like validateConnection, but a SUCCESS result is returned straight
        // away, with no protocol check.
        logger.info("doGetLicenseStatus to {} ..", serverRootUrl);
        Request r = buildRequest(ApiConstants.LICENSE_STATUS_PATH, serverRootUrl);
        try {
            logRequest(r);
            Response response = http.post(r);
            logResponse(response);
            if (response.statusCode == 200) {
                ServerMessage.Result result = new ServerMessage.Result(response.body);

                if ("SUCCESS".equals(result.status)) {
                    logger.debug("License server connection valid.");
                    return result;
                }
                if (isPendingStatus(result.status)) {
                    throw activationExceptionFor(result.status);
                }
                setStatusMessage(result);
                handleFailure(result);

                String error = "License server connection failed.";
                logger.warn(error + " Server result code: " + result.status);
                throw new LicenseException(statusMessage != null ? statusMessage + " " + error : error);
            } else if (response.statusCode == 404) {
                logger.debug("API method missing in LS. Fallback to validate-connection");
                return validateConnection();
            } else {
                String error = "License server connection failed. HTTP error " + response.statusCode;
                logger.warn(error);
                throw new LicenseException(error);
            }
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            String error = "License server connection failed.";
            logger.warn(error + ThreadSleeper.describe(e));
            throw new LicenseException(error, e);
        }
    }

    /**
     * Lists exactly the six statuses that activationExceptionFor maps. A status added to one list
     * but not the other would reach its RuntimeException.
     */
    private static boolean isPendingStatus(String status) {
        return "REBEL_CLIENT_CONFIRMED".equals(status) ||
                "REBEL_CLIENT_PENDING".equals(status) ||
                "REBEL_CLIENT_TIMED_OUT".equals(status) ||
                "CONFIRMATION_EMAIL_FAILED".equals(status) ||
                "REBEL_CLIENT_ACTIVATED".equals(status) ||
                "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(status);
    }

    /**
     * Each pending status maps to a fixed code with the matching StatusMessages text; for example,
     * REBEL_CLIENT_PENDING gives 12 and SEAT_RESERVED_LESS_THAN_A_HOUR_AGO gives 22.
     */
    private static Licensing.ActivationException activationExceptionFor(String status) {
        if ("REBEL_CLIENT_CONFIRMED".equals(status)) {
            return new Licensing.ActivationException(13, null, StatusMessages.messageFor(status));
        }
        if ("REBEL_CLIENT_PENDING".equals(status)) {
            return new Licensing.ActivationException(12, null, StatusMessages.messageFor(status));
        }
        if ("REBEL_CLIENT_TIMED_OUT".equals(status)) {
            return new Licensing.ActivationException(14, null, StatusMessages.messageFor(status));
        }
        if ("CONFIRMATION_EMAIL_FAILED".equals(status)) {
            return new Licensing.ActivationException(15, null, StatusMessages.messageFor(status));
        }
        if ("REBEL_CLIENT_ACTIVATED".equals(status)) {
            return new Licensing.ActivationException(16, null, StatusMessages.messageFor(status));
        }
        if ("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(status)) {
            return new Licensing.ActivationException(22, null, StatusMessages.messageFor(status));
        }
        // Throws instead of returning, so a caller inside validateConnection would see this escape
        // to the generic handler there.
        throw new RuntimeException("Unmapped LS status code " + status);
    }

    /**
     * Acquire an online (offlineDays < 0) or offline (offlineDays >= 0) lease from LS.
     *
     * @return lease
     */
    OfflineLease acquireLease(int offlineDays) {
        // Uses the current root URL. offlineDays of 0 or more requests an offline lease, and any
        // negative value requests an online one.
        return acquireLeaseAt(this.serverRootUrl, offlineDays);
    }

    /**
     * Every failure path (HTTP error, non-SUCCESS status, unsupported protocol, failed signature
     * or validity check, exception) logs and returns null, so callers only need a null check.
     */
    private OfflineLease acquireLeaseAt(String rootUrl, int offlineDays) {
        logger.info("doAcquireLease to {} ..", rootUrl);
        try {
            Request r = buildRequest(ApiConstants.LEASES_PATH, rootUrl);

            // The check is >= 0, so offlineDays of 0 still sends offline=true with offlineDays=0.
            if (offlineDays >= 0) {
                r.param(ApiConstants.OFFLINE_PARAM, Boolean.TRUE.toString());
                r.param(ApiConstants.OFFLINE_DAYS_PARAM, String.valueOf(offlineDays));
            }

            // The client nonce is kept in a local because the same value is sent to the server and
            // passed into the lease, where it takes part in signature checking.
            String randomness = Base64Util.encode(Base64Util.randomBytes(8));
            r.param(ApiConstants.RANDOMNESS_PARAM, randomness);

            logRequest(r);
            Response response = http.post(r);
            logResponse(response);

            if (response.statusCode == 200) {
                ServerMessage.Lease lease = new ServerMessage.Lease(response.body);
                if ("SUCCESS".equals(lease.status)) {
                    if (isProtocolSupported(lease.protocolVersion)) {
                        byte[] masterKey = Base64Util.decode(lease.signature);
                        // When the server sends no license type, the floating license code is
                        // assumed.
                        Integer licenseType = (lease.licenseType != null) ?
                            lease.licenseType.intValue() :
                            LicenseTypeConstants.LS_FLOATING.getCode().intValue();
                        logger.info("License registered to {}. License type: {}, LS version: {}, LS guid: {}",
                            lease.licensee, LicenseTypeConstants.fromCode(licenseType), lease.serverVersion, lease.serverGuid);
                        //store LS info
                        storePreference(guidKey, lease.serverGuid);
                        // storePreference skips null or empty values, so a missing field leaves
                        // the previously stored value in place.
                        storePreference(versionKey, lease.serverVersion);
                        // StringUtils.join gives null for a null array, which storePreference then
                        // ignores.
                        storePreference(zeroIdsKey, StringUtils.join(lease.zeroIds, ","));

                        logger.debug("License orderId {}, zero-ids: {}", lease.orderId, lease.zeroIds);
                        //create lease
                        OfflineLease l = null;
                        // Only offline leases carry the server-supplied validity window.
                        if (offlineDays >= 0) {
                            l = OfflineLease.createOffline(lease.leaseId, randomness, lease.serverRandomness, masterKey, lease.licensee, licenseType,
                                    lease.orderId, lease.offlineValidFrom, lease.offlineValidUntil);
                        } else {
                            l = OfflineLease.createOnline(lease.leaseId, randomness, lease.serverRandomness, masterKey, lease.licensee, licenseType,
                                    lease.orderId);
                        }
                        // Both the signature check and the current-time validity check must pass.
                        // Otherwise the code logs the error and falls through to the final return
                        // null.
                        if (l.verifySignature() && l.isValidNow()) {
                            return l;
                        } else {
                            logger.error("Server signature validation failed!");
                        }

                    } else {
                        // An unsupported server protocol gets the console banner and the IDE
                        // notification, then returns null rather than throwing.
                        warnLicenseServerRequired();
                        notifyLicenseServerRequired();
                        return null;
                    }

                } else {
                    // Unlike validateConnection, here the failure is logged before the status
                    // message is stored.
                    handleFailure(lease);
                    setStatusMessage(lease);
                }
            } else {
                logger.warnEcho("FAILED to acquire lease from license server at URL " + rootUrl + ". HTTP response status code was " + response.statusCode + ".");
            }
        } catch (HttpHostConnectException e) {
            logger.warn("Unable to connect to LS! Connection attempt ended in HttpHostConnectException with message: " + e.toString());

        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * Null or empty values are ignored. Otherwise the value goes to the preferences store in the
     * preferred metadata directory.
     */
    private static void storePreference(String key, String value) {
        if (value != null && !value.isEmpty()) {
            PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).put(key, value);
        }
    }

    /**
     * Writes a console banner naming the running version; it is used together with
     * notifyLicenseServerRequired whenever the server protocol is unsupported.
     */
    private static void warnLicenseServerRequired() {
        logger.warnEcho("*******************");
        logger.warnEcho("*******************");
        logger.warnEcho("License Server 3 or newer required.");
        logger.warnEcho("JRebel {} does not support this License Server version.", RebelConf.getRebelVersion());
        logger.warnEcho("Contact your administrator to upgrade to License Server 3.");
        logger.warnEcho("*******************");
        logger.warnEcho("*******************");
    }

    private static void notifyLicenseServerRequired() {
        try {
            // Any exception from the notification is swallowed, so the caller still goes on to
            // throw its own LicenseException or return null.
            IDENotificationsFactory.getInstance().notify(
                    "License Server 3 or newer required",
                    "JRebel " + RebelConf.getRebelVersion() + " does not support this License Server version.\n" +
                        "Contact your administrator to upgrade to License Server 3.",
                    IDENotifications.IDENotificationLevel.ERROR, IDENotifications.IDENotificationType.LICENSE_SERVER);
        } catch (Exception e) {
            // notification failures are ignored
        }
    }

    /**
     * Generates a random Base64-encoded nonce.
     * @return Base64 string
     */
    private static String randomness() {
        byte[] buf = Base64Util.randomBytes(8);
        return Base64Util.encode(buf);
    }

    /**
     * Check availability of an Floating Seat.
     * @return true if pinging was succesful
     */
    public synchronized boolean reserveManagedSeat() {
        // Synchronized, so concurrent seat reservations on one client go out one at a time.
        // Returns true only for HTTP 200 with SUCCESS; a failed status is logged but does not
        // update statusMessage.
        logger.info("doReserveManagedSeat to {} ..", serverRootUrl);
        Request r = buildRequest(ApiConstants.LEASES_RESERVE_SEAT_PATH, serverRootUrl);
        try {
            logRequest(r);
            Response response = http.post(r);
            logResponse(response);

            if (response.statusCode == 200) {
                ServerMessage msg = new ServerMessage(response.body);
                if ("SUCCESS".equals(msg.status)) {
                    return true;
                } else {
                    handleFailure(msg);
                }
            } else {
                logger.warn("Server ping failed! (HTTP status code was " + response.statusCode + ")");
            }

        } catch (Exception e) {
            logger.error("Following error during license server ping: " + e.toString());
        }
        return false;
    }

    /**
     * Updates expiration of a lease.
     */
    boolean updateLease(OfflineLease l) {
        // The lease is extended only after HTTP 200, SUCCESS and a passing SignedPayloadBuilder
        // check of the server randomness against its signature. Any other outcome returns false
        // and leaves the lease unchanged.
        logger.info("updateLease to {} ..", serverRootUrl);
        try {
            Request r = buildRequest(String.format(ApiConstants.LEASE_PATH, l.getLeaseId().toString()), serverRootUrl);

            logRequest(r);
            Response response = http.post(r);
            logResponse(response);

            if (response.statusCode == 200) {
                ServerMessage msg = new ServerMessage(response.body);
                if ("SUCCESS".equals(msg.status)) {
                    if (SignedPayloadBuilder.verify(msg.serverRandomness, msg.signature)) {
                        l.extendValidity();
                        return true;
                    } else {
                        logger.warn("Signature validation failed!");
                    }
                } else {
                    handleFailure(msg);
                }
            } else {
                logger.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
            }

        } catch (Exception e) {
            logger.error("Following error during license server lease update: " + e.toString());
        }
        return false;
    }

    /**
     * Submit redeploy statistics.
     */
    boolean submitStatistics(StatisticsCollector.RedeployStatisticsEvent r, boolean quiet) {
        // Each call reports exactly one redeploy, with the event's turnaround time as the
        // duration.
        logger.trace("submitStatistics to {} ..", serverRootUrl);
        try {
            Request req = buildRequest(ApiConstants.STATISTICS_PATH, serverRootUrl);
            req.param(ApiConstants.REDEPLOYS_PARAM, "1");
            req.param(ApiConstants.DURATION_PARAM, Integer.toString(r.getTurnaroundTime()));

            logRequest(req);
            Response response = http.post(req);
            logResponse(response);

            // Success depends only on HTTP 200; the response body is not read.
            if (response.statusCode == 200) {
                return true;
            } else {
                // quiet suppresses logging for both HTTP and exception failures, but the false
                // result is the same either way.
                if (!quiet) {
                    logger.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
                }
            }
        } catch (Exception e) {
            if (!quiet) {
                logger.error("Unknown error when submitting statistics to license server. Error: " + e.toString());
            }
        }
        return false;
    }

    /**
     * @deprecated failover servers are no longer supported
     */
    @Deprecated
    void getFallback() {
        // Only reports: on SUCCESS it records a timestamp preference and logs the failover URL,
        // and the URL is not used for any request.
        logger.trace("getFallback to {} ..", serverRootUrl);
        try {
            // Sent as a GET, unlike the POST-based calls above.
            Request r = newRequest(ApiConstants.FAILOVER_PATH);

            logRequest(r);
            Response response = http.get(r);
            logResponse(response);

            if (response.statusCode == 200) {
                ServerMessage.Fallback f = new ServerMessage.Fallback(response.body);
                if ("SUCCESS".equals(f.status)) {
                    storePreference("license-server.failover-configured.timestamp", String.valueOf(System.currentTimeMillis()));
                    logger.infoEcho("Your License Server has configured a failover server at " + f.failoverUrl + ". Failover servers are no longer supported as of JRebel 7.0.0.");
                }
            }
        } catch (Exception e) {
            logger.error("Unable to get info about fallback licenses. Error: " + e.toString());
        }
    }

    final boolean deleteLease(OfflineLease lease) {
        logger.trace("deleteLease to {} ..", serverRootUrl);
        try {
            // The lease id fills the %s of the item path, and the request is sent as an HTTP
            // DELETE.
            Request r = newRequest(String.format(ApiConstants.LEASE_ITEM_PATH, lease.getLeaseId().toString()));

            logRequest(r);
            Response response = http.delete(r);
            logResponse(response);

            // Any status other than 200 counts as failure; the body is not read.
            if (response.statusCode != 200) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("Unable to delete lease. Exception " + e.getClass().getName() + " : " + e.getMessage());
        }

        return false;
    }

    final int getPendingStatus() {
        // Maps the server's client state to the same codes activationExceptionFor uses, without
        // the seat-reservation status. Any other outcome returns 12, the same code as
        // REBEL_CLIENT_PENDING.
        logger.info("getPendingStatus to {} ..", serverRootUrl);
        String encGuid = SecretProvider.getInstallationGuid();
        try {
            // The guid is URL-encoded because it becomes a path segment. The raw guid assigned
            // above stays in place if encoding throws.
            encGuid = URLEncoder.encode(SecretProvider.getInstallationGuid(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // won't happen
        }
        // The encoded guid is appended as one more path segment after the state path.
        Request r = buildRequest(ApiConstants.STATE_PATH + "/" + encGuid, serverRootUrl);
        try {
            logRequest(r);
            Response response = http.get(r);
            logResponse(response);

            if (response.statusCode == 200) {
                ServerMessage result = new ServerMessage(response.body);

                logger.debug("jsonStatusCode " + result.status);

                if ("REBEL_CLIENT_CONFIRMED".equals(result.status)) {
                    return 13;
                }

                if ("REBEL_CLIENT_PENDING".equals(result.status)) {
                    return 12;
                }

                if ("REBEL_CLIENT_TIMED_OUT".equals(result.status)) {
                    return 14;
                }

                if ("CONFIRMATION_EMAIL_FAILED".equals(result.status)) {
                    return 15;
                }

                if ("REBEL_CLIENT_ACTIVATED".equals(result.status)) {
                    return 16;
                }

                // An unknown status on a 200 logs here and then falls through to the HTTP warning
                // below as well, before returning 12.
                String error = "License server communication failed with result code: " + result.status;
                logger.warn(error);
            }
            String error = "License server connection failed. HTTP Status code was " + response.statusCode;
            logger.warn(error);
        } catch (Exception e) {
            String error = "License server connection failed with error: " + ThreadSleeper.describe(e);
            logger.warn(error);
        }
        return 12;
    }

    @Override
    public String toString() {
        // Used by the constructor's info log; the output includes the token and the installation
        // guid.
        return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
            .append("serverRootUrl", serverRootUrl)
            .append("token", token)
            .append("installationGuid", SecretProvider.getInstallationGuid())
            .toString();
    }

    /**
     * Null when the host was rejected or the URL could not be parsed.
     */
    public String getServerRootUrl() {
        return serverRootUrl;
    }

    /**
     * Shorthand for buildRequest against the client's current root URL.
     */
    private Request newRequest(String path) {
        return buildRequest(path, serverRootUrl);
    }

    private Request buildRequest(String path, String rootUrl) {
        // The URL is root + "/" + path, so a null root gives a URL starting with "null/".
        Request r = new Request(rootUrl + "/" + path);
        r.setTimeout(TIMEOUT_MS);

        // A single time value is read once and used both as the clientTime parameter and inside
        // the signed string, so the two always match.
        Calendar clientTime = Calendar.getInstance();

        String time = String.valueOf(clientTime.getTimeInMillis());

        r.param(ApiConstants.TOKEN_PARAM, token);
        r.param(ApiConstants.GUID_PARAM, SecretProvider.getInstallationGuid());
        r.param(ApiConstants.CLIENT_TIME_PARAM, time);
        r.param(ApiConstants.CLIENT_PROTOCOL_VERSION_PARAM, PROTOCOL_VERSION);
        r.param(ApiConstants.USERNAME_PARAM, RebelConf.getRebelUser());
        r.param(ApiConstants.REBEL_VERSION_PARAM, RebelConf.getRebelVersion());
        String definedUserId = com.talnolio.javarebel.LicenseConfig.getDefinedUserId();
        // The defined user id is sent only when it is non-empty.
        if (StringUtils.isNotEmpty(definedUserId)) {
            r.param(ApiConstants.DEFINED_USER_ID_PARAM, definedUserId);
        }
        // The signed string is the installation guid, ";" and the client time in milliseconds. Its
        // bytes come from the platform default charset via getBytes().
        String timestampedInstallationNonce = SecretProvider.getInstallationGuid() + ";" + time;
        logger.trace("Signing the string: {}", timestampedInstallationNonce);
        r.param(ApiConstants.SIGNATURE_PARAM, Base64Util.encode(LicenseSigner.sign(timestampedInstallationNonce.getBytes())));
        return r;
    }

    private static String signString(String nonce) {
        // Same guid;value format as the signature in buildRequest, but it signs a caller-supplied
        // nonce instead of the current time.
        String timestampedInstallationNonce = SecretProvider.getInstallationGuid() + ";" + nonce;
        logger.trace("Signing the string: {}", timestampedInstallationNonce);
        return Base64Util.encode(LicenseSigner.sign(timestampedInstallationNonce.getBytes()));
    }

    private static void handleFailure(ServerMessage msg) {
        // The two failover statuses are logged quietly at debug and info level. Every other status
        // is echoed as a warning with the server's detail message.
        if ("FAILOVER_NOT_CONFIGURED".equals(msg.status)) {
            logger.debug(StatusMessages.messageFor(msg.status));
        } else if ("FAILOVER_UNALLOWED".equals(msg.status)) {
            logger.info(StatusMessages.messageFor(msg.status));
        } else {
            logger.warnEcho(StatusMessages.messageWithDetail(msg.status, msg.message));
        }
    }

    private void setStatusMessage(ServerMessage msg) {
        // Combines the status code and the server message through StatusMessages;
        // validateConnection and getLicenseStatus prefix their thrown errors with this text.
        this.statusMessage = StatusMessages.messageWithDetail(msg.status, msg.message);
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    private static boolean isProtocolSupported(String serverProtocolVersion) {
        // Accepts exactly "1.0" or the client's own "1.1". Null or any other value, such as "2.0",
        // is rejected.
        if (serverProtocolVersion != null &&
                (serverProtocolVersion.equals("1.0") || serverProtocolVersion.equals(PROTOCOL_VERSION))) {
            logger.debug("License server protocol 1.0+.");
            return true;
        }
        return false;
    }

    private static void logRequest(Request r) throws MalformedURLException, UnsupportedEncodingException {
        // urlWithParams can throw the declared exceptions, which callers catch with their generic
        // handlers and so treat as request failures.
        logger.trace("HTTP request that we're sending: {}", r.urlWithParams().toExternalForm());
    }

    private static void logResponse(Response response) {
        logger.trace("Server response received. Response body: {} ; status code: {}", response.body, response.statusCode);
    }

    public boolean isConfigured() {
        // False whenever the constructor nulled the root, so callers can check this before making
        // any request.
        return serverRootUrl != null;
    }
}
