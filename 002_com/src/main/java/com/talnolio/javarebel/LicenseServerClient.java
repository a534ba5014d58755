/*
 * Talks to a license server over HTTP for the licensing code. The constructor splits the
 * configured URL into a server root and a trailing token, and drops the root when its host matches
 * a built-in block list. Every call except checkAvailability builds its request through
 * buildRequest, which adds the common parameters and a signature over guid and client time. The
 * request then runs through execute, which applies a LicenseResponseHandler and unwraps the
 * licensing exceptions it reports. Lease calls turn the JSON reply into an ExtendedLicenseResponse
 * and then a LicenseDto, whose signature and validity are checked before it is returned; the one
 * HTTP client is shared by all calls until close.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpEntity;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ProtocolException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.talnolio.jrebel.bundled.org.json.JSONArray;
import com.talnolio.jrebel.bundled.org.json.JSONObject;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.WebLink;

public class LicenseServerClient implements Closeable {

    static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

    /**
     * Sent as clientProtocolVersion on every request built by buildRequest.
     */
    private static final String PROTOCOL_VERSION = "1.1";

    /**
     * Last path segment of the configured URL; sent as the "token" parameter and appended to the
     * root for the availability probe.
     */
    private final String token;
    private final CloseableHttpClient httpClient;
    /**
     * Left null when the host is blocked or cannot be parsed, which hasServerUrl reports as false.
     */
    private String serverRootUrl;

    /**
     * Added after the standard parameters on every request; setExtraParams replaces this map with
     * the caller's map.
     */
    private Map<String, String> extraParams = new HashMap<>();

    private static UriConnectionFactory createDefaultTransport() {
        return new ProxySelector2(ProxyManager.getLicensingProxy());
    }

    public boolean hasServerUrl() {
        return getServerRootUrl() != null;
    }

    LicenseServerClient(String servletRootUrl) {
        this(servletRootUrl, createDefaultTransport());
    }

    LicenseServerClient(String servletRootUrl, UriConnectionFactory transport) {
        LOG.debug("Creating new LicenseServer client for: {}", servletRootUrl);

        // The root and token are kept apart, and getServerAddress joins them again as root + "/" +
        // token.
        String rootUrl = PathUtils.getParentPath(servletRootUrl);
        // A blocked host leaves the client without a server URL instead of failing construction.
        this.serverRootUrl = isAllowedHost(rootUrl) ? rootUrl : null;
        this.token = PathUtils.getFileName(servletRootUrl);
        this.httpClient = HttpClientFactory2.createClient(transport);
        LOG.info("Created new LicenseServer client: {}", this);
    }

    /**
     * Runs three passes over encoded lists; a match in any pass records the block in
     * LicensingSettings and returns false, while a URL with no parsable host returns false without
     * recording anything.
     */
    static boolean isAllowedHost(String urlStr) {
        String host = extractHost(urlStr);
        if (host == null) {
            return false;
        }
        String[] blockedHosts = new String[] {
            "NDcuOTQuMTEuOTY=", "NDcuMjQzLjEwMS4xODk=", "MTE2LjIwNS4xMzMuNA==", "MTM5LjE5OS44OS4yMzk=", "MTc1LjYuMTQwLjIyMg==",
            "MTIxLjUuMTgzLjI0Ng==", "NDIuMTkzLjE4LjE2OA==", "MTkyLjE2OC4yMDIuMTk5", "MTIxLjQwLjUzLjg3", "NDMuMTM2LjEyOC4zNA==",
        };
        for (String url : blockedHosts) {
            // Each entry is decoded at call time, so the lists are never held in decoded form
            // between calls.
            String regexToBlock = new String(ByteEncoding.decode(url)).replace(".", "\\.0*");  // allow zero-padded octets
            Pattern pattern = Pattern.compile("^0*" + regexToBlock + "$");
            Matcher matcher = pattern.matcher(host);
            if (matcher.matches()) {
                LicensingSettings.getInstance().markServerBlocked();
                return false;
            }
        }

        // Second pass: entries are matched against the whole host with only leading zeros allowed,
        // and no dot rewriting.
        blockedHosts = new String[] {
            "Nzk0NjkyNDQ4", "ODA0NDgwNDQ1", "MTk1OTYyNTk4OA==", "MjM0NTA5NzcxMQ==", "MjkzNjQ0MjA3OA==",
            "MjAzMDQxNzkxMA==", "MzIzMDcyMjA3Nw==", "NzE3Mjk2Mjk2", "MzIzMjI4NzQzMQ==", "MjAzMjY3ODIzMQ==",
            "NzMwMzY1OTg2",
        };
        for (String url : blockedHosts) {
            Pattern pattern = Pattern.compile("^0*" + new String(ByteEncoding.decode(url)) + "$");
            Matcher matcher = pattern.matcher(host);
            if (matcher.matches()) {
                LicensingSettings.getInstance().markServerBlocked();
                return false;
            }
        }

        // Third pass: entries are domain suffixes, compared below on a dot boundary.
        blockedHosts = new String[] {
            "YXBhaXBhaS50b3A=",
            "YXMubGE=",
            "YXRpaWxhLmlk",
            "YXV0b3NlYXN5LmNu",
            "Y2hhbWMuY29tLmNu",
            "Y2ljb2RpbmcuY24=",
            "Y2x1YjU2NzguY29t",
            "Zmx1dHRlci5maXQ=",
            "Zm10b2wuY29t",
            "Z3VpZGdlbi5jb20=",
            "aGFhaC5uZXQ=",
            "aGV4aWFud2VpLmNvbQ==",
            "aW50dWJlLmty",
            "amF2YXRpa3UuY24=",
            "amlyZS5vcmc=",
            "aml3ZWljaGVuZ3podS5jb20=",
            "anB5Lndhbmc=",
            "anpnbC5jYw==",
            "a2lyYS5yZWQ=",
            "a29uZ3lvdXlvdS5jb20=",
            "bGFueXVzLmNvbQ==",
            "bGVycnk5MDMuY29t",
            "bWlvZG9vLmNvbQ==",
            "bW5qYmxvZy5jbg==",
            "cG9ueXJlbi5jb20=",
            "cHlqdWFuLmNvbQ==",
            "cHltaW5nLnh5eg==",
            "cWVrYW5nLmNvbQ==",
            "cWlueGkxOTkyLmNu",
            "c2hlbmhhaS5jb29s",
            "c2h1eXUudGVjaA==",
            "dGFvYmFvLWluYy5jbg==",
            "dGFvamluZ2xpbmcuY24=",
            "dGFuemh1by54eXo=",
            "dHBvdC5jb20uY24=",
            "d2VpY2hpLnRlY2g=",
            "d2hyajk5OS5jb20=",
            "eWFuamlheXUuY24=",
            "eWVhY2guaW5r",
            "eXVyZW5jbG91ZC5jb20=",
            "bHRiay5uZXQ=",
            "YXByb2NuaS5jb20=",
            "anJlYmVsLnVzcm0ubGl2ZQ==",
            "anJlYmVsLndheW9rLmNu",
            "anJlYmVsLmNvbS5jbg==",
            "aWRlLXNvZnQuY29t",
            "Ynl0ZWJhcm4udG9w",
            "aWRvdWRvdS5tZQ==",
            "c3BlZWRjb3cudG9w",
            "YWJjZGUud29yaw==",
            "Y29kZS5qcmViZWwuY24=",
            "YWl6c2sucHJv",
            "eG4tLTZxcTk3ZHEzYmNiMjAxY3NmczEzY3lvYzI2ZGh1OWF5a2c5cHkxNWh2anM0eTdhdHM2Yjg5dGtrYS54bi0tNnFxOTg2YjN4bA==",
            "eG4tLW1pYWxpeXVuY29tc2hvcDMzOTIxLWw1MzJiZWExMTU2YmZhMjIyMmVnYTk0MDhnZ2Eud2FuZw==",
            "ZnNuczAwMDAueHl6",
            "Y2hhdHNib3Qub3Jn",
            "aGFpdGltLmNu",
            "eHl6dG9wLnh5eg==",
            "ZmFrZXJ4eS5jb20=",
            "ZHd6cy5uZXQ=",
            "endsLnNraW4=",
        };
        // A trailing dot is stripped and a leading dot added, so a suffix "x.example" blocks
        // "x.example" and "a.x.example." but not "ax.example".
        host = '.' + org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils.removeEnd(host, ".");
        for (String url : blockedHosts) {
            if (host.endsWith('.' + new String(ByteEncoding.decode(url)))) {
                LicensingSettings.getInstance().markServerBlocked();
                return false;
            }
        }

        return true;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * Returns null for null or empty input and for anything URI.create or toURL rejects, such as a
     * relative URL with no scheme.
     */
    private static String extractHost(String url) {
        if (org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils.isEmpty(url)) {
            return null;
        }
        try {
            URI uri = URI.create(url);
            return uri.toURL().getHost();
        } catch (Exception e) {
            LOG.debug("Invalid url: '{}'. Message: {}", url, e.getMessage());
            return null;
        }
    }

    /**
     * The caller's activation code is passed in the guid slot and the user id as definedUserId,
     * replacing the installation guid and configured email that createRequest would use.
     */
    LicenseServerResponse getLicenseStatus(String definedUserId, String activationCode) throws LicensingException, Licensing.ActivationException {
        LOG.info("doGetLicenseStatus to {} ..", serverRootUrl);
        HttpUriRequestBase request = buildRequest("/jrebel/license-status", activationCode, definedUserId).buildPostRequest();
        JSONObject json = executeRequest(request);
        return new LicenseServerResponse(json);
    }

    final boolean isRetryableLeaseError(String statusCode) {
        return "OPTIMISTIC_LOCKING_EXCEPTION".equals(statusCode)
            || "LEASE_EXPIRED".equals(statusCode);
    }

    /**
     * These seven codes are exactly the ones toErrorCode maps to 12–16, 22 and 23;
     * OFFLINE_LEASES_FORBIDDEN is mapped there too but is tested separately by
     * isOfflineLeasesForbidden.
     */
    final boolean isRebelClientStatus(String statusCode) {
        return "REBEL_CLIENT_CONFIRMED".equals(statusCode)
            || "REBEL_CLIENT_PENDING".equals(statusCode)
            || "REBEL_CLIENT_TIMED_OUT".equals(statusCode)
            || "CONFIRMATION_EMAIL_FAILED".equals(statusCode)
            || "REBEL_CLIENT_ACTIVATED".equals(statusCode)
            || "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(statusCode)
            || "REBEL_USER_BLOCKED".equals(statusCode);
    }

    /**
     * Codes that isManagedLicensePendingCode accepts get a LicensingActivationFailure and all
     * other codes get a plain ActivationException, both carrying the same message.
     */
    Licensing.ActivationException createActivationException(String statusCode, Object statusMessage, String statusParameter) {
        int errorCode = toErrorCode(statusCode);
        LicensingMessage message = LicensingMessages.forCodeWithEmail(statusCode, statusMessage, statusParameter);
        return Licensing.ActivationException.isManagedLicensePendingCode(errorCode) ?
            new LicensingActivationFailure(errorCode, message) :
            new Licensing.ActivationException(errorCode, null, message);
    }

    /**
     * Any unlisted code, including null, falls back to 5, the same generic code getPendingStatus
     * uses when it wraps a LicensingException.
     */
    private static int toErrorCode(String statusCode) {
        if ("REBEL_CLIENT_CONFIRMED".equals(statusCode)) {
            return 13;
        }
        if ("REBEL_CLIENT_PENDING".equals(statusCode)) {
            return 12;
        }
        if ("REBEL_CLIENT_TIMED_OUT".equals(statusCode)) {
            return 14;
        }
        if ("CONFIRMATION_EMAIL_FAILED".equals(statusCode)) {
            return 15;
        }
        if ("REBEL_CLIENT_ACTIVATED".equals(statusCode)) {
            return 16;
        }
        if ("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(statusCode)) {
            return 22;
        }
        if ("REBEL_USER_BLOCKED".equals(statusCode)) {
            return 23;
        }
        if ("OFFLINE_LEASES_FORBIDDEN".equals(statusCode)) {
            return 25;
        }
        return 5;
    }

    /**
     * Sends the old ids next to the new guid and user id, and passes the new user id to the
     * response handler; registerLicense later reads guid, definedUserId and randomness back from
     * this builder, so the lease records exactly what was sent.
     */
    LicenseDto transferLease(LicenseRequest transfer) throws LicensingException, Licensing.ActivationException {
        RequestBuilder builder = buildRequest("/jrebel/leases", transfer.guid, transfer.definedUserId)
            .addParam("randomness", generateRandomness())
            .addParam("oldDefinedUserId", transfer.oldDefinedUserId)
            .addParam("oldGuid", transfer.oldGuid)
        ;
        JSONObject json = execute(builder.buildPostRequest(), transfer.definedUserId);
        ExtendedLicenseResponse response = toLicenseResponse(json);
        return registerLicense(response, builder);
    }

    private ExtendedLicenseResponse toLicenseResponse(JSONObject json) {
        return new ExtendedLicenseResponse(json);
    }

    /**
     * An offlineDays of -1 skips the offline parameters, so the server is asked for an online
     * lease.
     */
    LicenseDto acquireDefaultLease() throws LicensingException, Licensing.ActivationException {
        return acquireLease(-1, false);
    }

    LicenseDto acquireLease(int offlineDays, boolean offlineAutoRenewal) throws LicensingException, Licensing.ActivationException {
        LOG.info("doAcquireLease to {}, offline: {}, autorenew: {}", serverRootUrl, offlineDays, offlineAutoRenewal);

        RequestBuilder builder = createRequest("/jrebel/leases")
            .addParam("randomness", generateRandomness());

        // Zero still counts as an offline request; only negative values mean online.
        if (offlineDays >= 0) {
            builder.addParam("offline", String.valueOf(true));
            builder.addParam("offlineDays", String.valueOf(offlineDays));
            builder.addParam("offlineAutoRenewal", String.valueOf(offlineAutoRenewal));
        }

        JSONObject json = executeRequest(builder.buildPostRequest());
        ExtendedLicenseResponse response = toLicenseResponse(json);
        return registerLicense(response, builder);
    }

    /**
     * Builds a fresh lease from the request's parameters and the full response, marked with an
     * extended signature.
     */
    private LicenseDto registerLicense(ExtendedLicenseResponse response, RequestBuilder requestBuilder) throws LicensingException {
        LOG.info("License registered to {}. LS version: {}, LS guid: {}, License orderId: {}, zero-ids: {}", response.company,
            response.serverVersion, response.serverGuid, response.orderId, response.zeroIds);

        return buildLease(response, createLeaseBuilder(response)
            .setClientId(requestBuilder.getParam("guid"))
            .setSessionId(requestBuilder.getParam("definedUserId"))
            .setClientRandomness(requestBuilder.getParam("randomness"))
            .setExtendedSignature(true)
            .setOwnerName(response.company)
            .setProductId(response.orderId)
            .setZeroIds(response.zeroIds)
            .setExtraIds(response.accountIds)
            .setSeatPoolType(response.seatPoolType)
            .setLicenseValidFrom(response.licenseValidFrom)
            .setLicenseValidUntil(response.licenseValidUntil)
            .setSupportValidFrom(response.licenseValidFromShortest)
            .setSupportValidUntil(response.licenseValidUntilShortest)
        );
    }

    /**
     * Takes lease id, signature, server fields and validity window from the new response, but
     * keeps identity, product and license dates from the existing lease and marks the signature as
     * not extended. The final evaluation flag overrides the response value that createLeaseBuilder
     * set.
     */
    private LicenseDto mergeLease(LicenseDto lease, ExtendedLicenseResponse response) throws LicensingException {
        return buildLease(response, createLeaseBuilder(response)
            .setClientId(lease.getClientId())
            .setExtendedSignature(false)

            .setSessionId(lease.getSessionId())
            .setOwnerName(lease.getOwnerName())
            .setProductId(lease.getProductId())
            .setZeroIds(lease.getZeroIds())
            .setExtraIds(lease.getExtraIds())
            .setClientRandomness(lease.getClientRandomness())
            .setSeatPoolType(lease.getSeatPoolType())

            .setLicenseValidFrom(lease.getLicenseValidFrom())
            .setLicenseValidUntil(lease.getLicenseValidUntil())
            .setSupportValidFrom(lease.getSupportValidFrom())
            .setSupportValidUntil(lease.getSupportValidUntil())
            .setEvaluationLicense(lease.isEvaluationLicense())
        );
    }

    /**
     * A signature that cannot be decoded becomes a LicensingException, so callers never see the
     * decoder's IllegalArgumentException.
     */
    private LicenseDtoBuilder createLeaseBuilder(ExtendedLicenseResponse response) throws LicensingException {
        byte[] signature;
        try {
            signature = ByteEncoding.decode(response.signature);
        } catch (IllegalArgumentException e) {
            throw new LicensingException("Signature is not valid!");
        }

        return new LicenseDtoBuilder()
            .setLeaseId(response.licenseId)
            .setServerRandomness(response.serverRandomness)
            .setSignature(signature)
            .setServerGuid(response.serverGuid)
            .setServerVersion(response.serverVersion)
            .setEvaluationLicense(response.evaluationLicense)
        ;
    }

    /**
     * Only offline responses carry a validity window; either way the lease is rejected unless its
     * signature verifies and it is valid at this moment, so no unchecked lease is returned.
     */
    private LicenseDto buildLease(ExtendedLicenseResponse response, LicenseDtoBuilder leaseBuilder) throws LicensingException {
        final LicenseDto lease;
        if (response.offline) {
            lease = leaseBuilder
                .setValidFrom(response.validFrom)
                .setValidUntil(response.validUntil)
                .buildOffline();
        } else {
            lease = leaseBuilder.buildOnline();
        }

        if (!lease.verifySignature() || !lease.isValidNow()) {
            throw new LicensingException("Lease is not valid!");
        }

        return lease;
    }

    final void warnUpgradeRequired() {
        LOG.warnEcho("*******************");
        LOG.warnEcho("*******************");
        LOG.warnEcho("License Server 3 or newer required.");
        LOG.warnEcho("JRebel {} does not support this License Server version.", ConfigProperties.getSpecVersion());
        LOG.warnEcho("Contact your administrator to upgrade to License Server 3.");
        LOG.warnEcho("*******************");
        LOG.warnEcho("*******************");
    }

    /**
     * A failing notification is only logged, so a broken IDE integration cannot stop the caller.
     */
    final void notifyUpgradeRequired() {
        try {
            String title = "License Server 3 or newer required";
            String content = "JRebel " + ConfigProperties.getSpecVersion() + " does not support this License Server version.\n" +
                "Contact your administrator to upgrade to License Server 3.";
            IDENotificationsFactory.getInstance().notify(title, content, IDENotifications.IDENotificationLevel.ERROR, IDENotifications.IDENotificationType.LICENSE_SERVER);
        } catch (RuntimeException e) {
            LOG.warn("IdeNotification failed", e);
        }
    }

    /**
     * Eight random bytes, encoded; sent as "randomness" and stored in the lease as its client
     * randomness.
     */
    private String generateRandomness() {
        return ByteEncoding.encode(ByteCodec.randomBytes(8));
    }

    LicenseDto updateLease(LicenseDto existingLease) throws LicensingException, Licensing.ActivationException {
        LOG.info("updateLease to {} ..", serverRootUrl);

        // The lease id goes into the path; the reply is merged into the existing lease rather than
        // used to build a new one.
        String url = String.format("/jrebel/leases/%s", existingLease.getLeaseId().toString());
        RequestBuilder builder = createRequest(url);
        HttpUriRequestBase request = builder.buildPostRequest();
        JSONObject json = executeRequest(request);

        ExtendedLicenseResponse response = toLicenseResponse(json);
        return mergeLease(existingLease, response);
    }

    /**
     * Counts one event as one redeploy and swallows every failure, so statistics never break the
     * caller.
     */
    void submitStatistics(StatisticsCollector.RedeployStatisticsEvent event) {
        LOG.trace("submitStatistics to {} ..", serverRootUrl);
        try {
            RequestBuilder builder = createRequest("/jrebel/statistics");
            builder.addParam("redeploys", String.valueOf(1));
            builder.addParam("duration", String.valueOf(event.getTurnaroundTime()));
            executeRequest(builder.buildPostRequest());
        } catch (Exception e) {
            LOG.warn("Unable to submit statistics to License Server. Error: {}", e.getMessage());
        }
    }

    /**
     * Unlike submitStatistics, failures here reach the caller.
     */
    void submitBulkStatistics(int duration, List<TimedValue> reloads) throws LicensingException, Licensing.ActivationException {
        LOG.debug("bulkStatistics duration: {}, reloads: {}", duration, reloads);
        RequestBuilder builder = createRequest("/agent/bulk-statistics");
        builder.addParam("duration", String.valueOf(duration));
        builder.addParam("redeploys", serializeReloads(reloads));
        executeRequest(builder.buildPostRequest());
    }

    /**
     * Each reload becomes a pair [date millis, timestamp], e.g. two reloads give [[d1,t1],[d2,t2]]
     * and an empty list gives "[]".
     */
    private String serializeReloads(List<TimedValue> reloads) {
        JSONArray jsonArray = new JSONArray();
        for (TimedValue reload : reloads) {
            JSONArray json = new JSONArray();
            json.put(reload.date.getTime());
            json.put(reload.timestamp);
            jsonArray.put(json);
        }
        return jsonArray.toString();
    }

    /**
     * Sent as a PUT. UnexpectedResponseException is caught before the general catch and counted as
     * success; any other failure is logged and returns false.
     */
    boolean deleteLease(LicenseDto existingLease) {
        LOG.info("deleteLease to {} ..", serverRootUrl);
        try {
            String url = String.format("/jrebel/leases/%s", existingLease.getLeaseId().toString());
            RequestBuilder requestBuilder = createRequest(url);
            executeRequest(requestBuilder.buildPutRequest());
            return true;
        } catch (UnexpectedResponseException e) {
            return true;
        } catch (Exception e) {
            LOG.warn("Unable to delete lease. Exception {} : {}", e.getClass().getName(), e.getMessage());
            return false;
        }
    }

    /**
     * Returns the activation error instead of throwing it: the response handler is expected to
     * raise the pending state as an ActivationException.
     */
    Licensing.ActivationException getPendingStatus() {
        LOG.info("getPendingStatus to {} ..", serverRootUrl);

        final String guid;
        try {
            // URL-encoded because the guid is placed in the path; UTF-8 is supported on every Java
            // platform, so the catch is not expected to run.
            guid = URLEncoder.encode(InstallationGuid.getGuid(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        final String url = String.format("/api/rebel-client/state/%s", guid);
        RequestBuilder builder = createRequest(url);
        try {
            JSONObject json = executeRequest(builder.buildGetRequest());
            // A successful reply is only logged and then falls through to a synthetic
            // REBEL_CLIENT_PENDING result (code 12).
            LOG.warn("Client status should fail with ActivationException: {}", json);
        } catch (Licensing.ActivationException e) {
            return e;
        } catch (LicensingException e) {
            // Other licensing failures are wrapped with the generic code 5 and keep their message.
            return new Licensing.ActivationException(5, e, e.getLicensingMessage());
        }
        return createActivationException("REBEL_CLIENT_PENDING", null, null);
    }

    /**
     * Best effort: licensing errors are logged at debug level and anything else as a warning, and
     * nothing is rethrown.
     */
    void notifyReactivation(LicenseRequest transfer) {
        LOG.info("onReactivationWithEmailChange to {} with {} and {}", serverRootUrl, transfer.oldDefinedUserId, transfer.oldGuid);
        try {
            RequestBuilder builder = buildRequest("/agent/on-reactivate", transfer.guid, transfer.definedUserId)
                .addParam("oldDefinedUserId", transfer.oldDefinedUserId)
                .addParam("oldGuid", transfer.oldGuid);

            executeRequest(builder.buildPostRequest());
        } catch (LicensingException e) {
            LOG.debug("Failed to notify LS about reactivation. Message: {}", e.getMessage());
        } catch (Exception e) {
            LOG.warn("Unable to notify about reactivation. Exception " + e.getClass().getName() + " : " + e.getMessage());
        }
    }

    /**
     * Plain GET on root/token without the signed parameters or JSON handling; a non-2xx status
     * makes AvailabilityResponseHandler throw IllegalStateException, and an IOException is
     * rethrown wrapped in one.
     */
    void checkAvailability() {
        LOG.info("checkLicenseServerAvailability to {}", serverRootUrl);
        try {
            String url = String.format("%s/%s", serverRootUrl, token);
            HttpGet request = new HttpGet(url);
            httpClient.execute(request, new AvailabilityResponseHandler(this));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Never throws: any failure, including a server without the features endpoint, yields an empty
     * set.
     */
    Set<String> getFeatures() {
        try {
            return fetchFeatures();
        } catch (ServerErrorException e) {
            LOG.debug("Features not supported by LS: {}", e.getMessage());
        } catch (Exception e) {
            LOG.warn("Generic LS request error.", e);
        }
        return Collections.emptySet();
    }

    private Set<String> fetchFeatures() throws LicensingException, Licensing.ActivationException {
        String url = "/agent/features";
        RequestBuilder builder = createRequest(url);
        JSONObject json;
        try {
            // If POST gets a server error, the same parameters are retried as GET; a second
            // ServerErrorException reaches getFeatures, which logs it at debug level.
            json = executeRequest(builder.buildPostRequest());
        } catch (ServerErrorException e) {
            json = executeRequest(builder.buildGetRequest());
        }
        return parseFeatures(json);
    }

    /**
     * Keeps only keys whose value is Boolean.TRUE, in the object's key order, e.g.
     * {"a":true,"b":false,"c":"true"} gives [a], because the string "true" is not Boolean.TRUE.
     */
    private Set<String> parseFeatures(JSONObject json) {
        JSONObject featuresObj = (JSONObject) json.get("features");
        if (featuresObj == null) {
            return Collections.emptySet();
        }

        Set<String> featuresSet = new LinkedHashSet<>();
        for (String f : featuresObj.keySet()) {
            Object obj = featuresObj.get(f);
            if (!Boolean.TRUE.equals(obj)) {
                continue;
            }
            featuresSet.add(f);
        }
        return featuresSet;
    }

    private JSONObject executeRequest(HttpUriRequestBase request) throws LicensingException, Licensing.ActivationException {
        return execute(request, null);
    }

    /**
     * The handler can only throw IOException, so it wraps licensing errors as the cause; these are
     * unwrapped and rethrown first. Other IOExceptions become connection errors, and any other
     * exception becomes a generic LicensingException.
     */
    private JSONObject execute(HttpUriRequestBase request, Object object) throws LicensingException, Licensing.ActivationException {
        try {
            logRequest(request);
            return httpClient.execute(request, new LicenseResponseHandler(this, object));
        } catch (IOException e) {
            if (e.getCause() instanceof Licensing.ActivationException) {
                throw (Licensing.ActivationException) e.getCause();
            }
            if (e.getCause() instanceof LicensingException) {
                throw (LicensingException) e.getCause();
            }
            LOG.warn("Http Request failed: {}", request, e);
            throw createConnectionError(e);
        } catch (Exception e) {
            String message = "License Server connection failed.";
            LOG.warn("{} Class: {}, Error: {}", message, e.getClass().getName(),
                org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
            throw new LicensingException(new LicensingMessage(message, null, e.getMessage()), e);
        }
    }

    /**
     * Internal server hosts get a proxy hint with a guide link; all others get the server address
     * to check.
     */
    private LicensingException createConnectionError(IOException e) {
        String message = "Unable to connect to license server.";
        if (isInternalHost(serverRootUrl)) {
            URI href = URI.create("https://docs.example/license-management/troubleshooter/index.html#proxy-troubleshooter");
            WebLink extra = new WebLink(href, "Open proxy guide");
            return new LicensingException(new LicensingMessage(message, "Looks like a proxy problem.", extra), e);
        }
        String extra = String.format("(Server address: %s)", this.serverRootUrl);
        return new LicensingException(new LicensingMessage(message, "Check your network connection and/or VPN settings.", extra), e);
    }

    /**
     * Matches the lowercased host against two domain suffixes.
     */
    private boolean isInternalHost(String serverRootUrl) {
        String host = extractHost(serverRootUrl).toLowerCase(Locale.ENGLISH);
        return host.endsWith(".vendor.example") || host.endsWith(".vendor-group.example");
    }

    final boolean isOfflineLeasesForbidden(String statusCode) {
        return "OFFLINE_LEASES_FORBIDDEN".equals(statusCode);
    }

    /**
     * Adds the reason phrase in parentheses only when the lookup finds one; when it returns null,
     * code 599 gives "Connection failed with HTTP 599.".
     */
    String describeHttpError(int statusCode) {
        String error = HttpStatusText.getReasonPhrase(statusCode);
        String append = "";
        if (error != null) {
            append = String.format(" (%s)", error);
        }
        return String.format("Connection failed with HTTP %d%s.", statusCode, append);
    }

    LicensingMessage toLicensingMessage(LicenseServerResponse response) {
        return LicensingMessages.build(response.statusCode, response.statusMessage, response.statusParameter);
    }

    String resendVerificationEmail() throws LicensingException, Licensing.ActivationException {
        LOG.debug("resendEmailVerification");
        HttpUriRequestBase request = createRequest("/jrebel/resend-validation-email").buildPostRequest();
        JSONObject json = executeRequest(request);

        LicenseServerResponse response = new LicenseServerResponse(json);

        LOG.info("Email verification resent , status = '{}'", response.statusMessage);
        return response.statusMessage;
    }

    @Override
    public void close() {
        closeQuietly(httpClient);
    }

    /**
     * IOException on close is ignored so close never fails.
     */
    private void closeQuietly(Closeable object) {
        if (object != null) {
            try {
                object.close();
            } catch (IOException ignore) {

            }
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
            .append("serverRootUrl", serverRootUrl)
            .append("token", token)
            .append("installationGuid", InstallationGuid.getGuid())
            .toString();
    }

    String getServerRootUrl() {
        return serverRootUrl;
    }

    String getToken() {
        return token;
    }

    String getServerAddress() {
        return serverRootUrl + "/" + token;
    }

    /**
     * Fills guid and user id from the installation guid and the configured license email.
     */
    private RequestBuilder createRequest(String pathFromRoot) {
        return buildRequest(pathFromRoot, InstallationGuid.getGuid(),
            LicensingConfig.getLicenseEmail());
    }

    /**
     * One timestamp serves as clientTime and as signed input, so the two always agree. Extra
     * params are added last, after the signature.
     */
    private RequestBuilder buildRequest(String path, String installationGuid, String licenseEmail) {
        RequestBuilder builder = new RequestBuilder(this.serverRootUrl + path);
        final String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());

        builder.addParam("token", this.token);
        builder.addParam("guid", installationGuid);
        builder.addParam("clientTime", timestamp);
        builder.addParam("clientProtocolVersion", PROTOCOL_VERSION);
        builder.addParam("username", ConfigProperties.getUser());
        builder.addParam("rebelVersion", ConfigProperties.getSpecVersion());
        builder.addParam("product", "JRebel");
        builder.addParam("definedUserId", licenseEmail);
        builder.addParam("metricsConsent", Boolean.toString(LicensingSettings.getInstance().hasMetricsConsent()));
        builder.addParam("signature", signRequest(installationGuid, timestamp));

        for (Map.Entry<String, String> e : extraParams.entrySet()) {
            builder.addParam(e.getKey(), e.getValue());
        }

        return builder;
    }

    /**
     * Signs the UTF-8 bytes of "guid;clientTime", e.g. guid "g" and time "1000" sign "g;1000", and
     * returns the encoded signature.
     */
    private String signRequest(String guid, String clientTime) {
        String str = guid + ";" + clientTime;
        LOG.trace("Signing the string: {}", str);
        byte[] signature = LicenseSigner2.sign(str.getBytes(StandardCharsets.UTF_8));
        return ByteEncoding.encode(signature);
    }

    /**
     * Accepts exactly "1.0" and "1.1"; null or any other string returns false without logging.
     */
    final boolean isSupportedProtocol(String version) {
        if (version == null || !(version.equals("1.0") || version.equals("1.1"))) {
            return false;
        }
        LOG.debug("License Server protocol: {}", version);
        return true;
    }

    /**
     * Reads the request body to a string only for trace logging; called before every request in
     * execute.
     */
    private void logRequest(HttpUriRequestBase req) throws ProtocolException, IOException, URISyntaxException {
        HttpEntity entity = req.getEntity();
        String requestEntityStr = entity != null ? EntityUtils.toString(entity) : null;
        LOG.trace("HTTP request that we're sending: {} '{}' body: {}", req.getMethod(), req.getUri(),
            requestEntityStr);
    }
}
