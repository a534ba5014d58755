/*
 * Collects the inputs for one stats report through chained setters and turns them into a
 * StatsMessage in build(). build() derives two values itself. The redeploy total comes from
 * MetricsStatistics, with the end of the daily's UTC day as the cutoff. The startup count is
 * reduced by the startup counts of the dailies listed after the current one. Only the setters feed
 * build(), so daily, stats and dailies must be set before it is called; only properties starts
 * with a non-null default.
 */
package org.zeroturnaround.javarebel.reporting.model.builder;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class StatsMessageBuilder implements MessageBuilder {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  /**
   * Milliseconds in one day (24 * 60 * 60 * 1000 = 86,400,000), added to a parsed date to reach
   * the following midnight.
   */
  private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;

  private Licensing.SDKLicenseInfo licenseInfo;
  private MetricsStatistics.Daily daily;
  private String[][] usedContainers;
  private UserMetadata userMetadata;
  private JRebelMetadata jRebelMetadata;
  private Preferences preferences;
  private MetricsStatistics stats;
  private List<MetricsStatistics.Daily> dailies;
  /**
   * Stays 0 unless setStartupCount is called; build passes it through adjustStartupCount rather
   * than using it as is.
   */
  private long startupCount = 0;
  private boolean sentByIde = false;

  /**
   * Starts as an empty map, so build passes a map even when setAdditionalProperties is never
   * called.
   */
  private Map<String, Object> properties = Collections.emptyMap();

  public StatsMessageBuilder setPreferences(Preferences preferences) {
    this.preferences = preferences;
    return this;
  }

  public StatsMessageBuilder setLicenseInfo(Licensing.SDKLicenseInfo licenseInfo) {
    this.licenseInfo = licenseInfo;
    return this;
  }

  public StatsMessageBuilder setDaily(MetricsStatistics.Daily daily) {
    this.daily = daily;
    return this;
  }

  public StatsMessageBuilder setUsedContainers(String[][] usedContainers) {
    this.usedContainers = usedContainers;
    return this;
  }

  public StatsMessageBuilder setUserMetadata(UserMetadata userMetadata) {
    this.userMetadata = userMetadata;
    return this;
  }

  public StatsMessageBuilder setJRebelMetadata(JRebelMetadata jRebelMetadata) {
    this.jRebelMetadata = jRebelMetadata;
    return this;
  }

  public StatsMessageBuilder setStats(MetricsStatistics stats) {
    this.stats = stats;
    return this;
  }

  public StatsMessageBuilder setDailies(List<MetricsStatistics.Daily> dailies) {
    this.dailies = dailies;
    return this;
  }

  public MetricsStatistics.Daily getDaily() {
    return daily;
  }

  public StatsMessageBuilder setStartupCount(long startupCount) {
    this.startupCount = startupCount;
    return this;
  }

  public StatsMessageBuilder setSendByIde(boolean sendByIde) {
    this.sentByIde = sendByIde;
    return this;
  }

  public StatsMessageBuilder setAdditionalProperties(Map<String, Object> properties) {
    this.properties = properties;
    return this;
  }

  @Override
  public StatsMessage build() {
    // Needs both daily and stats to be set; with either left null this call throws a
    // NullPointerException.
    final long totalReloadCountForDaily = getTotalReloadCountForDaily(daily);

    long adjustedStartupCount = adjustStartupCount(this.daily, this.dailies, this.startupCount);

    return new StatsMessage(licenseInfo, daily, usedContainers, totalReloadCountForDaily,
        adjustedStartupCount, userMetadata, jRebelMetadata, preferences, stats, sentByIde, properties);
  }

  /**
   * Subtracts the startup counts of all dailies that come after the current one.
   */
  private long adjustStartupCount(MetricsStatistics.Daily currentDaily, List<MetricsStatistics.Daily> dailies, long startupCount) {
    // With zero or one dailies no entry can follow the current one, so the count comes back
    // unchanged; dailies itself must be non-null.
    if (dailies.size() <= 1) {
      return startupCount;
    }

    boolean modify = false;
    for (MetricsStatistics.Daily daily : dailies) {
      if (modify) {
        startupCount -= daily.getStartupCount();
      } else if (daily == currentDaily) {
        modify = true;
      }
    }

    return startupCount;
  }


  private long getTotalReloadCountForDaily(MetricsStatistics.Daily d) {
    return stats.getTotalRedeployCount(getDailyMillisTimestamp(d));
  }

  private long getDailyMillisTimestamp(MetricsStatistics.Daily d) {
    try {
      // The date string parses to 00:00 UTC of that day, and adding ONE_DAY_MS gives the next
      // midnight, the end of that day, as the redeploy cutoff.
      return createDateFormat().parse(d.getDate()).getTime() + ONE_DAY_MS;
    } catch (ParseException e) {
      log.error(e.getMessage(), e);
      // An unparsable date is logged and the current time becomes the cutoff instead.
      return System.currentTimeMillis();
    }
  }

  private DateFormat createDateFormat() {
    // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. The
    // fixed locale and UTC zone keep parsing independent of the JVM defaults.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    return df;
  }
}
