/*
 * Records a user's survey rating and decides when the rating prompt may appear again. report
 * stores the score and time in preferences, calls NPSStartup.onSubmit to reset the per-period
 * prompt state, sends a metrics event, then opens a link whose query carries a Base64, URL-encoded
 * JSON payload built from license data and usage stats. shouldShowForGuid and timeFromActivation
 * are the checks NPSStartup runs before scheduling a prompt. All time reads go through
 * NPSStartup.CLOCK.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.CoreType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.common.util.PrettyPrint;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.message.NPSMessageBuilder;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public final class NPSSender {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSSender.class);
  private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();

  /**
   * Persisted start of the activation clock; 0 means not yet recorded, and timeFromActivation
   * treats it as "just activated".
   */
  private static final LongPreference PREF_FIRST_ACTIVATION_TIME = prefs.getLongPref("ide.nps.first-activation-time", 0L);

  // guid, email and fields below may be null
  public void report(int rating, int activeRemoteServerCount, String urlInfix) {
    report(rating, activeRemoteServerCount, urlInfix, Watcher.getLastLicensingStatus());
  }

  /**
   * Package-visible overload that takes the licensing status as a parameter instead of reading it
   * from Watcher.
   */
  void report(int rating, int activeRemoteServerCount, String urlInfix, LicensingStatus licenseStatus) {
    log.debug("onSubmit()");
    log.debug("rating " + rating);

    long currentTime = NPSStartup.CLOCK.currentTimeMillis();
    log.debug("submitted-time " + MetricsUtil.toMixPanelDateFormat(currentTime));

    // Read before onSubmit so the metrics event carries the lifetime prompt count as it stood at
    // submission.
    Integer showingCount = (Integer) prefs.getIntegerPref("nps.showing-count", 0).getValue();
    log.debug("showing count " + showingCount);

    // Stamps the close time and zeroes the per-period show count, so shouldShowForGuid suppresses
    // the prompt for the next 180 days.
    NPSStartup.onSubmit();

    prefs.getIntegerPref("nps.score", 0).setValue(rating);
    prefs.getLongPref("nps.time-submitted", 0L).setValue(currentTime);

    // The metrics event goes out before the link is opened, so it does not depend on the link's
    // outcome.
    sendNPSEvent(rating, showingCount, currentTime);

    String guid = null;
    String email = null;
    // Without a license, the payload omits the user id and email keys rather than putting null
    // values in.
    if (licenseStatus != null && (licenseStatus.license != null)) {
      guid = licenseStatus.license.getGuid();
      email = licenseStatus.license.getEMail();
    }

    JSONObject json = new JSONObject();
    json.put("product", "jrebel");
    // Seconds, not milliseconds: for example, 1700000000123 ms becomes 1700000000.
    json.put("last_surveyed", currentTime / 1000L);
    json.put("score", rating);
    if (guid != null)
      json.put("zt_user_id", guid);
    if (email != null)
      json.put("email", email);
    json.put("properties", getOptionalProperties(licenseStatus, activeRemoteServerCount));
    String jsonString = json.toJSONString();
    // The JSON is Base64-encoded first and then URL-encoded, because the Base64 alphabet contains
    // '+', '/' and '=', which are not safe to leave raw in a query string.
    String base64String = Base64.encodeBase64String(jsonString.getBytes());

    log.debug("jsonString " + jsonString);
    log.debug("base64 " + base64String);

    String baseUrl;
    if (NPSStartup.isUsingTestStorage()) {
      log.debug("using devel endpoint");
      baseUrl = "https://api-staging.survey.example/event/nps/";
    } else {
      baseUrl = "https://api.survey.example/event/nps/";
    }

    // urlInfix sits between the base URL and the query, so the caller picks the endpoint path.
    String encodedPayload = URLEncoder.encode(base64String, StandardCharsets.UTF_8);
    BrowserUtil.silentOpenLink(baseUrl + urlInfix + "?payload=" + encodedPayload);
  }

  @SuppressWarnings("boxing")
  private void sendNPSEvent(Integer score, Integer showingCount, long timeSubmitted) {
    IdeMetricsInstance.getInstance().sendMessage(new NPSMessageBuilder(score, showingCount, timeSubmitted));
  }

  /**
   * Builds the "properties" object. The usage stats are added only when a license is present; age,
   * versions and the opt-out flag are always added, and "uses-remote" only when true.
   */
  @SuppressWarnings("boxing")
  private Map<String, Object> getOptionalProperties(LicensingStatus licenseStatus, int activeRemoteServerCount) {
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

    Map<String, Object> propertiesMap = new HashMap<String, Object>();
    if ((licenseStatus != null) && (licenseStatus.license != null)) {
      fillWithStats(propertiesMap);
    }
    propertiesMap.put("customer-age_amount", getCustomerAgeInDays());
    propertiesMap.put("jrebel-version", settings.getCoreVersion());
    propertiesMap.put("ide-plugin-version", settings.getIdePluginVersion());

    // Stored as the negation of the usage-reporting setting, so true means the user opted out.
    propertiesMap.put("stats_opt-out", !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault());

    if (activeRemoteServerCount > 0) {
      propertiesMap.put("uses-remote", true);
    }

    return propertiesMap;
  }

  /**
   * Days since first install, truncated toward zero: 36 hours gives 1. A missing timestamp gives
   * 0.
   */
  private int getCustomerAgeInDays() {
    Long firstInstall = JRebelClientSettings.getFirstInstallTimestamp();

    if (firstInstall != null) {
      return (int) TimeUnit.MILLISECONDS.toDays(NPSStartup.CLOCK.currentTimeMillis() - firstInstall);
    }
    return 0;
  }

  /**
   * Copies an allow-listed subset of the stats message into the map. Only the first entry of the
   * "zero-ids" list is kept, under "zeroid", and an empty list adds nothing.
   */
  @SuppressWarnings({"unchecked", "boxing"})
  private void fillWithStats(Map<String, Object> json) {
    Metrics metrics = IdeMetricsInstance.getInstance();
    ReportMessage message = metrics.createStatsMessage();
    Map<String, Object> properties = message.getProperties();

    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();

      if (include(key)) {
        json.put(key, value);
      } else if ("zero-ids".equals(key) && (value instanceof List<?>)) {
        List<String> zeroidList = (List<String>) value;
        if (zeroidList.size() > 0) {
          json.put("zeroid", zeroidList.get(0));
        }
      }
    }
    // Put after the loop, so it overwrites any "jrebel-core" value copied from the stats.
    json.put("jrebel-core", getCore());
  }

  /**
   * Maps the core type to a label. Any type other than LEGACY or JREBEL6 throws, which aborts the
   * whole report.
   */
  private String getCore() {
    CoreType coreType = JRebelClientAdapter.getInstance().getClientSettings().getCoreType();
    switch (coreType) {
      case LEGACY:
        return "legacy-core";
      case JREBEL6:
        return "jrebel6-core";
      default:
        throw new IllegalArgumentException("Unexpected code type " + coreType);
    }
  }

  /**
   * Exact matches against the fixed list, plus any key with the "frameworks." prefix, for example
   * "frameworks.spring".
   */
  private static boolean include(String key) {
    List<String> acceptedKeys = Arrays.asList("app-server", "ide", "jrebel-core", "jvm.vendor", "jvm.version", "license-type", "license-source", "os.name");
    if (acceptedKeys.contains(key)) {
      return true;
    }
    return key.startsWith("frameworks.");
  }

  /**
   * A null guid never qualifies. Otherwise the guid picks a DayInPeriod group, and the decision is
   * made against the current clock time.
   */
  public static boolean shouldShowForGuid(String guid, long lastSubmitTime, long lastShowTime) {
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }

    long millis = NPSStartup.CLOCK.currentTimeMillis();
    return shouldShowForGuid(millis, DayInPeriod.getDayGroup(guid), lastSubmitTime, lastShowTime);
  }

  /**
   * Three gates in order: more than 180 days since the last submit or close, at least 14 days
   * since the last show, and today falling inside the guid's day group.
   */
  static boolean shouldShowForGuid(long currentTime, DayInPeriod dayGroup, long lastSubmitTime, long lastShowTime) {
    log.debug("shouldShowForGuid - currentTime:{} dayGroup:{} lastSubmitTime:{} lastShowTime:{}",
        currentTime, dayGroup, lastSubmitTime, lastShowTime);

    // A stored 0 (never submitted) gives a huge day count, so this gate passes. A submit 200 days
    // ago also passes, but 180 days does not.
    if (TimeUnit.MILLISECONDS.toDays(currentTime - lastSubmitTime) <= 180) {
      log.debug("already shown in current period");
      return false;
    }

    // For example, a prompt shown 13.9 days ago truncates to 13 and is rejected, while one shown
    // 14 days ago passes.
    if (TimeUnit.MILLISECONDS.toDays(currentTime - lastShowTime) < 14) {
      log.debug("already shown in last 2 weeks");
      return false;
    }

    boolean ret = dayGroup.dayInThisGroup(DayInPeriod.getCurrentDay(currentTime));
    log.debug("is in NPS group: {}", ret);
    return ret;
  }

  /**
   * Fixed 10 000 ms delay passed to showNotification.
   */
  public static long getRescheduleDelay() {
    return TimeUnit.SECONDS.toMillis(10L);
  }

  /*
   * Uses first activation time, that is persisted in preferences or
   * valid from timestamp from license
   */
  public static long timeFromActivation(LicensingStatus status) {

    // server licenses have no valid from date
    // but use first activation time
    if (status.license != null && status.license.getValidFrom() != null) {
      // Server licenses skip the license start date and fall through to the stored
      // first-activation time.
      if (status.hasServerLicense()) {
        log.debug("Is server license, can't use for checking valid from");
      } else {
        long ms = status.license.getValidFrom().getTimeInMillis();
        if (ms > 0) {
          long timePassed = NPSStartup.CLOCK.currentTimeMillis() - ms;
          log.debug("time since license validfrom {}", PrettyPrint.duration(timePassed));
          return timePassed;
        }
      }
    }

    log.debug("cannot get activation time from license");

    long firstActivation = PREF_FIRST_ACTIVATION_TIME.getValue();
    log.debug("{} {}", PREF_FIRST_ACTIVATION_TIME, firstActivation);
    // On the first call, nothing has elapsed. The current time is saved only for a valid status,
    // so later calls measure from this moment.
    if (firstActivation == 0) {
      // save first activation time
      if (status.isValid()) {
        saveFirstActivationTime(NPSStartup.CLOCK.currentTimeMillis());
      }
      return 0; // this instance was just activated
    }
    long timePassed = NPSStartup.CLOCK.currentTimeMillis() - firstActivation;
    log.debug("time since first activation {}", PrettyPrint.duration(timePassed));
    return timePassed;
  }

  /**
   * Writes only if the preference has never been set, so repeated calls keep the earliest
   * timestamp.
   */
  public static void saveFirstActivationTime(long timestamp) {
    if (!PREF_FIRST_ACTIVATION_TIME.isPresent()) {
      PREF_FIRST_ACTIVATION_TIME.setValue(timestamp);
    }
  }
}
