/*
 * Collects the inputs for one daily statistics report through chained setters and turns them into
 * a StatsMessage in build(). Before build() is called, the daily, the dailies list and stats must
 * be set: build() parses the daily's date, asks stats for the redeploy total up to the end of that
 * day, and walks dailies to correct the startup count. The other inputs are passed through to
 * StatsMessage unchanged.
 */
package org.zeroturnaround.javarebel.reporting.model.builder;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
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
   * Milliseconds in 24 hours (24 * 60 * 60 * 1000), used to move from a day's start to its end.
   */
  private static final long ONE_DAY_MS = 86400000;

  private Licensing.SDKLicenseInfo licenseInfo;
  private MetricsStatistics.Daily daily;
  private String[][] usedContainers;
  private UserMetadata userMetadata;
  private JRebelMetadata jRebelMetadata;
  private Preferences preferences;
  private MetricsStatistics stats;
  private List dailies;
  private long startupCount = 0;
  private boolean sentByIde = false;
  /**
   * Starts as an empty map so that build() never hands StatsMessage a null map when
   * setAdditionalProperties is not called.
   */
  private Map properties = Collections.emptyMap();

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

  public StatsMessageBuilder setUsedContainers(String[][] names) {
    this.usedContainers = names;
    return this;
  }

  public StatsMessageBuilder setUserMetadata(UserMetadata userMetadata)
  {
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

  public StatsMessageBuilder setDailies(List dailies) {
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

  public StatsMessageBuilder setSendByIde(boolean val) {
    this.sentByIde = val;
    return this;
  }

  public StatsMessageBuilder setAdditionalProperties(Map extra) {
    this.properties = extra;
    return this;
  }

  /**
   * The reload total and the startup count are derived here instead of being stored by the
   * setters, so they follow whatever daily, dailies and stats were set last.
   */
  public StatsMessage build() {
    long totalReloadCountForDaily = getTotalReloadCountForDaily(daily);
    long adjustedStartupCount = adjustStartupCount(daily, dailies, startupCount);

    StatsMessage msg = new StatsMessage(licenseInfo, daily, usedContainers, totalReloadCountForDaily, adjustedStartupCount, userMetadata, jRebelMetadata, preferences, stats, sentByIde, properties);
    return msg;
  }

  // subtracts the startups of all dailies that come after the current one
  private long adjustStartupCount(MetricsStatistics.Daily current, List dailies, long startupCount) {
    // With zero or one daily there is nothing after the current one, so the count is kept as
    // given.
    if (dailies.size() <= 1)
      return startupCount;

    boolean newDay = false;
    for (Iterator iter = dailies.iterator(); iter.hasNext();) {
      MetricsStatistics.Daily d = (MetricsStatistics.Daily)iter.next();
      if (newDay) {
        startupCount -= d.getStartupCount();
      } else if (d == current) {
        newDay = true;
      }
    }

    return startupCount;
  }

  private long getTotalReloadCountForDaily(MetricsStatistics.Daily dailyStats) {
    long dailyMillis = getDailyMillisTimestamp(dailyStats);
    return stats.getTotalRedeployCount(dailyMillis);
  }

  /**
   * Returns the end of the daily's day: midnight UTC of its date plus one day, which is midnight
   * UTC of the next day. On a parse failure the error is logged and the current time is used
   * instead, so the report still gets a cutoff.
   */
  private long getDailyMillisTimestamp(MetricsStatistics.Daily dailyStats) {
    try {
      DateFormat f = createDateFormat();
      Date startDate = f.parse(dailyStats.getDate());
      return startDate.getTime() + ONE_DAY_MS;
    } catch (ParseException e) {
      log.error(e.getMessage(), e);
      return System.currentTimeMillis();
    }
  }

  /**
   * A new formatter is made for each call because SimpleDateFormat keeps mutable parse state; the
   * UTC zone makes the result independent of the host time zone.
   */
  private DateFormat createDateFormat() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }
  
}
