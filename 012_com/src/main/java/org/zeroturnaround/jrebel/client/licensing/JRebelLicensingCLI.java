/*
 * Adapts the licensing SDK from LicensingFactory to the client's JRebelLicensing API: each action
 * calls the SDK, then turns the resulting license info or ActivationException into a
 * LicensingStatus. getLicensingStatus checks the Watcher's last known status first. A pending
 * activation is polled, and timeout or email-failure states are returned as they are instead of
 * asking the SDK again. Trial registration fetches a token over HTTP from the online registration
 * endpoint, whose reachability is cached, and activates it as a key. A static block registers an
 * instance as activation-finished listener, which reports valid activations to metrics and stores
 * reporting failures on the license info.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

public class JRebelLicensingCLI extends JRebelLicensing implements JRebelLicensing.ActivationFinishedListener {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensingCLI.class);

  /**
   * Caches whether the trial registration API answers the ping, for two minutes.
   */
  private static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<>(
      TimeUnit.MINUTES.toMillis(2),
      false,
      new Callable<Boolean>() {
        // The ping counts as reachable only when the JSON status is 0. An HTTP error (turned into
        // a status by makeJsonResponse), any other status or any exception yields false.
        @Override
        public Boolean call() throws Exception {
          try {
            JSONObject jsonObject = getApiJsonResponse(log, HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + "?ping");
            Long status = (Long) jsonObject.get("status");
            if (status == 0) {
              return true;
            }
            log.debug("Trial ping failed: {}", jsonObject.toJSONString());
          } catch (Exception e) {
            log.error("trial API accessibility check failed: " + e.getMessage());
          }
          return false;
        }
      }
  );
  /**
   * Every method of this class goes through this one SDK instance.
   */
  private final Licensing licensing = LicensingFactory.getInstance();

  static {
    // Runs once, at class initialization. The registered listener is its own instance, separate
    // from any instance that callers create.
    JRebelLicensing.addActivationFinishedListener(new JRebelLicensingCLI());
  }

  @Override
  public LicensingStatus goOffline(int days) throws Licensing.ActivationException {
    licensing.goOffline(days);
    // The status is read only after the mode change has been applied, so the Watcher gets the new
    // mode.
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus goOfflineAuto(int days) throws Licensing.ActivationException {
    licensing.goOfflineAuto(days);
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus goOnline() throws Licensing.ActivationException {
    licensing.goOnline();
    return getLicensingStatus();
  }

  @NotNull
  @Override
  public LicensingStatus reserveSeat() throws Licensing.ActivationException {
    // A valid result carries no error. Otherwise no license is kept, and the SDK's error text is
    // passed through removeUnnecessarySuffix, or a fixed message is used when the SDK gives none.
    Licensing.SDKLicenseInfo result = licensing.reserveSeat();
    if (result.isValid()) {
      return new LicensingStatus(result, null);
    }
    LicensingMessage errorMessage = result.getErrorMessage();
    return new LicensingStatus(null, errorMessage != null
        ? new LicensingMessage(removeUnnecessarySuffix(errorMessage.getText()))
        : new LicensingMessage("Could not get a seat from License Server"));
  }

  @Override
  public LicensingStatus activateLicenseToken(String licenseToken, String email) {
    // Line breaks are removed so that a token pasted across several lines is read as one key, e.g.
    // "AB\r\nCD" becomes "ABCD".
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    // A null email becomes an empty string rather than being passed on as null.
    final String userEmail = StringUtils.trimToEmpty(email);
    // A token activation that yields a valid evaluation license sends the connectivity message
    // with isOffline set to true.
    return processOfflineTrial(doActivationAction(key -> licensing.activateFromKey(key, userEmail), licenseToken));
  }

  @NotNull
  @Override
  public LicensingStatus activateLicenseFile(final File licenseFile) {
    // Unlike token activation, file activation sends no connectivity message.
    return doActivationAction(licensing::activateFromFile, licenseFile);
  }

  @NotNull
  @Override
  public LicensingStatus getLicensingStatus() {
    log.debug("getLicensingStatus()");

    // The result is handed to the Watcher so that its last status stays current, because
    // doCarefulWithFirstVersionOfLS3 reads that same value on the next call.
    LicensingStatus status = doCarefulWithFirstVersionOfLS3();
    Watcher.gotSomeLicensingStatus(status);
    return status;
  }

  /**
   * While the last status is pending, the activation status is polled, and the license is read
   * directly once it reports confirmed or activated. Timeout and confirmation-email-failed states
   * are returned from the Watcher without calling the SDK, so they persist until something else
   * replaces the Watcher's status.
   */
  @NotNull
  private LicensingStatus doCarefulWithFirstVersionOfLS3() {
    log.trace("doCarefulWithFirstVersionOfLS3");
    LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
    log.trace("lastKnownStatus {}", lastKnownStatus);
    boolean isPending = lastKnownStatus != null && lastKnownStatus.hasActivationStatus() && lastKnownStatus.getActivationStatus().isPending();
    if (isPending) {
      LicensingStatus status = getActivationStatus();
      if (status.hasActivationStatus() && status.getActivationStatus().isConfirmed()) {
        return getLicensingStatusDirectly();
      } else if (status.hasActivationStatus() && status.getActivationStatus().isActivated()) {
        return getLicensingStatusDirectly();
      }
      return status;
    }
    if (lastKnownStatus != null) {
      boolean isTimeoutOrEmailFailed = lastKnownStatus.hasActivationStatus()
              && (lastKnownStatus.getActivationStatus().isTimeout() || lastKnownStatus.getActivationStatus().isConfirmationEmailFailed());
      if (isTimeoutOrEmailFailed) {
        return lastKnownStatus;
      }
    }
    return getLicensingStatusDirectly();
  }

  /**
   * An invalid license keeps its info alongside an error. A missing error, or the SDK's "no
   * license found" text, both become MSG_NO_VALID_LICENSE. An expired license keeps the info
   * carried by the exception, and any other activation failure yields a status with only an
   * ActivationStatus built from the fault code.
   */
  @NotNull
  private LicensingStatus getLicensingStatusDirectly() {
    log.debug("getLicensingStatus");
    try {
      Licensing.SDKLicenseInfo license = licensing.getCurrentLicense();
      if (license.isValid()) {
        return new LicensingStatus(license, null);
      } else {
        LicensingMessage errorMessage = license.getErrorMessage();
        if (errorMessage == null) {
          errorMessage = MSG_NO_VALID_LICENSE;
        } else if ("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND".equals(errorMessage.getText())) {
          errorMessage = MSG_NO_VALID_LICENSE;
        }
        return new LicensingStatus(license, errorMessage);
      }
    } catch (Licensing.ExpiredLicenseException e) {
      return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
    } catch (Licensing.ActivationException e) {
      log.debug("got ActivationException with faultCode: {}", e.getFaultCode());
      return new LicensingStatus(e);
    }
  }

  @Override
  TrialFootprintState getTrialFootprintState() {
    // The answer comes only from the exception: no exception gives NO_TRACE, fault code 19 gives
    // TRIAL_USED, and any other fault code gives UNKNOWN.
    try {
      licensing.wasEvalHere();
      return TrialFootprintState.NO_TRACE;
    } catch (Licensing.ActivationException ex) {
      if (ex.getFaultCode() == 19) {
        return TrialFootprintState.TRIAL_USED;
      }
    }
    return TrialFootprintState.UNKNOWN;
  }

  /**
   * As with the trial footprint, the answer comes only from the exception. Fault code 11 gives
   * null, and fault code 19 gives a date parsed from the error text. A normal return, any other
   * fault code, or text that cannot be parsed all end in IllegalStateException.
   */
  @Nullable
  @Override
  public Calendar getFoundTrialLicenseEndDate() {
    try {
      licensing.getTrialEnd();
    } catch (Licensing.ActivationException ex) {
      switch (ex.getFaultCode()) {
        case 11:
          return null;
        case 19:
          try {
            Calendar newcal = Calendar.getInstance();
            // The error text is read as hexadecimal milliseconds since the epoch, e.g. "ff" gives
            // 255 ms.
            newcal.setTimeInMillis(Long.parseLong(ex.getErrorText(), 16/*radix*/));
            return newcal;
          } catch (Exception ee) {
          }
      }
    }
    throw new IllegalStateException();
  }

  @NotNull
  public LicensingStatus getActivationStatus() {
    log.debug("getActivationStatus()");
    // The pending status comes as an exception, which the constructor turns into an
    // ActivationStatus.
    return new LicensingStatus(licensing.getPendingStatus());
  }

  /**
   * The answer may be up to two minutes old. Failures from the cache count as unavailable, and
   * resetStaticCaches forces a fresh ping.
   */
  @Override
  public boolean isTrialRegistrationAvailable() {
    try {
      return TRIAL_API_ACCESSIBILITY_FLAG.get();
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public LicensingStatus registerTrial(TrialRegistrationFormData data) {
    final String registeredVia = data.getRegisteredVia();
    // The form data's string form is appended to the registration endpoint, and a registered_via
    // parameter is added only when one is set.
    final String jsonRequestUrl = HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION +
        data.toString() +
        (registeredVia != null ? "&registered_via=" + registeredVia : "");
    // A successful online registration sends the connectivity message with isOffline set to false.
    return processOnlineTrial(doActivationAction(new ActivationAction<String>() {

      @NotNull
      @Override
      public Licensing.SDKLicenseInfo activate(String licenseInput) throws Licensing.ActivationException {
        try {
          JSONObject jsonObject = getApiJsonResponse(licenseInput);
          Long status = (Long) jsonObject.get("status");
          String trialToken = (String) jsonObject.get("content");

          if (status != 0 || trialToken == null) {
            log.debug(jsonObject.toJSONString());
            throw new Licensing.ActivationException(3, null, new LicensingMessage(jsonObject.toJSONString()));
          }
          if (registeredVia != null) {
            PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
          }
          return licensing.activateFromKey(trialToken, null);
        } catch (Exception e) {
          String overriddenMessage = e.getMessage();
          if (e instanceof Licensing.ActivationException) {
            final Licensing.ActivationException ae = (Licensing.ActivationException) e;
            log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
            if (18 == ae.getFaultCode()) {
              overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
            }
          }
          log.debug("Failed to register trial: " + e.toString());
          throw new Licensing.ActivationException(3, null, new LicensingMessage(overriddenMessage));
        }
      }
    }, jsonRequestUrl));
  }

  @Override
  public String getGuid() {
    return licensing.getGuid();
  }

  @Override
  public void checkLicenseServerAvailability() {
    licensing.checkLicenseServerAvailability();
  }

  @Override
  public void resendEmailVerification() {
    // Failures are only logged, so the caller is never told whether the email was resent.
    try {
      licensing.resendEmailVerification();
    } catch (Licensing.ActivationException e) {
      log.error(e);
    }
  }

  @Override
  public void stopLeaseManager() {
    licensing.stopLeaseManager();
  }

  /**
   * Clears the cached reachability so that the next isTrialRegistrationAvailable call pings the
   * API again.
   */
  public static void resetStaticCaches() {
    TRIAL_API_ACCESSIBILITY_FLAG.reset();
  }

  protected JSONObject getApiJsonResponse(String url) throws IOException, ParseException {
    return getApiJsonResponse(log, url);
  }

  /**
   * A null URL gives status -1 without any request. A non-200 reply gives the HTTP code as status
   * and the reason phrase as content, so callers handle it like an API-level failure. Each call
   * builds its own client with the proxy for that URL and a 10-second timeout.
   */
  protected static JSONObject getApiJsonResponse(Log log, String url) throws IOException, ParseException {
    if (url == null) {
      return makeJsonResponse(-1, "Empty URL");
    }

    log.trace("getApiJsonResponse url=" + url);

    CloseableHttpClient httpclient = new HttpClientBuilder()
        .withProxySettings(JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(url)))
        .withTimeout(TimeUnit.SECONDS.toMillis(10))
        .build();

    final HttpResponse response = httpclient.execute(new HttpGet(url));

    final int statusCode = response.getStatusLine().getStatusCode();
    log.debug(url + " - status:" + statusCode);

    if (statusCode != 200) {
      JSONObject errorResponse = makeJsonResponse(statusCode, response.getStatusLine().getReasonPhrase());
      httpclient.close();
      return errorResponse;
    }

    final BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    try {
      StringBuilder result = new StringBuilder();
      String line;
      // Lines are joined without separators, which leaves the JSON unchanged because line breaks
      // there are only whitespace.
      while ((line = rd.readLine()) != null) {
        result.append(line);
      }
      EntityUtils.consume(response.getEntity());
      log.trace("result " + result.toString());
      // The cast requires the body to be a JSON object, not an array or a bare value.
      return (JSONObject) new JSONParser().parse(result.toString());
    } finally {
      IOUtils.closeQuietly(rd);
      httpclient.close();
    }
  }

  /**
   * Builds the same status/content shape as the API replies. The long status is autoboxed to Long,
   * which matches the Long casts used where the status is read.
   */
  protected static JSONObject makeJsonResponse(long statusCode, String content) {
    final JSONObject result = new JSONObject();
    result.put("status", statusCode);
    result.put("content", content);
    return result;
  }

  private LicensingStatus processOnlineTrial(LicensingStatus result) {
    if (isValidEvaluation(result)) {
      sendConnectivityMessage(false);
    }
    return result;
  }

  private LicensingStatus processOfflineTrial(LicensingStatus result) {
    if (isValidEvaluation(result)) {
      sendConnectivityMessage(true);
    }
    return result;
  }

  /**
   * License type 129 is the same type that LicensingStatus.isEvaluation checks.
   */
  static boolean isValidEvaluation(LicensingStatus result) {
    return result != null && result.isValid() && 129 == result.license.getLicenseType();
  }

  static void sendConnectivityMessage(final boolean isOffline) {
    log.info("Sending connectivity message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    metrics.sendConnectivityMessage(isOffline);
  }

  /**
   * Only valid license info is reported. The Properties of recorded reporting failures is then
   * attached to it through setExtra.
   */
  @Override
  public void onActivationFinished(LicensingStatus licensingStatus) {
    Licensing.SDKLicenseInfo info = licensingStatus.license;
    if (info != null && info.isValid()) {
      Properties errors = sendActivationMessage(info);
      info.setExtra(errors);
    }
  }

  /**
   * Each of the two interceptors records its failure under its own key. The returned Properties
   * holds whatever their onFailure callbacks have stored.
   */
  private Properties sendActivationMessage(final Licensing.SDKLicenseInfo info) {
    Properties errors = new Properties();
    log.info("Sending activation message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    metrics.sendActivationMessage(
            info,
            getExtraPropertiesForActivation(),
            new AroundInterceptor() {
              @Override
              protected void onFailure(ReportMessage message, Exception e) {
                errors.setProperty("mixpanel-browser-issue", extractInfo(e));
              }
            },
            new AroundInterceptor() {
              @Override
              protected void onFailure(ReportMessage message, Exception e) {
                errors.setProperty("mixpanel-core-issue", extractInfo(e));
              }
            }
    );
    return errors;
  }

  @NotNull
  private Map<String, Object> getExtraPropertiesForActivation() {
    return JRebelClientAdapter.getInstance()
            .getClientSettings()
            .getMetricsProperties();
  }

  /**
   * Gives the exception message, falling back to the class name when there is no message and to an
   * empty string for a null exception.
   */
  private String extractInfo(Exception e) {
    if (e == null) {
      return "";
    } else {
      return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
  }
}
