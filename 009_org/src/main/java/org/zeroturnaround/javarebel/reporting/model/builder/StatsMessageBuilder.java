/*
 * Gathers inputs for a statistics report through chainable setters, and build turns them into a
 * StatsMessage. Build asks the statistics for redeploys up to the end of the daily's UTC day, and
 * lowers the startup count by the startups of entries listed after that daily. Daily, dailies and
 * stats must be set before build, because build dereferences each of them.
 */
package org.zeroturnaround.javarebel.reporting.model.builder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;

public class StatsMessageBuilder implements MessageBuilder {

  private static final Logger log = LoggerFactory.getLogger("Metrics");
  /**
   * Equals 86,400,000 ms.
   */
  private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;
  
  private Preferences preferences;
  private Daily daily;
  private String[][] usedContainers;
  private MetricsStatistics stats;
  private List<Daily> dailies;
  private long startupCount = 0L;
  private boolean sentByIde = false;
  /**
   * Defaults to an empty map, so build passes a non-null map unless the setter is given null.
   */
  private Map<String, Object> properties = Collections.<String, Object>emptyMap();

  public StatsMessageBuilder setPreferences(Preferences preferences) {
    this.preferences = preferences;
    return this;
  }

  public StatsMessageBuilder setDaily(Daily daily) {
    this.daily = daily;
    return this;
  }

  public StatsMessageBuilder setUsedContainers(String[][] usedContainers) {
    this.usedContainers = usedContainers;
    return this;
  }
  
  public StatsMessageBuilder setStats(MetricsStatistics stats) {
    this.stats = stats;
    return this;
  }
  
  public StatsMessageBuilder setDailies(List<Daily> dailies) {
    this.dailies = dailies;
    return this;
  }
  
  public Daily getDaily() {
    return daily;
  }
  
  public StatsMessageBuilder setStartupCount(long startupCount) {
    this.startupCount = startupCount;
    return this;
  }
  
  public StatsMessageBuilder setSendByIde(boolean sentByIde) {
    this.sentByIde = sentByIde;
    return this;
  }
  
  public StatsMessageBuilder setAdditionalProperties(Map<String, Object> properties) {
    this.properties = properties;
    return this;
  }
  
  @Override
  public StatsMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jrebel) {
    long deployCount = getTotalReloadCountForDaily(daily);
    long adjustedStartUpCount = adjustStartupCount(daily, dailies, startupCount);
    return new StatsMessage(licenseInfo, daily, usedContainers, deployCount, adjustedStartUpCount, userMetadata, jrebel, preferences, stats, sentByIde, properties);
  }
  
  /**
   * Subtracts the startup counts of every entry after daily in the list; a list of zero or one
   * entry returns startupCount unchanged. Example: list [A, B, C] with daily A, startupCount 10,
   * B=2, C=3 gives 10-2-3=5, while daily C subtracts nothing.
   */
  private long adjustStartupCount(Daily daily, List<Daily> dailies, long startupCount) {
    if (dailies.size() <= 1) {
      return startupCount;
    }
    boolean subtract = false;
    for (Daily d : dailies) {
      // subtract startups counts for after this daily
      if (subtract) {
        startupCount -= d.getStartupCount();
      } else if (d == daily) {
        subtract = true;
      }
    }
    return startupCount;
  }
  
  private long getTotalReloadCountForDaily(Daily daily) {
    return stats.getTotalRedeployCount(getDailyMillisTimestamp(daily));
  }

  private long getDailyMillisTimestamp(Daily daily) {
    try {
      // move date point to the end of day
      return createDateFormat().parse(daily.getDate()).getTime() + ONE_DAY_MS;
    } catch (ParseException e) {
      // On a malformed date, the error is logged and the current time becomes the cutoff instead.
      log.error(e.getMessage(), e);
      return System.currentTimeMillis();
    }
  }
  
  /**
   * A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; UTC and
   * Locale.US keep parsing independent of JVM defaults.
   */
  private DateFormat createDateFormat() {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dateFormat;
  }
}
