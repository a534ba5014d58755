/*
 * Builds usage-reporting messages and sends them through a chain of interceptors that ends at a
 * message backend. Most send methods wrap message creation in a MessageBuilder and queue it on the
 * executor, so the message is built and sent later on the executor's thread. prepare puts the
 * chain together in a fixed order: the caller's interceptors, the global interceptors, the
 * common-property injector, the unchanged-stats filter, the encoded-property persister and then
 * the terminal sender. The throttle timestamps and once-only flags are static, so every instance
 * in the JVM shares them. Reporting progress (last stats date, startup count, tech-stack week) is
 * kept in Preferences and written from after-sending hooks.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.ConfigProperties;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.backend.LazyInitMessageBackendDecorator;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.interceptors.AbstractFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptorChain;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageSendingTerminalInterceptor;
import org.zeroturnaround.javarebel.reporting.model.IdeStatsReportMessage;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.TechStackMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class MixpanelMetrics implements Metrics {

  static final Logger log = LoggerFactory.getLogger(MixpanelMetrics.class);
  /**
   * Milliseconds, because it is added to Time.currentTimeMillis(); at most one reload message is
   * queued per window of this length.
   */
  private static final long MIN_RELOAD_INTERVAL = 5000;
  /**
   * How many days back the stats window starts when no last-stats date has been stored.
   */
  private static final int MAX_REPORTED_DAYS = 5;
  /**
   * When true, the stored last-stats date is ignored and never written, and the stats window gets
   * one extra day, so every run behaves like a first report.
   */
  static final boolean IS_TESTING_METRICS =
      ConfigProperties.getBoolean("rebel.test.metrics", false);
  private static final String CONFIGURED_FIRST_TIME = "configured-startup-time";
  private static final String STARTUP_FIRST_TIME = "first-startup-time";
  public static final String STARTUP_COUNT_KEY = "last-startup-count";

  private static final String LAST_STATS_DATE_KEY = "last-stats-date";
  private static final String LAST_TECHSTACK_DATE_KEY = "last-techstack-date";
  private static final String ACTIVATE_DATE_KEY = "activate-date";

  private final MetricsExecutor executor;
  /**
   * Static guards, so each of these messages is sent once per JVM until
   * resetMixpanelMetricsTimeChecks clears them.
   */
  private static final AtomicBoolean configuredMessageSent = new AtomicBoolean(false);
  private static final AtomicBoolean startupMessageSent = new AtomicBoolean(false);

  /**
   * Next time in milliseconds at which each throttled method may run again; 0 lets the first call
   * through.
   */
  private static volatile long nextReloadEventAllowedAt = 0;
  private static volatile long nextStatsCheckAllowedAt = 0;

  final SDKLicenceInfoProvider licenceInfoProvider;
  final MessageBackend segmentIOBackend;
  private final MessageBackend browserController;
  final Preferences preferences;
  final UserMetadata userMetadata;
  final JRebelMetadata jRebelMetadata;

  private final MessageInterceptor commonPropertiesInterceptor;
  private final List<MessageInterceptor> globalInterceptors;
  private final int messageDelay;
  final MetricsStatistics stats;
  private final StatsPersister statsPersister;
  /**
   * Minimum spacing in milliseconds between sendStatsMessage runs that are allowed through.
   */
  private final long minStatsInterval;

  MixpanelMetrics(Preferences preferences, UserMetadata user, JRebelMetadata jRebelMetadata,
                  MetricsExecutor executor, List<MessageInterceptor> globalInterceptors,
                  int messageDelay,
                  SDKLicenceInfoProvider licenseInfoProvider,
                  MessageBackend segmentIOMessageBackend, MessageBackend browserMessageBackend,
                  MetricsStatistics stats,
                  long minStatsInterval) {
    this.licenceInfoProvider = licenseInfoProvider;
    this.preferences = preferences;
    this.segmentIOBackend = new LazyInitMessageBackendDecorator(segmentIOMessageBackend);
    this.browserController = new LazyInitMessageBackendDecorator(browserMessageBackend);
    userMetadata = user;
    this.jRebelMetadata = jRebelMetadata;
    this.globalInterceptors = globalInterceptors;
    this.messageDelay = messageDelay;
    this.stats = stats;
    this.executor = executor;
    // The executor is started here, so messages queued through sendMessage run without any further
    // call; shutdown stops it.
    this.executor.start();
    this.statsPersister = new StatsPersister(preferences);
    this.minStatsInterval = minStatsInterval;
    this.commonPropertiesInterceptor = createCommonPropertiesInterceptor();
  }

  /**
   * Adds environment and runtime version properties to every message that passes through a chain
   * from prepare. The values are read when the message is sent, then the message is passed on.
   */
  private MessageInterceptor createCommonPropertiesInterceptor() {
    return new MessageInterceptor() {

      @Override
      public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
        message.add("environment", ProcessUtil.getEnvName());
        message.add("javavm", jRebelMetadata.getVmVersion());
        message.add("groovy", jRebelMetadata.getGroovyVersion());
        message.add("jboss_modules", jRebelMetadata.getJBossModulesVersion());
        chain.send(message);
      }
    };
  }

  @Override
  public void persistVmStatsProperties() {
    // Builds a full stats message but only stores its property map; createMessageProperties loads
    // these properties back for stats calls made by the IDE.
    ReportMessage statsMessage = new ReportMessage(MessageType.Stats, licenceInfoProvider.getLicenceInfo());
    PreferencesSnapshot snapshot = preferences.snapshot();
    StatisticsMessage.addCommonProperties(statsMessage, userMetadata, jRebelMetadata, snapshot);
    StatisticsMessage.licenceAndJvmValues(statsMessage, userMetadata, jRebelMetadata, snapshot);
    StatisticsMessage.systemPropertyValues(statsMessage);
    StatisticsMessage.statisticsValues(statsMessage, stats);
    statsPersister.store(statsMessage.getProperties());
  }


  /**
   * Runs on the calling thread rather than through the executor. The two sends are in separate try
   * blocks, so a failure in the activate message does not stop the register message.
   */
  @Override
  public void sendActivationMessage(final Licensing.SDKLicenseInfo licenseInfo,
      final Map<String, Object> defaults,
      MessageInterceptor mixpanelInterceptor,
      MessageInterceptor doubleInterceptor) {
    try {
      ReportMessage message =
          ActivateMessage.create(licenseInfo, userMetadata, jRebelMetadata, preferences, stats, defaults);
      List<MessageInterceptor> activateInterceptors = new ArrayList<>();
      // doubleInterceptor runs before the preference-storing interceptor, and both run ahead of
      // the global interceptors that prepare appends.
      activateInterceptors.add(doubleInterceptor);
      activateInterceptors.add(new StorePrimarySegmentIOPreferenceInterceptor());
      prepare(segmentIOBackend, activateInterceptors).send(message);
    } catch (Exception e) {
      log.debug("Sending activate failed", e);
    }
    try {
      ReportMessage browserMessage =
          RegisterMessage.create(licenseInfo, userMetadata, jRebelMetadata);
      // The register message goes to the browser backend, with only the given interceptor in front
      // of the standard chain.
      prepare(browserController, Collections.<MessageInterceptor>singletonList(mixpanelInterceptor))
          .send(browserMessage);
    } catch (Exception e) {
      log.debug("Sending register failed", e);
    }
  }

  @Override
  public void sendReloadMessage() {
    final long time = Time.currentTimeMillis();
    // Example: a call at 10000 sets the next allowed time to 15000; a call at 12000 returns here,
    // while a call at exactly 15000 passes because the test is strict.
    if (time < nextReloadEventAllowedAt) {
      return;
    }
    nextReloadEventAllowedAt = time + MIN_RELOAD_INTERVAL;

    sendMessage(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo license, UserMetadata user, JRebelMetadata jRebel) {
        return ReloadMessage.create(license, preferences, user, jRebel, stats);
      }
    });
  }

  @Override
  public void sendConfiguredMessage(final boolean isDirectoryMonitored) {
    // compareAndSet lets only the first caller through, even when threads race.
    if (!configuredMessageSent.compareAndSet(false, true)) { // only once
      return;
    }

    sendMessage(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo license, UserMetadata user, JRebelMetadata jRebel) {
        PreferencesSnapshot preferencesSnapshot = preferences.snapshot();
        // getFirstTime stores the current time the first time it runs, so later configured
        // messages report that same first time.
        return ConfiguredMessage.create(license, getFirstTime(preferencesSnapshot, preferences, CONFIGURED_FIRST_TIME),
            isDirectoryMonitored, user, jRebel, preferencesSnapshot, stats);
      }
    });
  }

  @Override
  public void sendStartupMessage() {

    if (!startupMessageSent.compareAndSet(false, true)) {
      return;
    }

    // Counts startups: a stored "3" gives 4. Long.valueOf throws on a value that is not numeric.
    // The new count is written only by the interceptor below, after sending.
    final long count = 1 + Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));
    AroundInterceptor startupCountInterceptor = new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
      }
    };

    sendMessage(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo license, UserMetadata user, JRebelMetadata jRebel) {
        PreferencesSnapshot preferencesSnapshot = preferences.snapshot();
        return StartupMessage.create(license, getFirstTime(preferencesSnapshot, preferences, STARTUP_FIRST_TIME), count,
            user, jRebel, preferencesSnapshot, stats);
      }
    }, Collections.singletonList(startupCountInterceptor));
  }

  @Override
  public void sendStatsMessage() {
    // Non-IDE variant with no extra properties or interceptors.
    sendStatsMessage(false, Collections.<String, Object>emptyMap());
  }

  @Override
  public void sendStatsMessage(final boolean sentByIde, final Map<String, ?>
      properties, final MessageInterceptor... interceptors) {

    // like reload, statistics requests must be throttled
    final long time = Time.currentTimeMillis();
    // Shares the throttle pattern of sendReloadMessage, but the interval comes from the
    // constructor.
    if (time < nextStatsCheckAllowedAt) {
      return;
    }

    // The throttle advances before the licence check, so a refused IDE call still blocks further
    // calls for minStatsInterval.
    nextStatsCheckAllowedAt = time + minStatsInterval;

    if (sentByIde && LicenseType.UNLICENSED.equals(licenceInfoProvider.getLicenceInfo().getLicenseType())) {
      log.info("Can't send stats as no license is available");
      return;
    }

    final PreferencesSnapshot preferencesSnapshot = preferences.snapshot();

    final Licensing.SDKLicenseInfo license = licenceInfoProvider.getLicenceInfo();

    final Map<String, Object> messageProperties = createMessageProperties(sentByIde, properties);

    // The start date is read from the live preferences, while the end date and noStatsSentYet use
    // the snapshot taken above.
    final LocalDate sinceDate = getStatsSinceDate(preferences);

    LocalDate untilDate = getStatsUntilDate(preferencesSnapshot, sentByIde);

    if (IS_TESTING_METRICS) {
      // include one more day
      untilDate = untilDate.plusDays(1);
    }

    // Always true in testing mode, because getLastStatsSentDate returns null there.
    boolean noStatsSentYet = getLastStatsSentDate(preferencesSnapshot) == null;

    List<MetricsStatistics.Daily> dailies = stats.getDailyStatistics(sinceDate, untilDate);

    // a map for locating which dates have some daily stats
    Map<LocalDate, MetricsStatistics.Daily> dailesWithEvents = getDailesWithEventsByDate(dailies);
    // A null result means nothing is sent; the loop condition handles it.
    LocalDate firstDateToSend =
        getFirstDateToSend(sentByIde, sinceDate, untilDate, noStatsSentYet, dailies);

    // send dailies for each date
    for (LocalDate i = firstDateToSend; i != null && i.before(untilDate); i = i.plusDays(1)) {
      final MetricsStatistics.Daily finalDaily;
      // True when the day has no recorded events and is not covered by a valid evaluation licence.
      // Such messages are marked so that IdeStatsMessageFilter can drop them if their checked
      // properties match the last ones sent.
      boolean finalShouldCheckMessageDiff = !dailesWithEvents.containsKey(i) && !isValidEvalLicense(i, license);

      if (dailesWithEvents.containsKey(i)) {
        finalDaily = dailesWithEvents.get(i);
      } else if (sentByIde && (isValidEvalLicense(i, license) || (noStatsSentYet && i.equals(firstDateToSend)) || finalShouldCheckMessageDiff)) {
        finalDaily = getEmptyDaily(i);
      } else {
        continue;
      }
      // getEmptyDaily returns null when the statistics source yields no entry for that day.
      if (finalDaily == null) {
        continue;
      }
      // Each day gets its own after-sent hook, so the stored last-stats date advances one day at a
      // time as messages go out.
      AroundInterceptor afterSent = createAfterSentInterceptor(finalDaily);
      final List<MessageInterceptor> interceptorsList = new ArrayList<>();
      // The caller's interceptors go before afterSent; prepare then adds the standard interceptors
      // after them.
      Collections.addAll(interceptorsList, interceptors);

      interceptorsList.add(afterSent);
      sendMessage(new MessageBuilder() {
        @Override
        public ReportMessage build(Licensing.SDKLicenseInfo license, UserMetadata user, JRebelMetadata jRebel) {
          if (finalShouldCheckMessageDiff) {
            log.info("Stats message for {} will be checked for changed properties", finalDaily.getDate().asIsoString());
          }
          // This snapshot is taken at build time on the executor thread, which can be later than
          // the snapshot used to choose the dates.
          ReportMessage message = StatsMessage.create(license, finalDaily, user, jRebel, preferences.snapshot(), preferences, stats, sentByIde, finalShouldCheckMessageDiff);
          addProperties(message, messageProperties);
          return message;
        }
      }, interceptorsList);
    }
  }

  /**
   * If two dailies share a date, the later one in the list replaces the earlier one.
   */
  private Map<LocalDate, MetricsStatistics.Daily> getDailesWithEventsByDate(List<MetricsStatistics.Daily> dailies) {
    Map<LocalDate, MetricsStatistics.Daily> result = new HashMap<>();
    for (MetricsStatistics.Daily daily : dailies) {
      result.put(daily.getDate(), daily);
    }
    return result;
  }

  /**
   * Asks for a one-day range with the third flag set and keeps the last entry; null if the list is
   * empty.
   */
  private MetricsStatistics.Daily getEmptyDaily(LocalDate date) {
    return lastOf(stats.getDailyStatistics(date, date.plusDays(1), true));
  }

  /**
   * Chooses the first day for the loop. For the IDE, when stats were sent before, it is the
   * earliest daily, or the day before untilDate when there are no dailies. On a first report it is
   * only the latest daily; with no dailies it is that last day, provided an activation date exists
   * and is not after it. Non-IDE calls send nothing without dailies, otherwise the latest daily on
   * a first report and the earliest daily after that.
   */
  private LocalDate getFirstDateToSend(
          boolean isIde, LocalDate sinceDate, LocalDate untilDate, boolean noStatsSentYet,
          List<MetricsStatistics.Daily> dailies) {
    LocalDate firstDate = null;
    final boolean noDailies = dailies.isEmpty();
    if (isIde) {
      // Example: since = today-3 and until = today give today-1. If until is not after since,
      // sinceDate is used.
      LocalDate lastDate = untilDate.after(sinceDate) ? untilDate.plusDays(-1) : sinceDate;

      if (noStatsSentYet) {
        if(noDailies) {
          firstDate = lastDate;
          LocalDate activateDate = getActivateDate(preferences);
          if (activateDate == null || firstDate.before(activateDate)) {
            firstDate = null;
          }
        } else {
          firstDate = lastOf(dailies).getDate();
        }
      } else {
        firstDate = noDailies ? lastDate : dailies.get(0).getDate();
      }
    } else {
      if (!dailies.isEmpty()) {
        firstDate = noStatsSentYet ? lastOf(dailies).getDate() : dailies.get(0).getDate();
      }
    }
    return firstDate;
  }

  /**
   * For IDE calls, the persisted VM stats come first, so caller properties with the same key
   * replace them.
   */
  private Map<String, Object> createMessageProperties(final boolean isIDE, final Map<String, ?> properties) {
    final Map<String, Object> statsProps = new HashMap<>();
    if (isIDE) {
      statsProps.putAll(statsPersister.load());
    }

    statsProps.putAll(properties);
    return statsProps;
  }

  private AroundInterceptor createAfterSentInterceptor(final MetricsStatistics.Daily finalDaily) {
    return new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        // After a day is sent, its date is stored (except in testing mode) so the next window
        // starts on the following day.
        if (!IS_TESTING_METRICS) {
          preferences.put(LAST_STATS_DATE_KEY, finalDaily.getDate().asIsoString());
        }

        // These keys are cleared after every stats message sent, so values recorded under them are
        // reported at most once.
        List<String> removalTargets = new ArrayList<String>();
        removalTargets.addAll(RemoteStatsUtil.getRemovableProperties());
        removalTargets.addAll(DebuggerUtil.getRemovableProperties());
        removalTargets.addAll(Arrays.asList(
            "ide.agent.autoswitch.reason",
            "ide.agent.autoswitch.time"
        ));
        removalTargets.add("ide.agent.auto-enable-time");

        removalTargets.addAll(Arrays.asList("ide.hybris.ant-notif-clicked",
                                          "ide.hybris.ant-notif-shown"));

        removalTargets.addAll(Arrays.asList(
            "ide.rebel-xml.uses-workspace-path",
            "ide.rebel-xml.uses-project-path",
            "rebel-xml.global-path-var-resolved"));

        PreferencesReaderUtil.clearKeys(preferences, removalTargets);
      }
    };
  }

  /**
   * Both bounds are inclusive: a licence valid from day 1 to day 10 covers day 10 but not day 11.
   * Only evaluation licences can return true.
   */
  private boolean isValidEvalLicense(LocalDate currentDate, Licensing.SDKLicenseInfo license) {
    if (LicenseType.EVALUATION.equals(license.getLicenseType())) {
      LocalDate validFrom = LocalDate.from(license.getValidFrom());
      LocalDate validUntil = LocalDate.from(license.getValidUntil());
      return validFrom.compareTo(currentDate) <= 0 && validUntil.compareTo(currentDate) >= 0;
    }
    return false;
  }

  /**
   * Returns null for an empty list instead of throwing.
   */
  private <T> T lastOf(List<T> list) {
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  /**
   * A null map adds nothing. Entries go in iteration order, so later keys can overwrite earlier
   * ones only if the message does so.
   */
  final void addProperties(ReportMessage message, Map<String, ?> properties) {
    if (properties != null) {
      for (Map.Entry<String, ?> entry : properties.entrySet()) {
        message.add(entry.getKey(), entry.getValue());
      }
    }
  }

  private LocalDate getActivateDate(ReadOnlyPreferences preferences) {
    return parseDateValueOrNull(preferences.get(ACTIVATE_DATE_KEY));
  }

  /**
   * Returning null in testing mode makes every stats run treat itself as the first report.
   */
  private LocalDate getLastStatsSentDate(ReadOnlyPreferences preferences) {
    if (IS_TESTING_METRICS) {
      return null;
    }

    return parseDateValueOrNull(preferences.get(LAST_STATS_DATE_KEY));
  }

  /**
   * A missing or unparseable stored date is treated as absent rather than failing the stats run.
   */
  private LocalDate parseDateValueOrNull(String value) {
    if (value == null) {
      return null;
    }

    try {
      return LocalDate.parse(value);
    } catch (ParseException e) {
      return null;
    }
  }

  /**
   * Sends the previous Monday-to-Sunday week of dailies, at most once per week. A filter drops the
   * message if the stored timestamp is already at or after the start of this week. The
   * after-sending hook stores the start of this week (except in testing mode).
   */
  @Override
  public void sendTechStackMessage() {
    Calendar c = Time.calendar();
    clearTimeComponents(c);

    // Steps back zero to six days; on a Thursday it steps back three. The check uses
    // Calendar.MONDAY whatever the locale's first day of the week is.
    while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
      c.add(Calendar.DATE, -1);
    }

    final Calendar startOfThisWeek = c;

    Calendar c2 = Time.calendar();
    c2.setTime(startOfThisWeek.getTime());
    // Seven days before this week's Monday at midnight, giving the start of the previous week.
    c2.add(Calendar.DATE, -7);
    clearTimeComponents(c2);

    final Calendar lastWeek = c2;

    // ensure we don't resend every time

    MessageInterceptor preventDuplicateSend = new AbstractFilter() {
      @Override
      protected boolean shouldDiscardMessage(ReportMessage message) {
        long techstackMillis = preferences.getLong(LAST_TECHSTACK_DATE_KEY, -1);
        // -1 means no tech-stack message has been recorded yet.
        return techstackMillis != -1 && techstackMillis >= startOfThisWeek.getTimeInMillis();
      }
    };

    // avoid receiving duplicate data
    MessageInterceptor storeLastDate = new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        if (!IS_TESTING_METRICS) {
          preferences.put(LAST_TECHSTACK_DATE_KEY, String.valueOf(startOfThisWeek.getTimeInMillis()));
        }
      }
    };

    // The duplicate filter is placed ahead of the hook that stores the date.
    List<MessageInterceptor> interceptors = Arrays.asList(preventDuplicateSend, storeLastDate);

    // The dailies are fetched on the calling thread when this method runs, not when the builder
    // runs later.
    List<MetricsStatistics.Daily> dailies = stats.getDailyStatistics(LocalDate.from(lastWeek), LocalDate.from(startOfThisWeek));
    final Calendar beforeThisWeek = lastWeek;
    sendMessage(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo license, UserMetadata user, JRebelMetadata jRebel) {
        return TechStackMessage.create(license, user, jRebel, preferences, beforeThisWeek, dailies);
      }
    }, interceptors);
  }

  private void clearTimeComponents(Calendar c) {
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
  }

  /**
   * For non-IDE calls with the send-stats-from-ide preference set, the end moves one day earlier.
   * Because the loop excludes untilDate, the last day sent is then two days ago.
   */
  private LocalDate getStatsUntilDate(ReadOnlyPreferences preferences, boolean isIDE) {
    if (!isIDE && preferences.get("send-stats-from-ide") != null) {
      // when the property is set, stats are sent up to the previous day
      return LocalDate.now().plusDays(-1);
    } else {
      return LocalDate.now();
    }
  }

  /**
   * Used only by createStatsMessage; the extra testing day matches the one in sendStatsMessage.
   */
  private List<MetricsStatistics.Daily> getDailiesForSending(ReadOnlyPreferences preferences, LocalDate now) {
    if (IS_TESTING_METRICS) {
      // include one more day
      now = now.plusDays(1);
    }

    return stats.getDailyStatistics(getStatsSinceDate(preferences), now);
  }

  /**
   * If the last date sent is day D, the window starts at D+1; without one it starts
   * MAX_REPORTED_DAYS (5) days before today.
   */
  private LocalDate getStatsSinceDate(ReadOnlyPreferences preferences) {
    LocalDate lastStatsSentDate = getLastStatsSentDate(preferences);
    LocalDate sinceDate = lastStatsSentDate != null ?
        lastStatsSentDate.plusDays(1) :
        LocalDate.now().plusDays(-MAX_REPORTED_DAYS);
    return sinceDate;
  }

  @Override
  public ReportMessage createStatsMessage() {
    return createStatsMessage(LocalDate.now());
  }

  /**
   * Builds a message without sending it, using the most recent daily in the stats window. With no
   * daily, it falls back to licence/JVM, system-property, statistics and remote-server values.
   * Common properties are added in both cases.
   */
  public ReportMessage createStatsMessage(LocalDate now) {
    PreferencesSnapshot preferencesSnapshot = preferences.snapshot();
    MetricsStatistics.Daily daily = lastOf(getDailiesForSending(preferencesSnapshot, now));

    final ReportMessage statsMessage;
    if (daily == null) {
      statsMessage = new ReportMessage(MessageType.Stats, licenceInfoProvider.getLicenceInfo());
      StatisticsMessage.licenceAndJvmValues(statsMessage, userMetadata, jRebelMetadata, preferencesSnapshot);
      StatisticsMessage.systemPropertyValues(statsMessage);
      StatisticsMessage.statisticsValues(statsMessage, stats);
      StatisticsMessage.remoteServerValues(statsMessage, preferencesSnapshot);
    } else {
      statsMessage = StatsMessage
          .create(licenceInfoProvider.getLicenceInfo(), daily, userMetadata, jRebelMetadata, preferencesSnapshot, preferences, stats, false);
    }

    StatisticsMessage.addCommonProperties(statsMessage, userMetadata, jRebelMetadata, preferencesSnapshot);

    return statsMessage;
  }

  @Override
  public void sendMessage(MessageBuilder messageBuilder) {
    sendMessage(messageBuilder, Collections.<MessageInterceptor>emptyList());
  }

  @Override
  public void sendMessage(final MessageBuilder messageBuilder, final List<MessageInterceptor>
      interceptors) {

    // The message is built when the task runs after messageDelay, so licence info is read at that
    // moment. Exceptions from sending are logged at debug level; the build call sits outside the
    // try.
    executor.add(new Runnable() {
      @Override
      public void run() {
        MessageInterceptorChain chain = prepare(segmentIOBackend, interceptors);
        Licensing.SDKLicenseInfo license = licenceInfoProvider.getLicenceInfo();
        ReportMessage message = messageBuilder.build(license, userMetadata, jRebelMetadata);
        try {
          chain.send(message);
        } catch (Exception e) {
          log.debug("Sending message failed", e);
        }
      }
    }, messageDelay);
  }

  @Override
  public void sendMulticastMessage() {
    sendMessage(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata user, JRebelMetadata jRebel) {
        return MulticastMessage.create(licenseInfo, user, jRebel, preferences, stats);
      }
    });
  }

  @Override
  public void sendConnectivityMessage(final boolean connected) {
    sendMessage(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata user, JRebelMetadata jRebel) {
        // The message factory receives the negation of connected.
        return ConnectivityMessage.create(licenseInfo, !connected, user, jRebel, preferences, stats);
      }
    });
  }

  /**
   * Reads from the snapshot but writes to the live preferences, so the first caller fixes the
   * value. A stored value is parsed with Long.valueOf and throws if it is not numeric.
   */
  static long getFirstTime(ReadOnlyPreferences immutablePreferences, Preferences writableProperties, String
      key) {
    String firstTime = immutablePreferences.get(key);
    long res;
    if (firstTime == null) {
      res = Time.currentTimeMillis();
      writableProperties.put(key, Long.toString(res));
    } else {
      res = Long.valueOf(firstTime);
    }
    return res;
  }

  @Override
  public void shutdown() {
    executor.stop();
  }

  /**
   * Builds a new list on each call, so the caller's list is never modified. The filter sits before
   * the persister, and the terminal interceptor that hands the message to the backend is always
   * last.
   */
  final MessageInterceptorChain prepare(MessageBackend backend, List<MessageInterceptor> messageInterceptors) {
    List<MessageInterceptor> interceptors = new ArrayList<>();
    interceptors.addAll(messageInterceptors);
    interceptors.addAll(globalInterceptors);
    interceptors.add(commonPropertiesInterceptor);
    interceptors.add(new IdeStatsMessageFilter());
    interceptors.add(new IdeStatsMessagePropertiesPersister());
    interceptors.add(new MessageSendingTerminalInterceptor(backend));
    return new MessageInterceptorChain(interceptors);
  }

  /**
   * Clears the static throttles and once-only flags, which affects every instance.
   */
  public static void resetMixpanelMetricsTimeChecks() {
    nextReloadEventAllowedAt = 0;
    nextStatsCheckAllowedAt = 0;
    startupMessageSent.set(false);
    configuredMessageSent.set(false);
  }

  public List<MessageInterceptor> getGlobalInterceptors() {
    // Returns the same list the constructor received, not a copy.
    return this.globalInterceptors;
  }

  /**
   * Sets the stored backend state from the message's "firstFlush" property: "primary" or
   * "secondary" for the two recognised values, and leaves it unchanged otherwise.
   */
  class StorePrimarySegmentIOPreferenceInterceptor implements MessageInterceptor {

    @Override
    public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
      if (shouldSet(message, "segment_io_primary_backend")) {
        preferences.put(PreferencesKeys.SEGMENT_IO_STATE, "primary");
      } else if (shouldSet(message, "segment_io_secondary_backend")) {
        preferences.put(PreferencesKeys.SEGMENT_IO_STATE, "secondary");
      }
      chain.send(message);
    }

    private boolean shouldSet(ReportMessage message, String result) {
      return result.equals(message.getProperties().get("firstFlush"));
    }
  }

  /**
   * Drops an IDE stats message marked for checking when its encoded property values equal the
   * string stored by IdeStatsMessagePropertiesPersister. It sends if nothing has been stored yet.
   */
  class IdeStatsMessageFilter extends AbstractFilter {

    @Override
    protected boolean shouldDiscardMessage(ReportMessage message) {
      if (message instanceof IdeStatsReportMessage && ((IdeStatsReportMessage) message)
          .isCheckPropertiesOnSend()) {
        IdeStatsReportMessage reportMessage = (IdeStatsReportMessage) message;
        String previous = preferences.get("stats_message_change_check_props");
        String encoded = reportMessage.getEncodedPropValues();
        if (previous != null && previous.equals(encoded)) {
          log.info("Stats message was not sent because checked properties have not changed.");
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Stores the encoded values of every IDE stats message that reaches this point, checked or not,
   * so the next marked message is compared against it.
   */
  class IdeStatsMessagePropertiesPersister extends AroundInterceptor {

    @Override
    protected void afterSending(ReportMessage message) {
      if (message instanceof IdeStatsReportMessage) {
        IdeStatsReportMessage statsMessage = (IdeStatsReportMessage) message;
        preferences.put("stats_message_change_check_props", statsMessage.getEncodedPropValues());
      }
    }
  }

}
