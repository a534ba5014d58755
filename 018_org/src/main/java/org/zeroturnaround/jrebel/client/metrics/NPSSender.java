/*
 * Decides when an NPS survey may be offered to an installation and submits the user's score.
 * shouldShowForGuid, getDayGroup, getDayInPeriod and inGroup split users by installation GUID into
 * day groups, and each group gets a showing window in every half-year period. getSubGroup and
 * getRescheduleDelay choose how soon the prompt appears. On submit, report stores the score in
 * preferences and builds a JSON payload with licence, usage-statistics and environment properties.
 * It then Base64- and URL-encodes the payload and opens it in an external browser. All time reads
 * go through NPSStartup.CLOCK, and NPSStartup.onSubmit shares the close time and show count that
 * throttle the next prompt.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.utils.PrettyPrint;

public final class NPSSender {

  public enum SubGroup {
    A,
    B
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSSender.class);
  /**
   * Used only to fill the "jrebel-core" property in fillWithStats.
   */
  private final CoreType core;
  private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();
  /**
   * Time a valid licence was first seen by this code; the default 0 means nothing has been
   * recorded yet.
   */
  private static final LongPreference PREF_FIRST_ACTIVATION_TIME = prefs.getLongPref("ide.nps.first-activation-time", 0L);

  public NPSSender(IDEType ide, CoreType core) {
    this.core = core;
  }
  
  public void report(int score, int activeRemoteServerCount, String notificationReferer) {
    // The installation GUID may be absent; getSubGroup then picks B.
    String guid = prefs.getStringPref("jr_installation_guid", null).getValue();
    report(score, getSubGroup(guid), activeRemoteServerCount, notificationReferer, Watcher.getLastLicensingStatus());
  }
  
  void report(int score, SubGroup subGroup, int activeRemoteServerCount, String notificationReferer, LicensingStatus licenseStatus) {
    log.debug("onSubmit()");
    log.debug("rating " + score);
    log.debug("submitted-time " + MetricsUtil.toMixPanelDateFormat(NPSStartup.CLOCK.currentTimeMillis()));
    log.debug("showingtime " + getShowingTime(subGroup));
    log.debug("showing count " + prefs.getIntegerPref("nps.showing-count", 0).getValue());
    // Sets the last close time and zeroes the show count, so shouldShowForGuid blocks new prompts
    // for the following 180 days.
    NPSStartup.onSubmit();
    prefs.getIntegerPref("nps.score", 0).setValue(score);
    prefs.getStringPref("nps.showing-time", null).setValue(getShowingTime(subGroup));
    prefs.getLongPref("nps.time-submitted", 0L).setValue(NPSStartup.CLOCK.currentTimeMillis());

    String guid = null;
    String email = null;
    if (licenseStatus != null && licenseStatus.license != null) {
      guid = licenseStatus.license.getGuid();
      email = licenseStatus.license.getEMail();
    }
    org.json.simple.JSONObject json = new org.json.simple.JSONObject();
    // product is always jrebel
    json.put("product", "jrebel");
    // Seconds since the epoch, not milliseconds.
    json.put("last_surveyed", NPSStartup.CLOCK.currentTimeMillis() / 1000l); 
    json.put("score", score);
    if (guid != null) {
      json.put("zt_user_id", guid);
    }
    if (email != null) {
      json.put("email", email);
    }
    json.put("properties", getOptionalProperties(licenseStatus, subGroup, activeRemoteServerCount));
    
    String jsonString = json.toJSONString();
    // Base64 turns the whole JSON document into a single opaque query-parameter value.
    String base64String = Base64.encodeBase64String(jsonString.getBytes());

    log.debug("jsonString " + jsonString);
    log.debug("base64 " + base64String);
    //1. construct the submission url
    String baseUrl;
    // Which endpoint is used depends on the test-storage flag that NPSStartup reads once at class
    // load.
    if (NPSStartup.isUsingTestStorage()) {
      log.debug("using devel endpoint");
      baseUrl = API_ZT_COM + "/event/nps/";
    } else {
      baseUrl = "https://api.vendor.example/event/nps/";
    }
    // 2. open the browser
    String encodedPayload = URLEncoder.encode(base64String, StandardCharsets.UTF_8);
    // Base64 output may contain '+', '/' and '=', so it is URL-encoded before being appended; the
    // referer becomes the last path segment before the query.
    JRebelClientAdapter.getInstance().openUrlInExternalBrowser(baseUrl + notificationReferer + "?payload=" + encodedPayload);
  }
  
  private Map<String, Object> getOptionalProperties(LicensingStatus licenseStatus, SubGroup subGroup, int activeRemoteServerCount) {
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    Map<String, Object> propertiesMap = new HashMap<String, Object>();
    // Usage statistics are attached only when a licence is known.
    if (licenseStatus != null && licenseStatus.license != null) {
      fillWithStats(propertiesMap);
    }
    propertiesMap.put("customer-age_amount", getCustomerAgeInDays());
    propertiesMap.put("notification-showing-time_amount", getShowingTime(subGroup));
    propertiesMap.put("jrebel-version", settings.getProperty("rebel.version"));
    propertiesMap.put("ide-plugin-version", settings.getProperty("rebel.env.ide.plugin.version"));
    
    // default flag is opposite to our internal one
    propertiesMap.put("stats_opt-out", !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault());
    // The key is left out, not set to false, when no remote server is active.
    if (activeRemoteServerCount > 0) {
      propertiesMap.put("uses-remote", true);
    }
    return propertiesMap;
  }

  private int getCustomerAgeInDays() {
    Long firstInstall = JRebelClientSettings.getFirstInstallTimestamp();
    // Without a recorded first-install time the customer age is reported as 0 days.
    if (firstInstall != null) {
      return (int)TimeAmount.milliseconds(NPSStartup.CLOCK.currentTimeMillis() - firstInstall).toDays();
    }
    return 0;
  }

  private void fillWithStats(Map<String, Object> json) {
    Metrics metrics = IdeMetricsInstance.getInstance();
    ReportMessage message = metrics.createStatsMessage();
    Map<String, Object> properties = message.getProperties();
    for(Map.Entry<String, Object> entry: properties.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      // Allowed keys are copied unchanged. From "zero-ids" only the first list entry is kept,
      // under "zeroid", and an empty list adds nothing.
      if (include(key)) {
        json.put(key, value);
      } else if ("zero-ids".equals(key) && value instanceof List) {
        @SuppressWarnings("unchecked")
        List<String> zeroidList = (List<String>)value;
        if(zeroidList.size() > 0) {
          json.put("zeroid", zeroidList.get(0));
        }
      }
    }
    // Put after the loop so it replaces any "jrebel-core" copied from the stats message; for core
    // types other than LEGACY and JREBEL6 the value is null.
    json.put("jrebel-core", getCore());
  }
  
  private String getCore() {
    switch (core) {
    case LEGACY:
      return "legacy-core";
    case JREBEL6:
      return "jrebel6-core";
    default:
      return null;
    }
  }

  private static boolean include(String key) {
    // Exact-match allowlist; any other key passes only if it starts with "frameworks.".
    List<String> acceptedKeys = Arrays.asList("app-server", "ide", "jrebel-core", "jvm-vendor", "jvm-version", "license-type", "os-name");
    if (acceptedKeys.contains(key)) {
      return true;
    } else {
      return key.startsWith("frameworks.");
    }
  }

  private static final String API_ZT_COM = "https://api-staging.vendor.example";
  /**
   * Determine if we should show the notification or not.
   * All JRebel users are split into 180 day groups by their GUID (modulus). Each group is available for showing
   * during a 30-day window of the current 6-month period.
   */
  public static boolean shouldShowForGuid(String guid, long lastCloseTime, long showTime) {
    // A null GUID never qualifies, which also keeps getDayGroup from being called with null.
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }
    long millis = NPSStartup.CLOCK.currentTimeMillis();
    
    final long days180 = 180L;
    final long days14 = 14L;
    // With the default lastCloseTime of 0 the elapsed days far exceed 180, so a user who never
    // closed or submitted passes this check.
    if (TimeAmount.milliseconds(millis - lastCloseTime).toDays() <= days180) {
      log.debug("already shown in current period");
      return false;
    }
    // Enforces a 14-day gap since the notification was last displayed; the default lastShowTime of
    // 0 passes.
    if (TimeAmount.milliseconds(millis - showTime).toDays() < days14) {
      log.debug("already shown in last 2 weeks");
      return false;
    }
    boolean ret = inGroup(getDayGroup(guid), getDayInPeriod(millis));
    log.debug("is in NPS group: {}", ret);
    return ret;
  }
  
  public static int getDayInPeriod(long millis) {
    // One more than the days elapsed since getCurrentPeriodStart, so the period's start itself
    // maps to day 1.
    return 1 + (int)TimeAmount.milliseconds(millis - getCurrentPeriodStart(millis)).toDays();
  }
  
  /**
   * Start of the period, which is either January, 1 or July, 1.
   */
  static long getCurrentPeriodStart(long millis) {
    // Uses the default time zone, so the boundary is local midnight; e.g. any moment in March maps
    // to January 1 and any moment in September to July 1, both at 00:00:00.000.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(millis);
    int currentMonth = cal.get(Calendar.MONTH);
    if (currentMonth >= Calendar.JULY) {
      cal.set(Calendar.MONTH, Calendar.JULY);
    } else {
      cal.set(Calendar.MONTH, Calendar.JANUARY);
    }
    cal.set(Calendar.DAY_OF_MONTH, 1);
    // All smaller fields are cleared, so any two calls within one period return the same value,
    // which NPSStartup compares with !=.
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    return cal.getTimeInMillis();
  }

  /**
   * Get one of 180 groups by day of period. 
   * 
   * 1-30 group 1, 2-31 group 2, ... , 180, 1-29 - group 180.
   */
  public static int getDayGroup(String guid) {
    // The GUID is Base64 text; it must decode to at least four bytes or getInt throws
    // BufferUnderflowException.
    byte[] bytes = Base64.decodeBase64(guid.getBytes());

    // Reads the first four decoded bytes as a big-endian signed int.
    int i = ByteBuffer.wrap(bytes).getInt();
    // The remainder of a negative int is zero or negative, so Math.abs brings it into
    // 0..PERIOD_LENGTH_IN_DAYS-1, and adding 1 gives a group from 1 to PERIOD_LENGTH_IN_DAYS.
    return Math.abs(i % DayInPeriod.PERIOD_LENGTH_IN_DAYS) + 1;
  }

  // GUID is divided into 2 subgroups (to test showing notification immediately or with delay) 
  public static SubGroup getSubGroup(String guid) {
    if (guid == null) {
      log.debug("guid is null. SubGroup B");
      return SubGroup.B;
    } else {
      byte[] bytes = Base64.decodeBase64(guid.getBytes());

      // The parity of the first decoded byte picks the subgroup; negative even bytes also give 0
      // here. A decode of one byte or none falls through to B.
      if (bytes.length > 1 && bytes[0] % 2 == 0) {
        log.debug("SubGroup A");
        return SubGroup.A;
      } else {
        log.debug("SubGroup B");
        return SubGroup.B;
      }
    }
  }

  static boolean inGroup(int myDay, int currentDay) {
    log.debug("inGroup myDay={}, currentDay={}", myDay, currentDay);
    // The plain case: currentDay lies in the window [myDay, myDay +
    // SHOWING_WINDOW_LENGTH_IN_DAYS).
    if (currentDay >= myDay && currentDay < myDay + DayInPeriod.SHOWING_WINDOW_LENGTH_IN_DAYS) {
      return true;
    } else if (currentDay < myDay) {
      // Handles a window that runs past the period's end into the next one. For example, with a
      // period of 180 and a window of 30, myDay 170 and currentDay 5 give 185 < 200, so the result
      // is true.
      return currentDay + DayInPeriod.PERIOD_LENGTH_IN_DAYS < myDay + DayInPeriod.SHOWING_WINDOW_LENGTH_IN_DAYS;
    } else {
      return false;
    }
  }

  public static String getShowingTime(SubGroup subGroup) {
    switch (subGroup) {
    // The returned code is stored in nps.showing-time and sent as
    // notification-showing-time_amount.
    case A: return "0";
    case B: return "1";
    default: return null;
    }
  }
  
  /**
   * Get delay to re-schedule the notification showing.
   * 
   * Subgroup A: 10 seconds
   * Subgroup B: 1 hour
   *  
   * @return negative number in case nothing should be scheduled.
   */
  public static long getRescheduleDelay(SubGroup subgroup) {
    TimeAmount delay = null;
    // A null subgroup throws NullPointerException at this switch. For A the method returns 10,000
    // ms, and for B it returns 3,600,000 ms.
    switch (subgroup) {
    case A:
      delay = TimeAmount.seconds(10L);
      break;
    case B:
      delay = TimeAmount.hours(1L);
      break;
    default:
      break;
    }
    if (delay != null) {
      return delay.toMilliseconds();
    } else {
      return -1;
    }
  }

  public static long timeFromActivation(LicensingStatus status) {
    // we can try to get activation time from license
    if (status.license != null && status.license.getValidFrom() != null) {
      // A server licence's valid-from date is skipped, and the method falls back to the stored
      // first-activation time.
      if (status.hasServerLicense()) {
        log.debug("Is server license, can't use for checking valid from");
      } else {
        long ms = status.license.getValidFrom().getTimeInMillis();
        // A non-positive valid-from time is treated as unusable and also falls back.
        if (ms > 0) {
          long timePassed = NPSStartup.CLOCK.currentTimeMillis() - ms;
          log.debug("time since license validfrom {}", PrettyPrint.duration(timePassed));
          return timePassed;
        }
      }
    }
    log.debug("cannot get activation time from license");
    // maybe we recorded it ourselves 
    long firstActivation = PREF_FIRST_ACTIVATION_TIME.getValue();
    log.debug("{} {}", PREF_FIRST_ACTIVATION_TIME, firstActivation);
    // The first call that sees a valid licence saves the current time and returns 0. Later calls
    // measure from that saved time, so NPSStartup's 24-hour threshold can only be passed on a
    // later call.
    if (firstActivation == 0) {
      // first detection
      if (status.isValid()) {
        // record so that next time we know
        saveFirstActivationTime(NPSStartup.CLOCK.currentTimeMillis());
      }
      return 0;
    }
    long timePassed = NPSStartup.CLOCK.currentTimeMillis() - firstActivation;
    log.debug("time since first activation {}", PrettyPrint.duration(timePassed));
    return timePassed;
  }
  
  public static void saveFirstActivationTime(long timestamp) {
    // Writes only when no value is stored yet, so the earliest recorded timestamp is kept.
    if(!PREF_FIRST_ACTIVATION_TIME.isPresent()) {
      PREF_FIRST_ACTIVATION_TIME.setValue(timestamp);
    }
  }
}
