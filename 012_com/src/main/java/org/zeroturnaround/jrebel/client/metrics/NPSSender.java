/*
 * Builds and sends a net-promoter-score survey submission and decides when the survey may be
 * shown. A submission stores the score and related values in preferences, sends a metrics event,
 * and builds a JSON payload that is Base64- and URL-encoded into a link opened silently through
 * BrowserUtil. Static helpers split users into sub-group A or B from their GUID, which sets the
 * showing-time label and the reschedule delay. They also gate display on time since the last
 * submission and last showing, and measure time since license activation, falling back to a stored
 * first-activation preference.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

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
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public final class NPSSender {

  /**
   * Chosen per GUID by getSubGroup; A maps to showing time "0" and a 10-second reschedule delay, B
   * to "1" and one hour.
   */
  public static enum SubGroup { A, B };

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSSender.class);

  private final CoreType core;

  private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();
  /**
   * Holds the fallback activation timestamp; 0 means none recorded yet, and
   * saveFirstActivationTime writes it only while it is absent.
   */
  private static final LongPreference PREF_FIRST_ACTIVATION_TIME = prefs.getLongPref("ide.nps.first-activation-time", 0L);


  /**
   * Only the core type is kept; getCore turns it into the "jrebel-core" label.
   */
  public NPSSender(IDEType ide, CoreType core) {
    this.core = core;
  }

  /**
   * Resolves the sub-group from the licensing GUID and passes the last known licensing status,
   * which may be null.
   */
  public void report(int rating, int activeRemoteServerCount, String urlInfix) {
    String guid = JRebelLicensingCLI.getInstance().getGuid();

    report(rating, getSubGroup(guid), activeRemoteServerCount, urlInfix, Watcher.getLastLicensingStatus());
  }

  void report(int rating, SubGroup subGroup, int activeRemoteServerCount, String urlInfix, LicensingStatus licenseStatus) {
    log.debug("onSubmit()");
    log.debug("rating " + rating);

    long currentTime = NPSStartup.CLOCK.currentTimeMillis();
    log.debug("submitted-time " + MetricsUtil.toMixPanelDateFormat(currentTime));
    log.debug("showingtime " + getShowingTime(subGroup));
    // The showing count is read before NPSStartup.onSubmit() runs, so the logged and sent count is
    // the value as it stood before submission handling.
    Integer showingCount = prefs.getIntegerPref("nps.showing-count", 0).getValue();
    log.debug("showing count " + showingCount);

    NPSStartup.onSubmit();
    prefs.getIntegerPref("nps.score", 0).setValue(rating);
    String showingTime = getShowingTime(subGroup);
    prefs.getStringPref("nps.showing-time", null).setValue(showingTime);
    prefs.getLongPref("nps.time-submitted", 0L).setValue(currentTime);
    sendNPSEvent(rating, showingTime, showingCount, currentTime);

    String guid = null;
    String email = null;
    if (licenseStatus != null && licenseStatus.license != null) {
      guid = licenseStatus.license.getGuid();
      email = licenseStatus.license.getEMail();
    }

    JSONObject json = new JSONObject();
    json.put("product", "jrebel");
    // The payload wants seconds, so milliseconds are divided by 1000 with truncation, e.g.
    // 1_700_000_000_123 becomes 1_700_000_000.
    json.put("last_surveyed", currentTime / 1000);
    json.put("score", rating);
    if (guid != null) {
      json.put("zt_user_id", guid);
    }
    if (email != null) {
      json.put("email", email);
    }
    json.put("properties", getOptionalProperties(licenseStatus, subGroup, activeRemoteServerCount));

    String jsonString = json.toJSONString();
    // getBytes() uses the platform default charset. The Base64 text can hold '+', '/' and '=',
    // which is why it is URL-encoded below.
    String base64String = Base64.encodeBase64String(jsonString.getBytes());

    log.debug("jsonString " + jsonString);
    log.debug("base64 " + base64String);

    String baseUrl;
    if (NPSStartup.isUsingTestStorage()) {
      log.debug("using devel endpoint");
      baseUrl = "https://api-staging.vendor.example/event/nps/";
    } else {
      baseUrl = "https://api.vendor.example/event/nps/";
    }
    String encodedPayload = URLEncoder.encode(base64String, StandardCharsets.UTF_8);
    // urlInfix is put between the endpoint base path and the query string holding the encoded
    // payload.
    BrowserUtil.silentOpenLink(baseUrl + urlInfix + "?" + "payload=" + encodedPayload);
  }

  private void sendNPSEvent(Integer score, String showingTime, Integer showingCount, long timeSubmitted) {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("nps.score", score);
    properties.put("nps.showing-time", showingTime);
    properties.put("nps.showing-count", showingCount);
    properties.put("nps.time-submitted", StatisticsMessage.toUtcTimeString(timeSubmitted));
    IdeMetricsInstance.getInstance().sendNPSMessage(properties);
  }

  /**
   * License-derived statistics are added only when a license is present; the remaining keys are
   * always set.
   */
  private Map<String, Object> getOptionalProperties(LicensingStatus licenseStatus, SubGroup subGroup, int activeRemoteServerCount) {
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    Map<String, Object> propertiesMap = new HashMap<String, Object>();

    if (licenseStatus != null && licenseStatus.license != null) {
      fillWithStats(propertiesMap);
    }

    propertiesMap.put("customer-age_amount", getCustomerAgeInDays());
    propertiesMap.put("notification-showing-time_amount", getShowingTime(subGroup));
    propertiesMap.put("jrebel-version", settings.getCoreVersion());
    propertiesMap.put("ide-plugin-version", settings.getIdePluginVersion());
    // Inverts the usage-reporting setting, so true means the user opted out of statistics.
    propertiesMap.put("stats_opt-out", !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault());

    // The key is omitted rather than set to false when there are no active remote servers.
    if (activeRemoteServerCount > 0) {
      propertiesMap.put("uses-remote", true);
    }
    return propertiesMap;
  }

  private int getCustomerAgeInDays() {
    Long firstInstall = JRebelClientSettings.getFirstInstallTimestamp();
    if (firstInstall != null) {
      // toDays truncates, so 36 hours since first install gives 1. A missing install timestamp
      // gives 0.
      return (int)TimeUnit.MILLISECONDS.toDays(NPSStartup.CLOCK.currentTimeMillis() - firstInstall);
    } else {
      return 0;
    }
  }

  /**
   * Copies only whitelisted statistics keys into the map. From the "zero-ids" list it takes just
   * the first element, under the key "zeroid".
   */
  private void fillWithStats(Map<String, Object> json) {
    Metrics metrics = IdeMetricsInstance.getInstance();
    ReportMessage message = metrics.createStatsMessage();
    Map<String, Object> properties = message.getProperties();

    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();

      if (include(key)) {
        json.put(key, value);
      } else if ("zero-ids".equals(key)) {
        if (value instanceof List) {
          @SuppressWarnings("unchecked")
          List<String> zeroidList = (List<String>) value;
          if (zeroidList.size() > 0) {
            json.put("zeroid", zeroidList.get(0));
          }
        }
      }
    }

    // Written after the loop, so it replaces any "jrebel-core" value copied from the statistics.
    json.put("jrebel-core", getCore());
  }

  /**
   * Throws for any core type other than LEGACY or JREBEL6, which would abort the submission in
   * progress.
   */
  private String getCore() {
    switch (core) {
      case LEGACY:
        return "legacy-core";
      case JREBEL6:
        return "jrebel6-core";
      default:
        throw new IllegalArgumentException("Unexpected code type " + core);
    }
  }

  private static boolean include(String key) {
    List<String> acceptedKeys = Arrays.asList("app-server", "ide", "jrebel-core", "jvm.vendor",
        "jvm.version", "license-type", "os.name");

    if (acceptedKeys.contains(key)) {
      return true;
    }

    // Any key under the "frameworks." prefix passes, e.g. "frameworks.spring".
    return key.startsWith("frameworks.");
  }

  /**
   * A null GUID never shows the survey; otherwise the day group comes from the GUID and is checked
   * against the current clock.
   */
  public static boolean shouldShowForGuid(String guid, long lastSubmitTime, long lastShowTime) {
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }
    long millis = NPSStartup.CLOCK.currentTimeMillis();
    return shouldShowForGuid(millis, DayInPeriod.getDayGroup(guid), lastSubmitTime, lastShowTime);
  }

  static boolean shouldShowForGuid(long currentTime, DayInPeriod dayGroup, long lastSubmitTime, long lastShowTime) {
    log.debug("shouldShowForGuid - currentTime:{} dayGroup:{} lastSubmitTime:{} lastShowTime:{}", currentTime, dayGroup, lastSubmitTime, lastShowTime);

    // toDays truncates, so a submission 180.9 days ago still blocks and one 181 days ago does not.
    // A lastSubmitTime of 0 passes.
    if (TimeUnit.MILLISECONDS.toDays(currentTime - lastSubmitTime) <= 180) {
      log.debug("already shown in current period");
      return false;
    }

    // A showing 13.9 days ago truncates to 13 and blocks; 14 or more days passes.
    if (TimeUnit.MILLISECONDS.toDays(currentTime - lastShowTime) < 14) {
      log.debug("already shown in last 2 weeks");
      return false;
    }

    // Once both intervals have passed, the survey is shown only if today falls in the GUID's day
    // group.
    boolean ret = dayGroup.dayInThisGroup(DayInPeriod.getCurrentDay(currentTime));
    log.debug("is in NPS group: {}", ret);
    return ret;
  }


  public static SubGroup getSubGroup(String guid) {
    if (guid == null) {
      log.debug("guid is null. SubGroup B");
      return SubGroup.B;
    }
    byte[] bytes = Base64.decodeBase64(guid.getBytes());
    // Needs at least two decoded bytes, and an even first byte for A. Negative even bytes also
    // give remainder 0, so they count as A as well.
    if ((bytes.length > 1) && (bytes[0] % 2 == 0)) {
      log.debug("SubGroup A");
      return SubGroup.A;
    } else {
      log.debug("SubGroup B");
      return SubGroup.B;
    }
  }

  public static String getShowingTime(SubGroup subGroup) {
    switch (subGroup) {
      case A:
        return "0";
      case B:
        return "1";
    }
    return null;
  }

  /**
   * A gives 10_000 ms and B gives 3_600_000 ms.
   */
  public static long getRescheduleDelay(SubGroup subgroup) {
    switch (subgroup) {
      case A:
        return TimeUnit.SECONDS.toMillis(10);
      case B:
        return TimeUnit.HOURS.toMillis(1);
    }
    return -1;
  }

  /**
   * status must be non-null. The license valid-from date is preferred unless the license is a
   * server license or the date is not positive.
   */
  public static long timeFromActivation(LicensingStatus status) {
    if (status.license != null && status.license.getValidFrom() != null) {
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

    // With no stored time, a valid status records now as first activation. The call still returns
    // 0, and later calls measure from that stored value.
    if (firstActivation == 0) {
      if (status.isValid()) {
        saveFirstActivationTime(NPSStartup.CLOCK.currentTimeMillis());
      }
      return 0;
    } else {
      long timePassed = NPSStartup.CLOCK.currentTimeMillis() - firstActivation;
      log.debug("time since first activation {}", PrettyPrint.duration(timePassed));
      return timePassed;
    }
  }

  public static void saveFirstActivationTime(long timestamp) {
    if (!PREF_FIRST_ACTIVATION_TIME.isPresent()) {
      PREF_FIRST_ACTIVATION_TIME.setValue(timestamp);
    }
  }

}
