/*
 * Builds the weekly TechStack report message and offers the filter StatsMessage uses to keep
 * framework keys out of daily messages. create timestamps the message at the end of the first
 * Sunday on or after the given week start, adds the shared license fields, and then adds every
 * frameworks.* property found in the week's dailies plus the JVM languages flagged true in
 * preferences.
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
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class TechStackMessage {

  public static ReportMessage create(final Licensing.SDKLicenseInfo info, final UserMetadata userMetadata,
                                     final JRebelMetadata jRebelMetadata, final Preferences preferences,
                                     final Calendar startOfWeek, List<MetricsStatistics.Daily> dailyList) {
    ReportMessage message = new ReportMessage(MessageType.TechStack, info);
    message.setTimestamp(timestampForEndOfWeek(startOfWeek));
    StatisticsMessage.addCommonProperties(message, userMetadata, jRebelMetadata, preferences);
    addFrameworkProperties(message, dailyList);
    addLanguageProperties(message, preferences);

    return message;
  }

  /**
   * Steps forward one day at a time until Sunday, so a start that is already a Sunday is its own
   * end, and a Monday start ends six days later. The day is formatted in Time's time zone, then
   * given a literal Z and an end-of-day time.
   */
  private static String timestampForEndOfWeek(Calendar startOfWeek) {
    Calendar endOfWeek = Time.calendar();
    endOfWeek.setTime(startOfWeek.getTime());
    while (endOfWeek.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
      endOfWeek.add(Calendar.DAY_OF_WEEK, 1);
    }
    SimpleDateFormat dateFormat = new SimpleDateFormat(StatsMessage.DATE_FORMAT);
    dateFormat.setTimeZone(Time.timeZone());
    return dateFormat.format(endOfWeek.getTime()) + "T23:59:59.999Z";
  }

  private static void addFrameworkProperties(ReportMessage message, List<MetricsStatistics.Daily> dailyList) {
    // A key seen on several days is passed to add once for each day it appears, in list order.
    for (MetricsStatistics.Daily daily : dailyList) {
      for (Map.Entry<String, String> e : daily.getProperties().entrySet()) {
        if (isTechStackProperty(e.getKey())) {
          message.add(e.getKey(), e.getValue());
        }
      }
    }
  }

  private static boolean isTechStackProperty(String key) {
    return key.startsWith("frameworks.");
  }

  private static void addLanguageProperties(ReportMessage message, Preferences preferences) {
    Map<String, String> jvmLangStats = JVMLanguageStatsListener.getJvmLangStats(preferences);

    for (Map.Entry<String, String> e: jvmLangStats.entrySet()) {
      // Only languages whose stored value parses as true are sent; false or any other value is
      // dropped.
      if (Boolean.valueOf(e.getValue())) {
        message.add(e.getKey(), "true");
      }
    }
  }
  
  public static Map<String, String> filterTechStackProperties(Map<String, String> properties) {
    // Works on a copy, so the caller's map is left unchanged and only keys outside the frameworks.
    // prefix remain.
    Map<String, String> copy = new HashMap<>(properties);
    for (Iterator<String> it = copy.keySet().iterator(); it.hasNext();) {
      if (isTechStackProperty(it.next())) it.remove();
    }
    
    return copy;
  }
}
