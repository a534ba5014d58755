/*
 * Builds usage-report messages and delivers them to one of two backends. Most of them are queued
 * on a MetricsExecutor, so each message is built and sent off the caller's thread. Each public
 * send method first throttles or de-duplicates, using static timestamps or dates kept in
 * Preferences, then gives a MessageBuilder to sendAsync. On the executor, that builder's message
 * passes through filterAndSend and then send, which runs the success callbacks or the error
 * callbacks. Progress markers such as the startup count and the last stats date are written only
 * in success callbacks, so a failed delivery leaves them unchanged and a later call sends the same
 * data again. The throttle fields are static and shared by every instance in the JVM.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.MetricsStatistics;
import org.zeroturnaround.javarebel.MetricsStatisticsFactory;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteIdentifyOnlyMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;

public class MixpanelMetrics implements Metrics
{
  /**
   * Reloads are reported at most once per 5000 ms, and this interval is not shortened by the
   * testing property.
   */
  private static final long MIN_RELOAD_INTERVAL = 5000L;
  /**
   * Setting the system property rebel.test.metrics to true shortens the intervals below and stops
   * the last stats date being read or stored.
   */
  private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));
  /**
   * 300000 ms is five minutes in normal runs, and 5000 ms when testing.
   */
  private static final long MIN_STATS_INTERVAL = IS_TESTING_METRICS ? 5000L : 300000L;
  /**
   * 3600000 ms is one hour between identify-only cloud remote messages in normal runs.
   */
  private static final long MIN_CLOUDREMOTE_STATS_INTERVAL = IS_TESTING_METRICS ? 5000L : 3600000L;
  /**
   * Preference keys. The success callbacks for startup and stats write the same keys as string
   * literals, so changing a value here means changing those literals too.
   */
  private static final String CONFIGURED_FIRST_TIME = "configured-startup-time";
  private static final String STARTUP_FIRST_TIME = "first-startup-time";
  private static final String STARTUP_COUNT_KEY = "last-startup-count";
  private static final String LAST_STATS_DATE_KEY = "last-stats-date";
  private static final String LAST_CLOUD_REMOTE_STATS_DATE_KEY = "last-cr-stats-date";

  private final MetricsExecutor executor;

  /** Whether first startup message was already sent. */
  private static volatile boolean startupMessageSent = false;

  /** Next time reload event is allowed. */
  private static volatile long nextReloadEventAllowedAt = 0L;

  /** Next time the stats message check is allowed. */
  private static volatile long nextStatsCheckAllowedAt = 0L;

  /**
   * Earliest time, in epoch milliseconds, at which the next identify-only cloud remote message may
   * be queued.
   */
  private static volatile long nextCloudRemoteMsgCheckAllowedAt = 0L;

  private final MessageBackend segmentIOBackend;
  private final MessageBackend browserController;
  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final List<MetricsFilter> filters;
  private final List<MessagingErrorCallback> globalErrorCallbacks;
  private final List<MessagingCallback> globalSuccessCallbacks;
  /**
   * Passed with every task to executor.add.
   */
  private final int messageDelay;

  public MixpanelMetrics(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsExecutor executor, List<MetricsFilter> filters, List<MessagingErrorCallback> globalErrorCallbacks, List<MessagingCallback> globalSuccessCallbacks, int messageDelay)
  {
    this.preferences = preferences;
    this.segmentIOBackend = new SegmentIOBackend(preferences);
    this.browserController = new BrowserController(preferences, userMetadata);
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.filters = filters;
    this.globalErrorCallbacks = globalErrorCallbacks;
    this.globalSuccessCallbacks = globalSuccessCallbacks;
    this.messageDelay = messageDelay;
    this.executor = executor;
    // The executor is started here, before any send method can queue work on it.
    this.executor.start();
  }

  public void sendActivationMessage(Licensing.SDKLicenseInfo info, MessagingErrorCallback registerCallback, MessagingErrorCallback activateCallback)
  {
    // Failures to send either message are ignored here; the error callbacks are notified
    try
    {
      // Unlike the other sends, both activation messages run synchronously on the caller's thread.
      // The register message goes to the browser backend without passing the filters.
      send(new RegisterMessage(info, userMetadata, jRebelMetadata), browserController, null, new MessagingErrorCallback[] { registerCallback });
    }
    catch (IOException e)
    {
      // no-op
    }
    // A separate try block lets the activate message go out even when registration threw.
    try
    {
      filterAndSend(new ActivateMessage(info, userMetadata, jRebelMetadata, preferences), segmentIOBackend, null, new MessagingErrorCallback[] { activateCallback });
    }
    catch (IOException e)
    {
      // no-op
    }
  }

  public void sendReloadMessage(final SDKLicenceInfoProvider provider)
  {
    final long currentTime = System.currentTimeMillis();
    // Worked example: a call at t=1000 sets the limit to 6000, so a call at 4000 is dropped and a
    // call at 6000 goes through, because the check is strict less-than.
    if (currentTime < nextReloadEventAllowedAt) {
      // just ignore the message sending attempt
      return;
    } else {
      nextReloadEventAllowedAt = currentTime + MIN_RELOAD_INTERVAL;
    }
    sendAsync(new MessageBuilder()
    {
      public ReportMessage build()
      {
        // Licence info is read when the executor builds the message, not when the reload happens.
        return new ReloadMessage(provider.getLicenceInfo(), userMetadata, jRebelMetadata, preferences);
      }
    }, new MessagingCallback[0]);
  }

  public void sendConfiguredMessage(final SDKLicenceInfoProvider provider, final boolean isDirectoryMonitored)
  {
    sendAsync(new MessageBuilder()
    {
      public ReportMessage build()
      {
        // On the first call, getFirstTime stores the current time, and later calls reuse that
        // stored value.
        return new ConfiguredMessage(provider.getLicenceInfo(), getFirstTime(MixpanelMetrics.CONFIGURED_FIRST_TIME), isDirectoryMonitored, userMetadata, jRebelMetadata);
      }
    }, new MessagingCallback[0]);
  }

  public void sendStartupMessage(final SDKLicenceInfoProvider provider)
  {
    // Static flag, so at most one startup message per JVM. It is set before queuing, so a failed
    // delivery is not retried in this process.
    if (startupMessageSent) return;
    startupMessageSent = true;

    // If "4" is stored, this sends 5. The value is saved only on success, so after a failure the
    // next JVM computes 5 again. A stored value that is not a number makes Long.valueOf throw.
    final long startupCount = Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0")) + 1L;
    sendAsync(new MessageBuilder()
    {
      public ReportMessage build()
      {
        return new StartupMessage(provider.getLicenceInfo(), getFirstTime(MixpanelMetrics.STARTUP_FIRST_TIME), startupCount, userMetadata, jRebelMetadata);
      }
    }, new MessagingCallback[] {
      new MessagingCallback() {
        public void callback(ReportMessage message) {
          preferences.put("last-startup-count", String.valueOf(startupCount));
        }
      }
    });
  }

  public void sendStatsMessage(final SDKLicenceInfoProvider provider)
  {
    long currentTime = System.currentTimeMillis();
    if (currentTime < nextStatsCheckAllowedAt) {
      return;
    } else {
      nextStatsCheckAllowedAt = currentTime + MIN_STATS_INTERVAL;
    }

    MetricsStatistics statistics = MetricsStatisticsFactory.getInstance();
    // In testing mode a null date is passed, so only the latest day is sent and nothing is stored.
    String lastDateStatsSent = !IS_TESTING_METRICS ? preferences.get(LAST_STATS_DATE_KEY) : null;

    List<MetricsStatistics.Daily> statisticsList = statistics.getDailyStatistics(lastDateStatsSent);
    if (statisticsList.isEmpty()) {
      return;
    }
    // Example: if three daily entries come back and no date is recorded, only the third is sent.
    if (lastDateStatsSent == null) {
      // If no stats date has been logged yet, send only the latest day
      statisticsList = Collections.singletonList(statisticsList.get(statisticsList.size() - 1));
    }

    final String[][] usedContainers = statistics.getUsedContainers();
    final long totalRedeployCount = statistics.getTotalRedeployCount();
    // Reads the stored count as it is, without adding the one that sendStartupMessage adds.
    final long startupCount = Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));

    // One task is queued per day. Each successful delivery overwrites last-stats-date with that
    // task's own day.
    for (final MetricsStatistics.Daily daily : statisticsList) {
      sendAsync(new MessageBuilder()
      {
        public ReportMessage build() {
          return new StatsMessage(provider.getLicenceInfo(), daily, usedContainers, totalRedeployCount, startupCount, userMetadata, jRebelMetadata, preferences);
        }
      }, new MessagingCallback[] {
        new MessagingCallback() {
          public void callback(ReportMessage message) {
            if (!MixpanelMetrics.IS_TESTING_METRICS) {
              preferences.put("last-stats-date", daily.getDate());
            }
            // After every successful stats message, the debugger and NPS/IDE-support preferences
            // are cleared so they are not reported twice.
            DebuggerUtil.notifyStatsSentSuccessfully(preferences);
            RemoteStatsUtil.notifyStatsSentSuccessfully(preferences);
          }
        }
      });
    }
  }

  /**
   * Builds the stats message synchronously, without throttling, filters or delivery. It ignores
   * the testing flag and returns only the latest day.
   */
  public ReportMessage createStatsMessage(final SDKLicenceInfoProvider provider) {
    MetricsStatistics statistics = MetricsStatisticsFactory.getInstance();
    String lastDateStatsSent = preferences.get(LAST_STATS_DATE_KEY);

    List<MetricsStatistics.Daily> statisticsList = statistics.getDailyStatistics(lastDateStatsSent);
    if (statisticsList.isEmpty()) {
      // Placeholder returned when there is no daily data: its stats map holds a "no-data" key with
      // a null value, and its stack trace is null.
      return new ReportMessage("stats", MessageType.Stats, provider.getLicenceInfo(), userMetadata, jRebelMetadata) {
        public Map<String, Object> getStats() {
          Map statsMap = new HashMap();
          statsMap.put("no-data", null);
          return statsMap;
        }

        public String getStacktrace()
        {
          return null;
        }
      };
    }
    String[][] usedContainers = statistics.getUsedContainers();
    long totalRedeployCount = statistics.getTotalRedeployCount();
    long startupCount = Long.valueOf(this.preferences.get("last-startup-count", "0"));
    MetricsStatistics.Daily statistic = (MetricsStatistics.Daily)statisticsList.get(statisticsList.size() - 1);
    return new StatsMessage(provider.getLicenceInfo(), statistic, usedContainers, totalRedeployCount, startupCount, userMetadata, jRebelMetadata, preferences);
  }

  public void sendMulticastMessage(final SDKLicenceInfoProvider provider) {
    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new MulticastMessage(provider.getLicenceInfo(), userMetadata, jRebelMetadata);
      }
    }, new MessagingCallback[0]);
  }

  public void sendCloudRemoteStatsMessage(final CloudRemoteStatsMessage msg, MessagingCallback[] additionalCallback) {
    // Identify-only messages are throttled by the hourly interval, while full stats messages go
    // out at most once per UTC calendar day.
    if (msg.isIdentifyOnly()) {
      long currentTime = System.currentTimeMillis();
      if (currentTime < nextCloudRemoteMsgCheckAllowedAt) {
        return;
      } else {
        nextCloudRemoteMsgCheckAllowedAt = currentTime + MIN_CLOUDREMOTE_STATS_INTERVAL;
      }
      sendAsync(new MessageBuilder() {
        public ReportMessage build() {
          return new CloudRemoteIdentifyOnlyMessage(msg, userMetadata, jRebelMetadata);
        }
      }
      , additionalCallback);
    }
    else {
      // Zero-padded year-month-day strings in one fixed zone compare lexicographically in date
      // order, which the comparison below relies on.
      SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
      s.setTimeZone(TimeZone.getTimeZone("UTC"));
      final String date = s.format(new Date());
      String dateStatsSent = preferences.get(LAST_CLOUD_REMOTE_STATS_DATE_KEY);
      // Sends only when no date is stored or today's string sorts after the stored one. A second
      // call on the same UTC day is skipped.
      if (dateStatsSent == null || (date.compareTo(dateStatsSent) > 0)) {
        // additionalCallback is read for its length here, so it must not be null in this branch.
        // The date-recording callback runs before the caller's callbacks.
        MessagingCallback[] allCallbacks = new MessagingCallback[additionalCallback.length + 1];
        allCallbacks[0] = new MessagingCallback() {
          public void callback(ReportMessage message) {
            // Stores the date taken when the send was decided, not the date of delivery.
            preferences.put(LAST_CLOUD_REMOTE_STATS_DATE_KEY, date);
          }
        };
        System.arraycopy(additionalCallback, 0, allCallbacks, 1, additionalCallback.length);
        sendAsync(new MessageBuilder() {
          public ReportMessage build() {
            return new CloudRemoteStatsMessage(msg, userMetadata, jRebelMetadata);
          }
        }
        , allCallbacks);
      }
    }
  }

  private void sendAsync(final MessageBuilder builder, final MessagingCallback[] callbacks)
  {
    // Runnable.run cannot throw checked exceptions, so an IOException is rethrown unchecked, after
    // send has already run the error callbacks.
    executor.add(new Runnable() {
      public void run() {
        try {
          // Async messages get no per-call error callbacks, only the global ones.
          filterAndSend(builder.build(), segmentIOBackend, callbacks, null);
        }
        catch (IOException e)
        {
          throw new RuntimeException(e);
        }
      }
    }
    , messageDelay);
  }

  private void filterAndSend(ReportMessage message, MessageBackend backend, MessagingCallback[] messagingCallbacks, MessagingErrorCallback[] messagingErrorCallbacks)
    throws IOException
  {
    // The first filter that discards the message ends the send. A discarded message triggers
    // neither success nor error callbacks. With an empty filter list, every message is sent.
    for (MetricsFilter f : filters) {
      if (f.shouldDiscardMessage(message)) {
        return;
      }
    }
    send(message, backend, messagingCallbacks, messagingErrorCallbacks);
  }

  private void send(ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks, MessagingErrorCallback[] errorCallbacks) throws IOException {
    try {
      // Success callbacks run inside this try, so an exception thrown by a callback is treated
      // like a failed delivery and reaches the error callbacks.
      backend.sendMessage(message);
      for (MessagingCallback callback : globalSuccessCallbacks) {
        callback.callback(message);
      }
      if (callbacks != null) {
        for (MessagingCallback callback : callbacks)
          callback.callback(message);
      }
    }
    catch (Exception ex) {
      for (MessagingErrorCallback eCallback : globalErrorCallbacks) {
        eCallback.callback(message, ex);
      }
      if (errorCallbacks != null) {
        for (MessagingErrorCallback eCallback : errorCallbacks)
          eCallback.callback(message, ex);
      }
      // Only IOException is propagated to the caller. Any other exception is swallowed once the
      // callbacks have run.
      if ((ex instanceof IOException))
        throw ((IOException)ex);
    }
  }

  public void sendConnectivityMessage(final SDKLicenceInfoProvider provider, final boolean allowReporting)
  {
    sendAsync(new MessageBuilder()
    {
      public ReportMessage build()
      {
        return new ConnectivityMessage(provider.getLicenceInfo(), userMetadata, jRebelMetadata, allowReporting);
      }
    }, new MessagingCallback[0]);
  }

  /**
   * Returns the stored epoch millis for key. On the first call it stores and returns the current
   * time, so later calls return that same first value.
   */
  private long getFirstTime(String key) {
    String time = this.preferences.get(key);
    if (time == null) {
      long currTime = System.currentTimeMillis();
      this.preferences.put(key, Long.toString(currTime));
      return currTime;
    }
    return Long.valueOf(time).longValue();
  }

  /** Creates the message lazily on the executor thread. */
  private interface MessageBuilder
  {
    ReportMessage build();
  }
}
