/*
 * Registers an online trial license over HTTP and checks whether the trial registration service
 * answers. Static helpers send a GET or POST request and return a JSONObject whose numeric
 * "status" callers compare with 0; a null URL or a non-200 reply is turned into the same shape by
 * makeJsonResponse. registerTrial picks the endpoint and method, then runs the request inside
 * doActivationAction, which turns the license or ActivationException into a LicensingStatus. Two
 * shared static flags hold ping results for each endpoint; isTrialRegistrationAvailable reads them
 * and resetFlag clears them.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

public class HeadlessTrialAPI {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(HeadlessTrialAPI.class);

    /**
     * When the rebel.ide.test.ignore.status setting is true, a ping that gets a non-zero status
     * still counts as reachable; network or parse errors still count as unreachable.
     */
    private static final boolean TEST_MODE_IGNORE_PING = RebelConf.getBooleanOrDefault("rebel.ide.test.ignore.status", false);

    /**
     * Base for GET registrations and for the ping in TRIAL_API_ACCESSIBILITY_FLAG; the hosted
     * endpoint below serves POST registrations and its own ping.
     */
    public static final String JREBEL_ONLINE_REGISTRATION = MixPanelMetricsUtil.translateToStagingProtocolAndHost(
            "https",
            "headless.vendor.example"
    ) + "/public/api/registrations/add-jrebel-evaluation.php";

    public static final String JREBEL_ONLINE_REGISTRATION_CLS = MixPanelMetricsUtil.translateToStagingProtocolAndHost(
            "https",
            "api.vendor.example"
    ) + "/trial/ide";

    public static final String JREBEL_OFFLINE_REGISTRATION = MixPanelMetricsUtil.translateToStagingProtocolAndHost(
            "https",
            "vendor.example"
    ) + "/software/jrebel/offline-registration/";


    /**
     * Built with a span of TimeUnit.MINUTES.toMillis(2) = 120000 ms and a supplier that pings the
     * endpoint with a "?ping" query.
     */
    static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<>(
            TimeUnit.MINUTES.toMillis(2),
            false,
            () -> testTrialApiAvailability(JREBEL_ONLINE_REGISTRATION + "?ping")
    );

    static final CachedValueKeeper<Boolean> HOSTED_TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<>(
            TimeUnit.MINUTES.toMillis(2),
            false,
            () -> testTrialApiAvailability(JREBEL_ONLINE_REGISTRATION_CLS + "?ping")
    );

    /**
     * Reachable only when the reply's "status" is 0, or in test mode; any exception, including a
     * reply without a "status" key, gives false.
     */
    private static boolean testTrialApiAvailability(String url) {
        try {
            JSONObject jsonObject = getApiJsonResponse(url);
            if (jsonObject.getLong("status") != 0) {
                log.debug("Trial ping for endpoint '{}' failed: {}", url, jsonObject.toString());
                if (TEST_MODE_IGNORE_PING) {
                    log.warn("Trial ping failure ignored due to test mode");
                    return true;
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("Trial API accessibility check for endpoint '{}' failed: {}", url, e.getMessage());
            return false;
        }
    }

    protected boolean isHostedTrial(Log log) {
        return isHostedTrial();
    }

    /**
     * Returns true, so registerTrial and isTrialRegistrationAvailable take the hosted branch:
     * hosted endpoint, POST, and the email as user id.
     */
    static boolean isHostedTrial() {
        return true;
    }

    /**
     * An exception thrown while reading a flag is reported as unavailable rather than passed to
     * the caller.
     */
    static boolean isTrialRegistrationAvailable() {
        try {
            return isHostedTrial()
                    ? HOSTED_TRIAL_API_ACCESSIBILITY_FLAG.get()
                    : TRIAL_API_ACCESSIBILITY_FLAG.get();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Instance overloads ignore the log argument and delegate to the static helpers; registerTrial
     * calls these, so a subclass can override them to replace the HTTP calls.
     */
    protected JSONObject getApiJsonResponse(Log log, String url) throws IOException {
        return getApiJsonResponse(url);
    }

    protected JSONObject postApiJsonResponse(Log log, String url, JSONObject payload) throws IOException {
        return postApiJsonResponse(url, payload);
    }

    /**
     * A null URL makes no request and yields {"status":-1,"content":"Empty URL"}.
     */
    static JSONObject getApiJsonResponse(String url) throws IOException {
        if (url == null) {
            return makeJsonResponse(-1, "Empty URL");
        }

        log.trace("getApiJsonResponse url=" + url);

        // A new client is built for each call and closed by try-with-resources.
        try (CloseableHttpClient httpclient = new HttpClientBuilder().build()) {
            return getJsonResponse(httpclient, new HttpGet(url));
        }
    }

    static JSONObject postApiJsonResponse(String url, JSONObject payload) throws IOException {

        if (url == null) {
            return makeJsonResponse(-1, "Empty URL");
        }

        // payload must be non-null: it is printed with an indent of 4 here and sent compactly as
        // the JSON body.
        log.trace("postApiJsonResponse url='" + url + "' payload = " + payload.toString(4));

        try (CloseableHttpClient httpclient = new HttpClientBuilder().build()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(payload.toString(), ContentType.APPLICATION_JSON));
            return getJsonResponse(httpclient, post);
        }
    }

    /**
     * A non-200 reply becomes a synthetic result, e.g. a 404 gives {"status":404,"content":"Not
     * Found"}; on 200 the body lines are joined without separators and parsed, so a non-JSON body
     * throws JSONException.
     */
    private static JSONObject getJsonResponse(CloseableHttpClient httpclient, HttpUriRequest request) throws IOException {
        return httpclient.execute(request, response -> {
            int statusCode = response.getStatusLine().getStatusCode();
            log.debug(request.getURI() + " - status:" + statusCode);
            if (statusCode != HttpStatus.SC_OK) {
                return makeJsonResponse(statusCode, response.getStatusLine().getReasonPhrase());
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            try {
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }

                // The entity is fully consumed before parsing so the connection's stream is
                // finished.
                EntityUtils.consume(response.getEntity());

                log.trace("result " + result);

                return new JSONObject(result.toString());
            } finally {
                IOUtils.closeQuietly(rd);
                IOUtils.closeQuietly(httpclient);
            }
        });
    }

    /**
     * method is "GET" or "POST"; payload is null for GET, whose form data travels in url instead.
     */
    private static class RegistrationParams {
        public final String method;
        public final String url;
        public final JSONObject payload;

        RegistrationParams(String method, String url, @Nullable JSONObject payload) {
            this.method = method;
            this.url = url;
            this.payload = payload;
        }
    }

    /**
     * Sends the form data, activates the returned token through licensing, and returns the
     * resulting status after the connectivity check in processOnlineTrial.
     */
    public LicensingStatus registerTrial(TrialRegistrationFormData data, Licensing licensing, JRebelLicensing jRebelLicensing) {

        final boolean hostedTrial = isHostedTrial(log);
        final String registrationApi = hostedTrial
                ? JREBEL_ONLINE_REGISTRATION_CLS
                : JREBEL_ONLINE_REGISTRATION;
        // Only the hosted flow passes the form's email as user id to activateFromKey; otherwise
        // null is passed.
        final String userId = hostedTrial ? data.getEmail() : null;

        final String registeredVia = data.getRegisteredVia();

        // The form data's string form is appended directly to the base URL; registered_via is
        // added as a query parameter only when present.
        String registrationApiUrlWithFormData = registrationApi
                + data + (registeredVia != null ? ("&registered_via=" + registeredVia) : "");

        JSONObject registrationJson = data.toJson();
        // With a null registeredVia, org.json's put removes the key, so the POST body carries no
        // registered_via entry.
        registrationJson.put("registered_via", registeredVia);

        RegistrationParams registrationParameters = isHostedTrial(log)
                ? new RegistrationParams("POST", registrationApi, registrationJson)
                : new RegistrationParams("GET", registrationApiUrlWithFormData, null);

        // doActivationAction runs the lambda with registrationParameters and turns its license or
        // ActivationException into a LicensingStatus.
        return processOnlineTrial(
                jRebelLicensing.doActivationAction(registrationParams -> {
                    try {
                        JSONObject trialApiResponseJson;
                        if (registrationParams.method.equals("GET")) {
                            trialApiResponseJson = getApiJsonResponse(log, registrationParams.url);
                        } else {
                            trialApiResponseJson = postApiJsonResponse(log, registrationParams.url, registrationParams.payload);
                        }
                        // Success needs status 0 and a "content" token; otherwise the whole
                        // response JSON becomes the message of a code-3 ActivationException, which
                        // the catch below rewraps.
                        String trialToken = trialApiResponseJson.optString("content", null);
                        if ((trialApiResponseJson.getLong("status") != 0) || trialToken == null) {
                            log.debug(trialApiResponseJson.toString());
                            throw new ActivationException(3, null, new LicensingMessage(trialApiResponseJson.toString()));
                        }
                        // The registered-via preference is stored only after the service returned
                        // a token, before activation is attempted.
                        if (registeredVia != null) {
                            PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
                        }
                        return licensing.activateFromKey(trialToken, userId);
                    } catch (Exception e) {
                        String overriddenMessage = e.getMessage();
                        if (e instanceof ActivationException) {
                            ActivationException ae = (ActivationException) e;

                            log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
                            if (18 == ae.getFaultCode()) {
                                overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
                            } else if (ActivationException.isManagedLicensePendingException(ae)) {
                                log.debug("Trial registered. License Activation pending on email verification: {} {}", ae.getFaultCode(), ae.getErrorText());
                                throw ae;
                            }
                        }

                        log.debug("Failed to register trial: " + e);
                        throw new ActivationException(3, null, new LicensingMessage(overriddenMessage));
                    }
                }, registrationParameters));
    }

    /**
     * Builds the same shape the service returns, so callers can check "status" and "content"
     * alike, e.g. makeJsonResponse(500, "Server Error").
     */
    protected static JSONObject makeJsonResponse(long ret, String info) {
        JSONObject result = new JSONObject();
        result.put("status", ret);
        result.put("content", info);
        return result;
    }

    /**
     * Clears both ping flags together, whichever endpoint is in use.
     */
    public static void resetFlag() {
        TRIAL_API_ACCESSIBILITY_FLAG.reset();
        HOSTED_TRIAL_API_ACCESSIBILITY_FLAG.reset();
    }

    /**
     * Sends a connectivity message with false only when JRebelLicensingCLI judges the result a
     * valid evaluation; the status is returned unchanged.
     */
    static LicensingStatus processOnlineTrial(LicensingStatus result) {
        if (JRebelLicensingCLI.isValidEvaluation(result)) {
            JRebelLicensingCLI.sendConnectivityMessage(false);
        }
        return result;
    }

}
