/*
 * Builds the weekly TechStack message from the frameworks.* properties of the given days and from
 * the JVM language flags stored in preferences. The message is dated at the end of the Sunday that
 * closes the week containing diff. filterTechStackProperties does the opposite for StatsMessage:
 * it returns a day's properties without the frameworks.* keys this message carries.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class TechStackMessage {

    public static ReportMessage create(Licensing.SDKLicenseInfo license, UserMetadata userData,
            JRebelMetadata rebelData, Preferences prefs, Calendar diff, List<MetricsStatistics.Daily> dailies) {
        ReportMessage message = new ReportMessage(MessageType.TechStack, license);
        message.setTimestamp(timestampForEndOfWeek(diff));

        TechStackMessage.addFrameworkProperties(message, dailies);
        addLanguageProperties(message, prefs.snapshot());

        return message;
    }

    /**
     * Steps a copy of diff forward one day at a time until it reaches Sunday, so diff itself is
     * unchanged. A Sunday is kept as is, and the loop runs at most six times.
     */
    private static String timestampForEndOfWeek(Calendar diff) {
        Calendar endOfWeek = Time.calendar();
        endOfWeek.setTime(diff.getTime());

        while (endOfWeek.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            // If we will be crossing over the year or month boundary - go there!
            endOfWeek.add(Calendar.DAY_OF_WEEK, 1);
        }

        // The date is formatted in Time.timeZone() and given the same end-of-day suffix that
        // StatsMessage uses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(Time.timeZone());
        return sdf.format(endOfWeek.getTime()) + "T23:59:59.999Z";
    }

    private static void addFrameworkProperties(ReportMessage message, List<MetricsStatistics.Daily> dailies) {
        // Properties from all days go into one message, so a framework key present on several days
        // is passed to add once per day.
        for (MetricsStatistics.Daily d : dailies) {
            for (Map.Entry<String, String> entry : d.getProperties().entrySet()) {
                if (isTechStackProperty(entry.getKey())) {
                    message.add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private static boolean isTechStackProperty(String s) {
        return s.startsWith("frameworks.");
    }

    /**
     * Only languages whose stored value parses as true are added, always with the string true;
     * false, null or any other text is skipped.
     */
    private static void addLanguageProperties(ReportMessage message, PreferencesSnapshot prefs) {
        Map<String, String> jvmLangStats = JVMLanguageStatsListener.getJvmLangStats(prefs);
        for (Map.Entry<String, String> entry : jvmLangStats.entrySet()) {
            boolean value = Boolean.valueOf(entry.getValue());
            if (value) {
                message.add(entry.getKey(), "true");
            }
        }
    }

    /**
     * Works on a copy, so the caller's map is untouched; removing through the iterator avoids
     * ConcurrentModificationException.
     */
    public static Map<String, String> filterTechStackProperties(Map<String, String> properties) {
        Map<String, String> filtered = new HashMap<String, String>(properties);
        for (Iterator<String> i = filtered.keySet().iterator(); i.hasNext();) {
            if (isTechStackProperty(i.next())) {
                i.remove();
            }
        }
        return filtered;
    }
}
