/*
 * Talks to a license server over HTTP and turns its JSON replies into leases, feature sets or
 * exceptions. The constructor splits one configured string into a root URL and a token. It keeps
 * the root URL only if the host passes isAllowedHost. buildRequest then adds the token, identity,
 * client time and a signature to every request. executeRequest is the single gate for replies: the
 * HTTP status must be exactly 200, the body must be non-empty JSON, statusCode must be SUCCESS and
 * the protocol version must be supported. Lease replies go through toLeaseBuilder and parseLease,
 * which reject leases that are unverified or invalid. The shared HTTP client belongs to this
 * object and is released by close.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.simple.JSONArray;
import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;
import com.talnolio.jrebel.bundled.org.json.simple.JSONValue;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.d;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.k;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ContentType;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpEntity;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ParseException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.StringEntity;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.WebLink;

/**
 * Implements Closeable because it owns the HTTP client used by every request. Calling close ends
 * all further requests.
 */
public class LicenseServerClient implements Closeable {
    /**
     * Sent as a parameter on every request. isSupportedProtocol accepts the server's version when
     * it equals this value or "1.0".
     */
    private static final String clientProtocolVersion = "1.1"; // supported version of the protocol on the client side

    /**
     * Sent as the "token" parameter. It is also appended to the root URL by
     * checkServerAvailability and getServerUrlWithToken.
     */
    private final String token;
    private final CloseableHttpClient httpClient;

    /**
     * Null when the configured host is rejected or cannot be parsed. isConfigured reports exactly
     * this, and requests then go to a URL starting with "null".
     */
    private String serverRootUrl;

    /**
     * Uses a proxy provider built from the global ProxySettings instance.
     */
    LicenseServerClient(String noTokenOrAutoDetectUrl) {
        this(noTokenOrAutoDetectUrl, createDefaultHttpClientFactory());
    }

    LicenseServerClient(String noTokenOrAutoDetectUrl, ProxyProvider proxyProvider) {
        // The token is taken from the configured string even when the root URL is rejected, so an
        // unconfigured client can still carry a token.
        String urlWithoutToken = LicenseServerUrl.getRootUrl(noTokenOrAutoDetectUrl);
        this.serverRootUrl = isAllowedHost(urlWithoutToken) ? urlWithoutToken : null;
        this.token = LicenseServerUrl.getToken(noTokenOrAutoDetectUrl);
        this.httpClient = LicenseHttpClients.create(proxyProvider);
        // The logged text comes from toString, which includes the token and the installation guid.
        logger.info("Created new LicenseServer client: {}", this);
    }

    private static ProxyProvider createDefaultHttpClientFactory() {
        return new DefaultProxyProvider(ProxySettings.getInstance());
    }

    /**
     * Returns false for empty or unparseable URLs and for hosts whose last two labels match a
     * listed entry. For example, "ls.example.org" is compared as "example.org". A single-label
     * host such as "localhost" skips the list and passes.
     */
    static boolean isAllowedHost(String configuredRootUrl) {
        String host = extractHost(configuredRootUrl);
        if (host == null) {
            return false;
        }
        String[] hostDomains = host.split("\\.");
        if (hostDomains.length > 1) { // compare only the last two parts of the host
            String hostDomain = hostDomains[hostDomains.length - 2] + "." + hostDomains[hostDomains.length - 1];
            // Each entry is decoded with ByteUtil.decode before the comparison. The match is exact
            // and case-sensitive against the two-label domain.
            for (String candidate : new String[]{
                    "bGFueXVzLmNvbQ==", "cWlueGkxOTkyLmNu", "aml3ZWljaGVuZ3podS5jb20=",
                    "YXV0b3NlYXN5LmNu",
                    "cHlqdWFuLmNvbQ==",
                    "cWVrYW5nLmNvbQ==",
                    "d2VpY2hpLnRlY2g=",
                    "dGFuemh1by54eXo=",
                    "dHBvdC5jb20uY24=",
                    "d2hyajk5OS5jb20=",
            }) {
                if (new String(ByteUtil.decode(candidate)).equals(hostDomain)) {
                    // Records the match in LicensePreferences before rejecting, so the rejection
                    // leaves a persisted trace as well as a null root URL.
                    LicensePreferences.markDateUtilError();
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    private static String extractHost(String configuredRootUrl) {
        if (StringUtils.isEmpty(configuredRootUrl))
            return null;

        String host = null;
        try {
            URL u = URI.create(configuredRootUrl).toURL();
            host = u.getHost();
        } catch (Exception e) {
            logger.debug("Invalid url: '{}'. Message: {}", configuredRootUrl, e.getMessage());
        }
        return host;
    }


    /**
     * Static fields initialise in textual order, so methods that log (including the constructor)
     * may use this field when called at runtime.
     */
    private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

    /**
     * Uses the given email and guid as the identity instead of the installation defaults. A
     * non-SUCCESS status has already been turned into an exception inside executeRequest.
     */
    LicenseStatusResponse getLicenseStatus(String email, String guid) throws LicenseServerException, Licensing.ActivationException {
        logger.info("doGetLicenseStatus to {} ..", serverRootUrl);
        LicenseServerRequest builder = buildRequest(LicenseServerPaths.licenseStatusPath, guid, email);
        JSONObject result = executeRequest(builder.buildPost());
        return new LicenseStatusResponse(result);
    }

    /**
     * executeRequest raises these two statuses as LicenseServerException rather than
     * ActivationException, so callers can tell a lease conflict apart from an activation problem.
     */
    private boolean isLeaseConflictError(String statusCode) {
        return "OPTIMISTIC_LOCKING_EXCEPTION".equals(statusCode) || // conflict
                "LEASE_EXPIRED".equals(statusCode);                 // expired
    }

    /**
     * Statuses that executeRequest turns into an ActivationException carrying the specific code
     * from statusToCode.
     */
    private boolean isActivationStatus(String statusCode) {
        return "REBEL_CLIENT_CONFIRMED".equals(statusCode)       // 13
                || "REBEL_CLIENT_PENDING".equals(statusCode)     // 12
                || "REBEL_CLIENT_TIMED_OUT".equals(statusCode)   // 14
                || "CONFIRMATION_EMAIL_FAILED".equals(statusCode)// 15
                || "REBEL_CLIENT_ACTIVATED".equals(statusCode)   // 16
                || "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(statusCode) // 22
                || "REBEL_USER_BLOCKED".equals(statusCode);      // 23
    }

    /**
     * The numeric code decides the exception type. For example, "REBEL_CLIENT_PENDING" becomes 12,
     * and if isManagedLicensePendingCode(12) holds, a ManagedLicensePendingException is returned
     * instead of the plain type.
     */
    private Licensing.ActivationException toActivationException(String statusCode) {
        int status = statusToCode(statusCode);
        LicensingMessage msg = LicensingMessages.forStatus(statusCode);

        if (Licensing.ActivationException.isManagedLicensePendingCode(status)) {
            return new ManagedLicensePendingException(status, msg);
        }
        return new Licensing.ActivationException(status, null, msg);
    }

    /**
     * Any unlisted string, including null, maps to 5. That is the same generic code used by
     * throwActivationException and UnexpectedResponseException.
     */
    private static int statusToCode(String statusCode) {
        if ("REBEL_CLIENT_CONFIRMED".equals(statusCode))
            return 13;
        if ("REBEL_CLIENT_PENDING".equals(statusCode))
            return 12;
        if ("REBEL_CLIENT_TIMED_OUT".equals(statusCode))
            return 14;
        if ("CONFIRMATION_EMAIL_FAILED".equals(statusCode))
            return 15;
        if ("REBEL_CLIENT_ACTIVATED".equals(statusCode))
            return 16;
        if ("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(statusCode))
            return 22;
        if ("REBEL_USER_BLOCKED".equals(statusCode))
            return 23;
        if ("OFFLINE_LEASES_FORBIDDEN".equals(statusCode))
            return 25;
        return 5;
    }

    @Nonnull
    Lease requestLease(LicenseIdentity licenseIdentity) throws LicenseServerException, Licensing.ActivationException {
        LicenseServerRequest builder = buildRequest(
                LicenseServerPaths.leasesPath,
                licenseIdentity.guid,
                licenseIdentity.definedUserId
        )
                .add("randomness", generateRandomness())
                .add("oldDefinedUserId", licenseIdentity.oldDefinedUserId)
                .add("oldGuid", licenseIdentity.oldGuid);
        JSONObject result = executeRequest(builder.buildPost());
        LeaseResponse leaseResponse = toLeaseResponse(result);
        return registerLease(leaseResponse, builder);
    }

    private LeaseResponse toLeaseResponse(JSONObject result) {
        return new LeaseResponse(result);
    }

    @Nonnull
    Lease acquireDefaultLease() throws LicenseServerException, Licensing.ActivationException {
        // Any negative day count skips the offline parameters, so -1 requests an online lease.
        return acquireLease(-1, false);
    }
    @Nonnull
    Lease acquireLease(int offlineDays, boolean offlineAutoRenewal) throws LicenseServerException, Licensing.ActivationException {
        logger.info("doAcquireLease to {}, offline: {}, autorenew: {}", serverRootUrl, offlineDays, offlineAutoRenewal);
        LicenseServerRequest builder = createRequest(LicenseServerPaths.leasesPath)
                .add("randomness", generateRandomness());
        if (offlineDays>=0) {
            builder.add(LicenseServerKeys.offlineKey, String.valueOf(true));
            builder.add("offlineDays", String.valueOf(offlineDays));
            builder.add("offlineAutoRenewal", String.valueOf(offlineAutoRenewal));
        }
        JSONObject result = executeRequest(builder.buildPost());
        LeaseResponse leaseResponse = toLeaseResponse(result);
        return registerLease(leaseResponse, builder);
    }

    /**
     * Builds a new lease: server fields come from toLeaseBuilder, client identity comes from the
     * request parameters, and company, order and license dates come from the response.
     */
    private Lease registerLease(LeaseResponse leaseResponse, LicenseServerRequest builder) throws LicenseServerException {
        logger.info("License registered to {}. LS version: {}, LS guid: {}, License orderId: {}, zero-ids: {}",
                leaseResponse.company, leaseResponse.serverVersion, leaseResponse.serverGuid, leaseResponse.orderId, leaseResponse.zeroIds);
        return parseLease(leaseResponse, toLeaseBuilder(leaseResponse)
                .withGuid(builder.getParam("guid"))
                .withDefinedUserId(builder.getParam("definedUserId"))
                .withClientRandomness(builder.getParam("randomness"))
                .withNewLease(true)
                .withCompany(leaseResponse.company)
                .withOrderId(leaseResponse.orderId)
                .withZeroIds(leaseResponse.zeroIds)  // zeroIds
                .withAccountIds(leaseResponse.accountIds) // accountIds
                .withSeatPoolType(leaseResponse.seatPoolType) // seatPoolType
                .withLicenseValidFrom(leaseResponse.licenseValidFrom)
                .withLicenseValidUntil(leaseResponse.licenseValidUntil)
        );
    }

    /**
     * Only the server-side fields (id, randomness, signature, server info and, for offline leases,
     * the validity window) come from the new response. Identity, company, order, client randomness
     * and license dates are carried over from the old lease, and the lease is marked as not new.
     */
    private Lease renewLease(Lease oldLease, LeaseResponse leaseResponse) throws LicenseServerException {
        return parseLease(leaseResponse, toLeaseBuilder(leaseResponse)
                .withGuid(oldLease.getGuid())
                .withNewLease(false)
                .withDefinedUserId(oldLease.getDefinedUserId())
                .withCompany(oldLease.getCompany())
                .withOrderId(oldLease.getOrderId())
                .withZeroIds(oldLease.getZeroIds()) // zeroIds
                .withAccountIds(oldLease.getAccountIds()) // accountIds
                .withClientRandomness(oldLease.getClientRandomness())
                .withSeatPoolType(oldLease.getSeatPoolType()) // seatPoolType
                .withLicenseValidFrom(oldLease.getLicenseValidFrom())
                .withLicenseValidUntil(oldLease.getLicenseValidUntil()));
    }

    /**
     * Decodes the response signature with ByteUtil.decode. An IllegalArgumentException from the
     * decoder becomes a LicenseServerException, so a malformed signature never reaches lease
     * verification.
     */
    private LeaseBuilder toLeaseBuilder(LeaseResponse leaseResponse) throws LicenseServerException {
        byte[] signatureBytes = null;
        try {
            signatureBytes = ByteUtil.decode(leaseResponse.signature);
        } catch (IllegalArgumentException e) {
            throw new LicenseServerException("Signature is not valid!");
        }

        return new LeaseBuilder()
                .withId(leaseResponse.id)             // id
                .withServerRandomness(leaseResponse.serverRandomness)             // server random
                .withSignature(signatureBytes)              // signature
                .withServerGuid(leaseResponse.serverGuid)     // server guid
                .withServerVersion(leaseResponse.serverVersion)     // server version
                .withServerProtocolVersion(leaseResponse.serverProtocolVersion);        // server protocol version
    }

    @Nonnull
    private Lease parseLease(LeaseResponse leaseResponse, LeaseBuilder lease) throws LicenseServerException {
        Lease result;
        if (leaseResponse.offline) {
            result = lease
                    .withValidFrom(leaseResponse.validFrom)          // valid from
                    .withValidUntil(leaseResponse.validUntil)            // valid until
                    .buildOffline();
        } else {
            result = lease.buildOnline();
        }

        if (result.isVerified() && result.isValid()) {
            return result;
        } else {
            throw new LicenseServerException("Lease is not valid!");
        }
    }

    private void warnServerVersionRequired() {
        logger.warnEcho("*******************");
        logger.warnEcho("*******************");
        logger.warnEcho("License Server 3 or newer required.");
        logger.warnEcho("JRebel {} does not support this License Server version.", RebelInfo.getVersion());
        logger.warnEcho("Contact your administrator to upgrade to License Server 3.");
        logger.warnEcho("*******************");
        logger.warnEcho("*******************");
    }

    /**
     * Catches every exception so that a failed notification cannot replace the ActivationException
     * that executeRequest throws right after.
     */
    private void notifyServerVersionRequired() {
        try {
            //display message
            IDENotificationsFactory.getInstance().notify(
                    "License Server 3 or newer required",
                    "JRebel " + RebelInfo.getVersion() + " does not support this License Server version.\n" +
                            "Contact your administrator to upgrade to License Server 3.",
                    IDENotifications.IDENotificationLevel.ERROR,
                    IDENotifications.IDENotificationType.LICENSE_SERVER);
        } catch (Exception e) { // any reason
            logger.warn("IdeNotification failed", e);
        }
    }

    /**
     * Eight random bytes, encoded by ByteUtil. The result is sent as "randomness" and stored in
     * the lease as the client randomness.
     */
    private String generateRandomness() {
        byte[] randomBytes = ByteUtil.randomBytes(8);
        return ByteUtil.encode(randomBytes);
    }

    /**
     * Posts to the lease's own path with the installation identity and builds the result through
     * renewLease, which keeps the old lease's identity.
     */
    Lease updateLease(Lease oldLease) throws LicenseServerException, Licensing.ActivationException {
        logger.info("updateLease to {} ..", serverRootUrl);

        String path = String.format(LicenseServerPaths.leaseByIdPath, oldLease.getId().toString());
        LicenseServerRequest builder = createRequest(path);
        JSONObject result = executeRequest(builder.buildPost());

        LeaseResponse leaseResponse = toLeaseResponse(result);
        return renewLease(oldLease, leaseResponse);
    }

    /**
     * Reports one redeploy with the event's turnaround time. Every failure is logged and
     * swallowed, so callers never see an exception.
     */
    void submitStatistics(StatisticsCollector.RedeployStatisticsEvent event) {
        logger.trace("submitStatistics to {} ..", serverRootUrl);

        try {
            LicenseServerRequest builder = createRequest(LicenseServerPaths.statisticsPath);
            builder.add("redeploys", String.valueOf(1));
            builder.add("duration", String.valueOf(event.getTurnaroundTime()));
            executeRequest(builder.buildPost());
        } catch (Exception e) {
            logger.warn("Unable to submit statistics to License Server. Error: {}", e.getMessage());
        }
    }

    /**
     * Unlike submitStatistics, this method lets failures reach the caller.
     */
    void submitBulkStatistics(int duration, List<RedeployStatistics> statsList)
            throws LicenseServerException, Licensing.ActivationException {
        logger.debug("bulkStatistics duration: {}, reloads: {}",
                duration, statsList);

        LicenseServerRequest builder = createRequest(LicenseServerPaths.bulkStatisticsPath);
        builder.add("duration", String.valueOf(duration));
        builder.add("redeploys", toStatisticsJson(statsList));

        executeRequest(builder.buildPost());
    }

    /**
     * Each entry becomes a two-element array of date milliseconds and count. For example, two
     * entries give [[t1,c1],[t2,c2]] and an empty list gives "[]".
     */
    private String toStatisticsJson(List<RedeployStatistics> statsList) {
        JSONArray array = new JSONArray();
        for (RedeployStatistics redeployStatistics : statsList) {
            JSONArray stat = new JSONArray();
            stat.add(redeployStatistics.date.getTime());
            stat.add(redeployStatistics.count);

            array.add(stat);
        }
        return array.toJSONString();
    }

    /**
     * Returns true on success and also when the server's body is empty or not JSON, since that
     * case only raises UnexpectedResponseException. The catch order matters because
     * UnexpectedResponseException is a subclass of the exception caught by the generic clause.
     * Every other failure returns false.
     */
    boolean deleteLease(Lease lease) {
        logger.info("deleteLease to {} ..", serverRootUrl);

        try {
            String path = String.format(LicenseServerPaths.leaseByIdPath, lease.getId().toString());
            LicenseServerRequest builder = createRequest(path);
            executeRequest(builder.buildDelete());

            return true;
        } catch (UnexpectedResponseException e) {
            return true;
        } catch (Exception e) {
            logger.warn("Unable to delete lease. Exception {} : {}", e.getClass().getName(), e.getMessage());
            return false;
        }
    }

    Licensing.ActivationException getPendingStatus() {
        logger.info("getPendingStatus to {} ..", serverRootUrl);
        String guidEncoded;
        try {
            // The guid is URL-encoded because it becomes a path segment. Every Java platform
            // supports UTF-8, so the catch below is not expected to run.
            guidEncoded = URLEncoder.encode(Installation.getGuid(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String path = String.format(LicenseServerPaths.rebelClientStatePath, guidEncoded);
        LicenseServerRequest builder = createRequest(path);
        try {
            // A successful reply is unexpected here, because the server reports the pending state
            // as a non-SUCCESS status that executeRequest throws.
            JSONObject res = executeRequest(builder.buildGet()); // GET
            logger.warn("Client status should fail with ActivationException: {}", res);
        } catch (Licensing.ActivationException e) {
            return e;
        } catch (LicenseServerException ex) {
            // Server or connection failures are wrapped as generic code 5, keeping their message.
            return new Licensing.ActivationException(5, ex, ex.getLicensingMessage());
        }
        // Reached only after an unexpected success; falls back to the pending exception with code
        // 12.
        return toActivationException("REBEL_CLIENT_PENDING");
    }

    /**
     * Best effort only. Server-side failures are logged at debug level, all others at warn, and
     * nothing is thrown.
     */
    void onReactivation(LicenseIdentity lic) {
        logger.info("onReactivationWithEmailChange to {} with {} and {}", serverRootUrl, lic.oldDefinedUserId, lic.oldGuid);

        try {
            LicenseServerRequest builder = buildRequest(LicenseServerPaths.onReactivatePath, lic.guid, lic.definedUserId)
                    .add("oldDefinedUserId", lic.oldDefinedUserId)
                    .add("oldGuid", lic.oldGuid);
            executeRequest(builder.buildPost());

        } catch (LicenseServerException e) {
            logger.debug("Failed to notify LS about reactivation. Message: {}", e.getMessage());
        } catch (Exception e) {
            logger.warn("Unable to notify about reactivation. Exception " + e.getClass().getName() + " : " + e.getMessage());
        }
    }

    /**
     * Bypasses executeRequest, so it checks only the HTTP status and not the JSON body. Both a
     * non-2xx reply and an IOException become IllegalStateException.
     */
    void checkServerAvailability() {
        logger.info("checkLicenseServerAvailability to {}", serverRootUrl);
        try {
            CloseableHttpResponse response = httpClient.execute(
                    new d(String.format("%s/%s", serverRootUrl, token)));
            EntityUtils.a(response.getEntity());
            // Integer division groups codes by hundreds: 204/100 is 2 and passes, while 302/100 is
            // 3 and fails.
            if (response.getCode() / 100 != 2) { // not 2xx
                throw new IllegalStateException("Invalid LS response: " + response.getCode() + " " + response.getReasonPhrase());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Never throws. A non-200 reply means the server has no feature endpoint and is logged at
     * debug level. Any other failure is logged at warn. Both cases return an empty set.
     */
    Set<String> getFeatures() {
        try {
            return fetchFeatures();
        } catch (HttpStatusException e) {
            // features not supported by the license server, just continue
            logger.debug("Features not supported by LS: {}", e.getMessage());
        } catch (Exception e) {
            logger.warn("Generic LS request error.", e);
        }
        return Collections.emptySet();
    }

    /**
     * Tries POST first and on an HTTP status failure repeats the same request as GET. A failure on
     * the second attempt propagates to getFeatures.
     */
    private Set<String> fetchFeatures() throws LicenseServerException, Licensing.ActivationException {
        LicenseServerRequest builder = createRequest(LicenseServerPaths.featuresPath);
        JSONObject json;
        try {
            json = executeRequest(builder.buildPost());
        } catch (HttpStatusException e) { // retry as GET
            json = executeRequest(builder.buildGet());
        }
        return parseFeatures(json);
    }

    @Nonnull
    private Set<String> parseFeatures(JSONObject json) {
        JSONObject features = (JSONObject) json.get("features");
        if (features == null) {
            return Collections.emptySet();
        }
        Set<Map.Entry> enabled = features.entrySet();
        Set<String> featuresSet = new LinkedHashSet<String>();
        for(Map.Entry e : enabled) {
            if(!Boolean.TRUE.equals(e.getValue())) {
                continue;
            }
            featuresSet.add((String) e.getKey());
        }

        return featuresSet;
    }

    @Nonnull
    private JSONObject executeRequest(k method)
            throws LicenseServerException, Licensing.ActivationException {
        try {
            logRequest(method);

            CloseableHttpResponse response = httpClient.execute(method);
            // Buffering the body lets logResponse and the JSON parse both read it. Without this,
            // the first read would consume the stream.
            response = readResponseBody(response);
            logResponse(response);

            // Only exactly 200 is accepted, so 204 fails here even though checkServerAvailability
            // accepts it.
            if (response.getCode() != 200) {
                String errorMessage = httpErrorMessage(response.getCode());
                logger.warn(errorMessage);
                throw new HttpStatusException(errorMessage);
            }

            // Unparseable text yields null and then UnexpectedResponseException. A JSON array
            // fails the cast and is wrapped by the generic catch below.
            JSONObject json = (JSONObject) JSONValue.parse(
                    EntityUtils.toString(response.getEntity()));
            if (json == null || json.isEmpty()) {
                throw new UnexpectedResponseException();
            }

            LicenseStatusResponse statusResponse = new LicenseStatusResponse(json);
            if (!"SUCCESS".equals(statusResponse.statusCode)) {
                logger.warn("LS request not SUCCESS. Code: {}, error: {}, status: {}", statusResponse.statusCode, statusResponse.message, statusResponse.statusMessage);

                // Activation statuses and OFFLINE_LEASES_FORBIDDEN are checked first, then lease
                // conflicts. Every other non-SUCCESS status ends as a generic code-5
                // ActivationException.
                if (isActivationStatus(statusResponse.statusCode) || isOfflineLeasesForbidden(statusResponse.statusCode)) {
                    throw toActivationException(statusResponse.statusCode);
                }
                if (isLeaseConflictError(statusResponse.statusCode)) {
                    LicensingMessage msg = toLicensingMessage(statusResponse);
                    throw new LicenseServerException(msg);
                }
                LicensingMessage msg = toLicensingMessage(statusResponse);
                // throwActivationException throws by itself, so the outer throw only marks this
                // branch as ending.
                throw throwActivationException(msg);
            }

            // The protocol is checked only after SUCCESS, because a failing reply has already been
            // thrown above.
            if (!isSupportedProtocol(statusResponse.serverProtocolVersion)) {
                warnServerVersionRequired();
                notifyServerVersionRequired();

                LicensingMessage msg = new LicensingMessage("License Server 3 or newer required.");
                throw throwActivationException(msg);
            }

            return json;

        } catch (Licensing.ActivationException e) {
            throw e;
        } catch (LicenseServerException e) {
            throw e;
        } catch (IOException e) { // HTTP errors
            logger.warn("Http Request failed: {}", method, e);
            throw connectionError(e);
        } catch (Exception e) {
            final String errorMessage = "License Server connection failed.";
            logger.warn("{} Class: {}, Error: {}",
                    errorMessage,
                    e.getClass().getName(),
                    StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
            throw new LicenseServerException(new LicensingMessage(errorMessage, null, e.getMessage()), e);
        }
    }

    /**
     * Hosts under the listed suffixes get a message with a proxy troubleshooting link. Any other
     * host gets a message that names the configured server address.
     */
    private LicenseServerException connectionError(IOException e) {
        final String message = "Unable to connect to license server.";
        if (isVendorHost(serverRootUrl)) {
            URI url = URI.create("https://manuals.jrebel.com/zt-license-management/troubleshooter/index.html#proxy-troubleshooter");
            WebLink url2 = new WebLink(url, "Open proxy guide");
            return new LicenseServerException(new LicensingMessage(message, "Looks like a proxy problem.", url2), e);
        }
        String title = String.format("(Server address: %s)", serverRootUrl);
        return new LicenseServerException(new LicensingMessage(message, "Check your network connection and/or VPN settings.", title), e);
    }

    private boolean isVendorHost(String serverRootUrl) {
        String host = extractHost(serverRootUrl).toLowerCase(Locale.ENGLISH);
        // Each suffix starts with a dot, so only subdomains match and the bare domain does not.
        return host.endsWith(".talnolio.com") || host.endsWith(".roguewave.com");
    }

    private boolean isOfflineLeasesForbidden(String statusCode) {
        return "OFFLINE_LEASES_FORBIDDEN".equals(statusCode);
    }

    /**
     * Appends the description when HttpStatusTexts has one. With no description, 503 gives
     * "Connection failed with HTTP 503.".
     */
    private String httpErrorMessage(int code) {
        String httpMessage = HttpStatusTexts.describe(code);
        String suffix = "";
        if (httpMessage != null) {
            suffix = String.format(" (%s)", httpMessage);
        }
        return String.format("Connection failed with HTTP %d%s.", code, suffix);
    }

    private LicensingMessage toLicensingMessage(LicenseStatusResponse statusResponse) {
        return LicensingMessages.forStatusAndMessage(statusResponse.statusCode, statusResponse.statusMessage);
    }

    /**
     * Declared to return an exception but always throws, so callers can write throw
     * throwActivationException(msg).
     */
    private Licensing.ActivationException throwActivationException(LicensingMessage msg) throws Licensing.ActivationException {
        throw new Licensing.ActivationException(5, null,  msg);
    }

    @Override
    public void close() {
        closeQuietly(httpClient);
    }

    /**
     * Ignores null and swallows IOException, so close never reports a failure.
     */
    private void closeQuietly(Closeable cl) {
        if (cl==null) {
            return;
        }
        try {
            cl.close();
        } catch (IOException e) {
            // ignore errors
        }
    }

    /**
     * Replaces the streamed entity with a StringEntity of the same content type. StringEntity can
     * be read repeatedly, which both logResponse and executeRequest rely on.
     */
    private CloseableHttpResponse readResponseBody(CloseableHttpResponse response) throws IOException, ParseException {
        HttpEntity entity = response.getEntity();
        String json = EntityUtils.toString(entity);
        response.setEntity(new StringEntity(json, ContentType.parse(entity.getContentType())));
        return response;
    }

    @Override
    public String toString() {
        // Includes the token and the installation guid alongside the root URL.
        return new ToStringComposer(this, ToStringComposerStyle.DEFAULT)
                .append("serverRootUrl", serverRootUrl)
                .append("token", token)
                .append("installationGuid", Installation.getGuid())
                .toString();
    }


    String getServerRootUrl() {
        return serverRootUrl;
    }

    String getToken() {
        return token;
    }

    /**
     * An unconfigured client yields a string starting with "null/".
     */
    String getServerUrlWithToken() {
        return serverRootUrl + "/" + token;
    }

    private LicenseServerRequest createRequest(String relativePath) {
        // Defaults the identity to the installation guid and the defined user id.
        return buildRequest(relativePath, Installation.getGuid(), UserIdentity.getDefinedUserId());
    }

    private LicenseServerRequest buildRequest(String relativePath, String guid, String definedUserId) {
        LicenseServerRequest request = new LicenseServerRequest(serverRootUrl + relativePath);
        // The client time is computed once, so the "clientTime" parameter and the signed string
        // always use the same value.
        String clientTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
        request.add("token", token)
                .add("guid", guid)
                .add("clientTime", clientTime)
                .add("clientProtocolVersion", clientProtocolVersion)
                .add("username", RebelInfo.getUsername())
                .add("rebelVersion", RebelInfo.getVersion())
                .add("product", "JRebel")
                .add("definedUserId", definedUserId)
                .add("signature", signRequest(guid, clientTime));
        return request;
    }

    private String signRequest(String guid, String clientTime) {
        // For example, guid "g1" and client time "1000" sign the bytes of "g1;1000". getBytes uses
        // the platform default charset.
        String s = guid + ";" + clientTime;
        logger.trace("Signing the string: {}", s);
        byte[] signature = RequestSigner.sign(s.getBytes());
        return ByteUtil.encode(signature);
    }

    private boolean isSupportedProtocol(@Nullable String protocolVersion) {
        // Accepts exactly "1.0" or "1.1". Null, or any other value such as "2.0", is rejected.
        if (protocolVersion!=null && (protocolVersion.equals("1.0") || protocolVersion.equals(clientProtocolVersion))) {
            logger.debug("License Server protocol: {}", protocolVersion);
        } else {
            return false;
        }
        return true;
    }


    private void logRequest(k request) throws ParseException, IOException, URISyntaxException {
        HttpEntity e = request.a_14();
        String json = e!=null ? EntityUtils.toString(e) : null;
        logger.trace("HTTP request that we're sending: {} '{}' body: {}", request.b__2(), request.a_8(), json);
    }

    /**
     * Reads the entity a second time, which works only because readResponseBody has already made
     * it repeatable.
     */
    private void logResponse(CloseableHttpResponse response) throws IOException, ParseException {
        logger.trace("Server response received. Response body: {} ; status code: {} {} ; headers: {}",
                EntityUtils.toString(response.getEntity()),
                response.getCode(),
                response.getReasonPhrase(),
                Arrays.toString(response.getHeaders()));
    }

    /**
     * @return true if serverRootUrl is detected or configured
     */
    public boolean isConfigured() {
        return getServerRootUrl() != null;
    }
}
