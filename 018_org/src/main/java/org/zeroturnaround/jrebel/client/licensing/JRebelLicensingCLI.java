/*
 * Implements the licensing operations by calling the licensing factory's current instance and
 * turning its results and exceptions into LicensingStatus objects. Activation by token, by file
 * and by online trial registration each run through the inherited doActivationAction, and token
 * and online-trial results then pass a check that may send a connectivity metrics message.
 * getLicensingStatus first looks at the watcher's last known status, so that a pending or finished
 * activation is followed up before the current license is read, and retries when the watcher flags
 * a connection failure. A static block registers one instance as activation-finished listener,
 * which reports valid activations to metrics and attaches any reporting errors to the license
 * info. A cached ping of the trial registration endpoint decides whether trial registration is
 * offered.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

public class JRebelLicensingCLI extends JRebelLicensing implements JRebelLicensing.ActivationFinishedListener {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensingCLI.class);
  // cached flag - 2 minutes
  private static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<Boolean>(
      120000L,
      false,
      new Callable<Boolean>() {
        // Pings the trial endpoint; only a JSON status of 0 counts as reachable, while any other
        // status, including the HTTP code that getApiJsonResponse substitutes for a non-200 reply,
        // or any exception yields false.
        public Boolean call() throws Exception {
          try {
            JSONObject jsonObject = getApiJsonResponse(log, HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + "?ping");
            Long status = (Long) jsonObject.get("status");
            if (status == 0) {
              return true;
            } else {
              log.debug("Trial ping failed: {}", jsonObject.toJSONString());
            }
          } catch (Exception e) {
            log.error("trial API accessibility check failed: " + e.getMessage());
          }
          return false;
        }
      }
    );


  static {
    // Registers one instance when the class is initialised, so activation-finished notifications
    // reach onActivationFinished from then on; instances created later are not registered.
    JRebelLicensing.addActivationFinishedListener(new JRebelLicensingCLI());
  }

  public JRebelLicensingCLI() {
    super();
  }

  @Override
  public void goOffline(int days) throws Licensing.ActivationException {
    LicensingFactory.getInstance().goOffline(days);
    // The watcher is woken only after the mode change succeeded; if goOffline throws, this line is
    // not reached. goOnline follows the same order.
    Watcher.wakeup();
  }

  @Override
  public void goOnline() throws Licensing.ActivationException {
    LicensingFactory.getInstance().goOnline();
    Watcher.wakeup();
  }

  @Override
  @NotNull
  public LicensingStatus reserveSeat() throws Licensing.ActivationException {
    Licensing.SDKLicenseInfo result = LicensingFactory.getInstance().reserveSeat();
    if (result.isValid()) {
      return new LicensingStatus(result, null);
    } else {
      // The suffix is stripped before the null check, so the default message is used only when
      // removeUnnecessarySuffix returns null.
      String errorMessage = removeUnnecessarySuffix(result.getErrorMessage());
      return new LicensingStatus(null, ((errorMessage != null) ? errorMessage : "Could not get a seat from License Server"));
    }
  }

  @Override
  public LicensingStatus activateLicenseToken(String licenseToken, final String email) {
    // Removes carriage returns and line feeds, for example from a token pasted across several
    // lines; a null token throws NullPointerException here.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    // Token activation is followed by processOfflineTrial, which sends an offline connectivity
    // message only when isValidEvaluation holds for the result.
    return processOfflineTrial(doActivationAction(
        new ActivationAction<String>() {
          @Override
          public Licensing.SDKLicenseInfo activate(String license) throws Licensing.ActivationException {
            return LicensingFactory.getInstance().activateFromKey(license, email);
          }
        }, licenseToken
    ));
  }

  @Override
  public LicensingStatus activateLicenseFile(File licenseFile) {
    // File activation has no trial post-processing, so no connectivity message is sent for it.
    return doActivationAction(
        new ActivationAction<File>() {
          @Override
          public Licensing.SDKLicenseInfo activate(File license) throws Licensing.ActivationException {
            return LicensingFactory.getInstance().activateFromFile(license);
          }
        }, licenseFile
      );
  }

  @Override
  @NotNull
  public LicensingStatus getLicensingStatus() {
    LicensingStatus status = doCarefulWithFirstVersionOfLS3();

    // Retries only when the watcher flags this status; then up to three more reads run 5 seconds
    // apart while the status stays invalid, so a status that turns valid on the second retry ends
    // the loop after about 10 seconds. An interrupt stops retrying and keeps the last status.
    if (Watcher.isChangeToLSConnectionFailure(status)) {
      log.debug("should retry LS connection");
      int count = 0;
      while (++count <= 3 && !status.isValid()) {
        try {
          Thread.sleep(5000);
          log.debug("retry {}", count);
          status = doCarefulWithFirstVersionOfLS3();
        } catch (InterruptedException e) {
          break;
        }
      }
    }

    // Every result, retried or not, is handed to the watcher before it is returned.
    Watcher.gotSomeLicensingStatus(status);
    return status;
  }

  @NotNull
  private LicensingStatus doCarefulWithFirstVersionOfLS3() {
    log.trace("doCarefulWithFirstVersionOfLS3");
    LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
    log.trace("lastKnownStatus " + lastKnownStatus);
    if (lastKnownStatus != null && lastKnownStatus.hasActivationStatus()) {
      ActivationStatus activationStatus = lastKnownStatus.getActivationStatus();
      if (activationStatus.isPending()) {
        LicensingStatus status = getActivationStatus();
        if (status.hasActivationStatus() && status.getActivationStatus().isConfirmed()) {
          return getLicensingStatusDirectly();
        } else if (status.hasActivationStatus() && status.getActivationStatus().isActivated()) {
          {
            return activateForUser();
          }
        } else {
          return status;
        }
      } else if (activationStatus.isTimeout() || activationStatus.isConfirmationEmailFailed()) {
        return lastKnownStatus;
      } else if (activationStatus.isConfirmed()) {
        return getLicensingStatusDirectly();
      } else if (activationStatus.isActivated()) {
        return activateForUser();
      }
    }
    return getLicensingStatusDirectly();
  }

  @NotNull
  private LicensingStatus activateForUser() {
    log.debug("activate for user");
    try {
      reserveSeat();
      log.trace("reserved successfully");
    } catch (Licensing.ActivationException e) {
      log.debug("reserve failed " + e);
    } catch (Exception e) {
      log.debug("reserve failed with general exception " + e);
    }
    LicensingStatus ret = getLicensingStatusDirectly();
    log.debug("direct status " + ret);
    return ret;
  }

  @NotNull
  private LicensingStatus getLicensingStatusDirectly() {
    log.debug("getLicensingStatus");
    try {
      Licensing.SDKLicenseInfo license = LicensingFactory.getInstance().getCurrentLicense();
      if (license.isValid()) {
        return new LicensingStatus(license, null);
      } else {
        String errorMessage = license.getErrorMessage();
        if (errorMessage == null) {
          errorMessage = "You do not have a valid license!";
        } else if (errorMessage.equals("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND")) {
          errorMessage = "You do not have a valid license!";
        }

        return new LicensingStatus(license, errorMessage);
      }
    } catch (Licensing.ExpiredLicenseException e) {
      // This text is the one LicensingStatus.isExpired compares against by string equality, so the
      // two must stay identical.
      return new LicensingStatus(e.getLicenseInfo(), "Your JRebel license has expired!");
    } catch (Licensing.ActivationException e) {

      log.debug("got ActivationException with faultCode " + e.getFaultCode());

      // Fault codes 4 and 12 to 16 become a licence-less status carrying an activation status; any
      // other code is logged and rethrown unchecked, and getLicensingStatus does not catch it.
      switch (e.getFaultCode()) {
        case 4:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
          return new LicensingStatus(new ActivationStatus(e.getFaultCode(), getActivationExceptionFaultString(e)));
        default:
          log.error(e);
          throw new RuntimeException("Invalid exception from licensing API", e);
      }
    }
  }

  /**
   * Gives three answers: false when wasEvalHere returns normally, true when it fails with fault
   * code 19, and null for any other fault code.
   */
  public Boolean isTrialFootstepDetected() {
    try {
      LicensingFactory.getInstance().wasEvalHere();
      return false;
    } catch (Licensing.ActivationException ex) {
      if (ex.getFaultCode() == 19) {
        return true;
      }
    }
    return null;
  }

  /**
   * The date arrives only through the exception: fault code 11 gives null and fault code 19
   * carries the date, while a normal return, any other code or an unparsable fault string all end
   * in IllegalStateException.
   */
  public Calendar getFoundTrialLicenseEndDate() {
    try {
      LicensingFactory.getInstance().getTrialEnd();
    } catch (Licensing.ActivationException ex) {
      if (ex.getFaultCode() == 11) {
        return null;
      }

      if (ex.getFaultCode() == 19) {
        // the fault string carries the trial end time as hex milliseconds
        try {
          Calendar newcal = Calendar.getInstance();
          // For example, a fault string of ff parses to 255 ms after the epoch; a non-hex string
          // throws and is swallowed, falling through to the IllegalStateException.
          newcal.setTimeInMillis(Long.parseLong(ex.getFaultString(), 16));
          return newcal;
        } catch (Exception e) {
        }
      }
    }
    throw new IllegalStateException();
  }

  /**
   * The pending state is read only from exceptions: fault codes 12 to 16 are kept as they are, any
   * other code becomes 12 with the exception's fault string, and a normal return or an
   * ExpiredLicenseException gives 12 with a fixed communication-failure message.
   */
  public LicensingStatus getActivationStatus() {
    log.trace("getActivationStatus()");
    try {
      LicensingFactory.getInstance().getPendingStatus();
    } catch (Licensing.ExpiredLicenseException ignore) {
      log.trace("got ExpiredLicenseException", ignore);
    } catch (Licensing.ActivationException e) {
      log.trace("got ActivationException with faultCode " + e.getFaultCode());
      int status = 12;
      switch (e.getFaultCode()) {
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
          status = e.getFaultCode();
          break;
        default:
          break;
      }
      return new LicensingStatus(new ActivationStatus(status, getActivationExceptionFaultString(e)));
    }
    return new LicensingStatus(new ActivationStatus(12, "Failed to communicate with Licensing API"));
  }

  public boolean isTrialRegistrationAvailable() {
    try {
      // Reads the two-minute cached ping result; any exception from the cache counts as
      // unavailable.
      return TRIAL_API_ACCESSIBILITY_FLAG.get();
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public LicensingStatus registerTrial(final TrialRegistrationFormData data) {

    final String registeredVia = data.getRegisteredVia();

    // The URL is the registration endpoint followed directly by data.toString(), with a
    // registered_via parameter appended only when one is set.
    String jsonRequestUrl = HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + data.toString() +
        (registeredVia == null ? "" : ("&registered_via=" + registeredVia));

    return processOnlineTrial(doActivationAction(
      new ActivationAction<String>() {
        @Override
        public Licensing.SDKLicenseInfo activate(String licenseInput) throws Licensing.ActivationException {

          try {

            JSONObject jsonObject = getApiJsonResponse(licenseInput);

            Long status = (Long) jsonObject.get("status");
            String trialToken = (String) jsonObject.get("content");
            // Only status 0 with a token in content activates; the registered-via preference is
            // written before activation, so it stays stored even if activateFromKey then fails.
            if (status == 0 && trialToken != null) {

              if (registeredVia != null) {
                PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
              }

              return LicensingFactory.getInstance().activateFromKey(trialToken, null);
            }

            log.debug(jsonObject.toJSONString());

            // Any other reply becomes fault code 3 with the raw JSON as message, which the catch
            // below wraps again.
            throw new Licensing.ActivationException(3, null, jsonObject.toJSONString());

          } catch (Exception e) {
            // Every failure, including the one thrown just above, is rethrown as fault code 3;
            // only fault code 18 replaces the message, with an already-used email text ending in a
            // "status":-4 marker.
            String overriddenMessage = e.toString();

            if (e instanceof Licensing.ActivationException) {
              Licensing.ActivationException ae = (Licensing.ActivationException) e;
              log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);

              if (18 == ae.getFaultCode()) {
                overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
              }
            }
            log.debug("Failed to register trial: " + e.toString());
            throw new Licensing.ActivationException(3, null, overriddenMessage);
          }
        }

      },
      jsonRequestUrl));
  }

  public static void resetStaticCaches() {
    TRIAL_API_ACCESSIBILITY_FLAG.reset();
  }

  /**
   * Util method for querying any JRebel API.
   * Call is valid for both proxy on/off cases.
   */
  protected JSONObject getApiJsonResponse(String url) throws IOException, ParseException {
    return getApiJsonResponse(log, url);
  }

  /**
   * Util method for querying any JRebel API.
   * Call is valid for both proxy on/off cases.
   */
  protected static JSONObject getApiJsonResponse(Log log, String url) throws IOException, ParseException {

    // A null URL is answered locally with status -1 instead of a request, and a non-200 reply
    // likewise becomes an object with the HTTP code as status and the reason phrase as content, so
    // callers see these cases in the status field rather than as exceptions.
    if (url == null) {
      return makeJsonResponse(-1, "Empty URL");
    }

    log.trace("getApiJsonResponse url=" + url);

    // A new client is built for each call, with proxy settings chosen for this URL and a 10-second
    // timeout; a malformed URL throws MalformedURLException, an IOException, before any request is
    // sent.
    HttpClient httpclient = new HttpClientBuilder()
        .withProxySettings(JRebelClientAdapter.getInstance().getClientSettings().getProxySettings(new URL(url)))
        .withTimeout(10000)
        .build();

    HttpResponse response = httpclient.execute(new HttpGet(url));
    int statusCode = response.getStatusLine().getStatusCode();
    log.debug(url + " - status:" + statusCode);
    if (statusCode != 200) {
      return makeJsonResponse(statusCode, response.getStatusLine().getReasonPhrase());
    }
    BufferedReader rd = new BufferedReader(
        new InputStreamReader(response.getEntity().getContent()));
    try {
      StringBuilder result = new StringBuilder();
      String line = "";
      // Lines are joined without separators, so line breaks in the body are dropped before
      // parsing; a body whose top level is not a JSON object makes the cast below throw
      // ClassCastException.
      while ((line = rd.readLine()) != null) {
        result.append(line);
      }
      // The entity is consumed after reading, and the reader is closed in finally even when
      // parsing fails.
      EntityUtils.consume(response.getEntity());
      log.trace("result " + result.toString());
      return (JSONObject) new JSONParser().parse(result.toString());
    } finally {
      IOUtils.closeQuietly(rd);
    }
  }

  /**
   * Creates a JSON object holding the given status and content.
   */
  protected static JSONObject makeJsonResponse(long statusCode, String content) {
    JSONObject result = new JSONObject();
    // The long is autoboxed to Long, matching the (Long) casts callers apply to the status of
    // parsed replies, where json-simple also returns integers as Long.
    result.put("status", statusCode);
    result.put("content", content);
    return result;
  }

  private LicensingStatus processOnlineTrial(LicensingStatus result) {

    // Online trial registrations report connectivity as not offline.
    if (isValidEvaluation(result)) {
      sendConnectivityMessage(false);
    }

    return result;
  }

  private LicensingStatus processOfflineTrial(LicensingStatus result) {

    // Token activations report connectivity as offline.
    if (isValidEvaluation(result)) {
      sendConnectivityMessage(true);
    }

    return result;
  }

  private boolean isValidEvaluation(LicensingStatus result) {
    // result.isValid() already requires a non-null license, so the type check cannot dereference
    // null; the type must equal 129.
    return result != null && result.isValid()
                 && 129 == result.license.getLicenseType();
  }

  private void sendConnectivityMessage(boolean isOffline) {
    log.info("Sending connectivity message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    metrics.sendConnectivityMessage(isOffline);
  }

  /**
   * Only valid licenses are reported; the Properties that the error callbacks fill is then
   * attached to the license info through setExtra.
   */
  public void onActivationFinished(LicensingStatus licensingStatus) {
    Licensing.SDKLicenseInfo info = licensingStatus.license;
    if (info != null && info.isValid()) {
      Properties errors = sendActivationMessage(info);
      info.setExtra(errors);
    }
  }

  private Properties sendActivationMessage(Licensing.SDKLicenseInfo info) {
    final Properties errors = new Properties();
    log.info("Sending activation message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    metrics.sendActivationMessage(info,
        new MessagingErrorCallback() {
          @Override
          public void callback(ReportMessage msg, Exception e) {
            // The two callbacks write separate keys, so both kinds of failure can be recorded at
            // once; a repeated failure of the same kind overwrites the earlier text.
            errors.setProperty("mixpanel-browser-issue", extractInfo(e));
          }
        },
        new MessagingErrorCallback() {
          @Override
          public void callback(ReportMessage msg, Exception e) {
            errors.setProperty("mixpanel-core-issue", extractInfo(e));
          }
        }
    );
    return errors;
  }

  /**
   * Null gives an empty string; otherwise the message, or the class name when the message is null,
   * so the value passed to setProperty is never null, which Properties would reject.
   */
  private String extractInfo(Exception e) {
    if (e == null) {
      return "";
    }
    return (e.getMessage() != null ? e.getMessage() : e.getClass().getName());
  }
}
