/*
 * Records a user's NPS rating, reports it as a metrics event and opens a survey link in the
 * browser with the rating and its context packed into the URL. It also holds static rules for when
 * the survey may be shown and for how long it has been since activation. report saves the score
 * and the time to preferences and notifies NPSStartup. It then sends an NPSMessageBuilder through
 * the shared IdeMetricsInstance and builds a JSON object, which it Base64-encodes and then
 * URL-encodes as the payload query parameter. Every time reading goes through NPSStartup.CLOCK,
 * and the first activation time lives in a long preference that is written at most once.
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

import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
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

/**
 * Sends NPS rating to the metrics service and opens the NPS survey endpoint.
 */
public final class NPSSender {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSSender.class);
    /**
     * Selects the name that getCore reports under the jrebel-core property.
     */
    private final CoreType core;
    private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    /**
     * A value of 0 means no first activation has been recorded yet; timeFromActivation treats 0 as
     * unset.
     */
    private static final LongPreference PREF_FIRST_ACTIVATION_TIME = prefs.getLongPref("ide.nps.first-activation-time",
            0L);

    public NPSSender(IDEType ide, CoreType core) {
        this.core = core;
    }

    public void report(int rating, int activeRemoteServerCount, String urlInfix) {
        report(rating, activeRemoteServerCount, urlInfix, Watcher.getLastLicensingStatus());
    }

    /**
     * The public overload passes Watcher's last licensing status; this one takes it as a
     * parameter, and it may be null. The showing count is read before NPSStartup.onSubmit runs,
     * and the score and submit time are saved before the metrics event is sent.
     */
    void report(int rating, int activeRemoteServerCount, String urlInfix, LicensingStatus licenseStatus) {
        log.debug("onSubmit()");
        log.debug("rating " + rating);
        long currentTime = NPSStartup.CLOCK.currentTimeMillis();
        log.debug("submitted-time " + MetricsUtil.toMixPanelDateFormat(currentTime));

        Integer showingCount = prefs.getIntegerPref("nps.showing-count", 0).getValue();
        log.debug("showing count " + showingCount);

        NPSStartup.onSubmit();

        prefs.getIntegerPref("nps.score", 0).setValue(rating);
        prefs.getLongPref("nps.time-submitted", 0L).setValue(currentTime);
        sendNPSEvent(rating, showingCount, currentTime);


        String guid = null;
        String email = null;
        // guid and email come only from a license inside the status. Either one may stay null, and
        // a null value is then left out of the JSON entirely.
        if (licenseStatus != null && licenseStatus.license != null) {
            guid = licenseStatus.license.getGuid();
            email = licenseStatus.license.getEMail();
        }

        JSONObject json = new JSONObject();
        json.put("product", "jrebel");
        // last_surveyed is in whole seconds. For example, 1,700,000,123,456 ms becomes
        // 1,700,000,123 after the integer division.
        json.put("last_surveyed", currentTime / 1000L);
        json.put("score", rating);

        if (guid != null) {
            json.put("zt_user_id", guid);
        }
        if (email != null) {
            json.put("email", email);
        }

        json.put("properties", getOptionalProperties(licenseStatus, activeRemoteServerCount));

        String jsonString = json.toJSONString();
        String base64String = Base64.encodeBase64String(jsonString.getBytes());

        log.debug("jsonString " + jsonString);
        log.debug("base64 " + base64String);

        String baseUrl;
        // Test storage switches the survey endpoint to the staging host instead of the production
        // one.
        if (NPSStartup.isUsingTestStorage()) {
            // use devel storage server instead of production one.
            log.debug("using devel endpoint");
            baseUrl = "https://api-staging.vendor.example/event/nps/";
        } else {
            baseUrl = "https://api.vendor.example/event/nps/";
        }
        // Base64 output can contain '+', '/' and '=', which have meaning in a query string, so the
        // payload is URL-encoded before it is appended.
        String encodedPayload = URLEncoder.encode(base64String, StandardCharsets.UTF_8);
        // urlInfix is inserted between the base path and the query string, and the link is opened
        // through BrowserUtil's silent variant.
        BrowserUtil.silentOpenLink(baseUrl + urlInfix + "?payload=" + encodedPayload);
    }

    private void sendNPSEvent(Integer score, Integer showingCount, long timeSubmitted) {
        IdeMetricsInstance.getInstance().sendMessage(new NPSMessageBuilder(score, showingCount, timeSubmitted));
    }

    /**
     * License-derived statistics are added only when the status carries a license. Customer age,
     * both versions and stats_opt-out are always added. uses-remote appears only when the count is
     * above zero and is left out entirely otherwise, rather than set to false.
     */
    private Map<String, Object> getOptionalProperties(LicensingStatus licenseStatus, int activeRemoteServerCount) {
        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

        Map<String,Object> propertiesMap = new HashMap<>();

        // this data is imported from metrics
        if (licenseStatus != null && licenseStatus.license != null) {
            fillWithStats(propertiesMap);
        }

        propertiesMap.put("customer-age_amount", getCustomerAgeInDays());

        propertiesMap.put("jrebel-version", settings.getCoreVersion());
        propertiesMap.put("ide-plugin-version", settings.getIdePluginVersion());
        // True when usage reporting is disabled, which matches the condition used by the metrics
        // filter in IdeMetricsInstance.
        propertiesMap.put("stats_opt-out", !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault());
        if (activeRemoteServerCount > 0) {
            propertiesMap.put("uses-remote", true);
        }
        return propertiesMap;
    }

    /**
     * Whole days since first install, truncated. For example, 36 hours gives 1, and a missing
     * install timestamp gives 0.
     */
    private int getCustomerAgeInDays() {
        Long firstInstall = JRebelClientSettings.getFirstInstallTimestamp();
        if (firstInstall != null) {
            return (int) TimeUnit.MILLISECONDS.toDays(NPSStartup.CLOCK.currentTimeMillis() - firstInstall);
        } else {
            return 0;
        }
    }

    /**
     * Copies only whitelisted stats keys and takes the first element of "zero-ids" as "zeroid".
     * Any "jrebel-core" value copied from the stats is then overwritten by the value from getCore.
     */
    private void fillWithStats(Map<String, Object> json) {
        Metrics metrics = IdeMetricsInstance.getInstance();
        ReportMessage message = metrics.createStatsMessage();
        Map<String,Object> properties = message.getProperties();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (include(key)) {
                json.put(key, value);
            } else if ("zero-ids".equals(key)) {
                if (value instanceof List) {
                    List<String> zeroidList = (List<String>) value;
                    // A non-list value or an empty list adds no "zeroid" entry.
                    if (zeroidList.size() > 0) {
                        json.put("zeroid", zeroidList.get(0));
                    }
                }
            } // else we ignore non-whitelisted keys
        }
        json.put("jrebel-core", getCore());
    }

    private String getCore() {
        // Only LEGACY and JREBEL6 have names; any other core type throws IllegalArgumentException.
        // Because fillWithStats calls this only when a license is present, the exception surfaces
        // from report only in that case.
        switch(core) {
            case LEGACY:
                return "legacy-core";
            case JREBEL6:
                return "jrebel6-core";
            default:
                throw new IllegalArgumentException("Unexpected code type " + core);
        }
    }
    /**
     * A key is accepted on an exact match with the list or by the "frameworks." prefix, so
     * "frameworks.x" passes while "framework" does not.
     */
    private static boolean include(String key) {
        List<String> acceptedKeys = Arrays.asList("app-server", "ide","jrebel-core","jvm.vendor","jvm.version","license-type","os.name");
        if (acceptedKeys.contains(key)) {
            return true;
        }
        return key.startsWith("frameworks.");
    }

    /**
     * A null guid always returns false; otherwise the guid's day group and the current clock time
     * decide, together with the stored times.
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
     * @param currentTime The current time in milliseconds
     * @param dayGroup The day group of the user
     * @param lastSubmitTime The time when nps was last submitted
     * @param lastShowTime The time nps was last shown
     * @return true if nps was not submitted in the last 180 days, not shown in the last 14 days
     *         and the current day is in the given day group.
     */
    static boolean shouldShowForGuid(long currentTime, DayInPeriod dayGroup, long lastSubmitTime,
                                     long lastShowTime) {
        log.debug("shouldShowForGuid - currentTime:{} dayGroup:{} lastSubmitTime:{} lastShowTime:{}",
                currentTime,
                dayGroup,
                lastSubmitTime,
                lastShowTime);
        // A submission within the last 180 whole days blocks the survey, because the truncated
        // count is compared with <=. For example, 180 days and 23 hours truncates to 180 and
        // returns false, while 181 days continues. A lastSubmitTime of 0 yields a huge count and
        // passes.
        if (TimeUnit.MILLISECONDS.toDays(currentTime - lastSubmitTime) <= 180L) {
            log.debug("already shown in current period");
            return false;
        }
        // The survey is blocked if it was shown fewer than 14 whole days ago. For example, 13 days
        // and 23 hours truncates to 13 and returns false, while exactly 14 days passes.
        if (TimeUnit.MILLISECONDS.toDays(currentTime - lastShowTime) < 14L) {
            log.debug("already shown in last 2 weeks");
            return false;
        }
        // Once both time gates pass, the survey shows only when the current day falls within this
        // user's day group.
        boolean ret = dayGroup.dayInThisGroup(DayInPeriod.getCurrentDay(currentTime));
        log.debug("is in NPS group: {}", ret);
        return ret;
    }

    /**
     * A fixed delay of 10 seconds, which is 10,000 ms.
     */
    public static long getRescheduleDelay() {
        return TimeUnit.SECONDS.toMillis(10);
    }

    /**
     * Prefers the license's validFrom date unless the status holds a server license or the date is
     * not positive. Otherwise it falls back to the stored first activation time.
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
        log.debug("{} {}",PREF_FIRST_ACTIVATION_TIME,  firstActivation);
        // With nothing stored yet, this call returns 0 and, if the status is valid, records the
        // current time. Later calls then measure from that saved time.
        if (firstActivation == 0) {
            if (status.isValid()) {
                saveFirstActivationTime(NPSStartup.CLOCK.currentTimeMillis());
            }
            return 0;
        }
        long timePassed = NPSStartup.CLOCK.currentTimeMillis() - firstActivation;
        log.debug("time since first activation {}", PrettyPrint.duration(timePassed));
        return timePassed;
    }

    /**
     * The isPresent check keeps the earliest timestamp, so later calls never move the first
     * activation forward.
     */
    public static void saveFirstActivationTime(long timestamp) {
        if (!PREF_FIRST_ACTIVATION_TIME.isPresent()) {
            PREF_FIRST_ACTIVATION_TIME.setValue(timestamp);
        }
    }
}
