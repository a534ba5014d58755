/*
 * Collects the dependencies and settings for a Metrics instance and passes all of them to a
 * MixpanelMetrics constructor in build. The constructor is private, so getInstance is the entry
 * point. It creates default SegmentIO and browser backends from the given preferences, stats and
 * user metadata, and the with methods can replace them. Setters return this for chaining, filters
 * and callbacks build up in lists, and null arguments are skipped.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class MetricsBuilder {

  private static final int RETRY_COUNT = 2;
  /**
   * This becomes the executor's retry delay, which is added to System.currentTimeMillis, so
   * 15*1000 means fifteen seconds.
   */
  private static final long RETRY_DELAY = 15*1000;
  private static final int DEFAULT_MESSAGE_DELAY = 1000;

  /**
   * Read once when the class loads. Only the exact string "true" turns it on, so "TRUE" does not.
   */
  private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));

  /**
   * With testing on, the default is 5000 instead of 300000, one sixtieth of the normal value.
   */
  private static final long DEFAULT_MIN_STATS_INTERVAL = IS_TESTING_METRICS ? 5000L : 300000L;

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final MetricsExecutor executor;
  private final MetricsStatistics stats;
  /**
   * Filled by addFilter; a null never enters the list.
   */
  private final List filters = new ArrayList();
  private final List errorCallbacks = new ArrayList();
  private final List successCallbacks = new ArrayList();
  private final SDKLicenceInfoProvider licenceInfoProvider;
  private int messageDelay = DEFAULT_MESSAGE_DELAY;
  private MessageBackend segmentIOBackend;
  private MessageBackend browserController;
  private long minStatsInterval = DEFAULT_MIN_STATS_INTERVAL;

  /**
   * The default backends are created here eagerly, so they are built even if withSegmentIOBackend
   * or withBrowserController replaces them afterwards.
   */
  private MetricsBuilder(Preferences preferences, MetricsStatistics stats, MetricsExecutor executor, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                         SDKLicenceInfoProvider licenceInfoProvider) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.executor = executor;
    this.stats = stats;
    this.licenceInfoProvider = licenceInfoProvider;

    segmentIOBackend = new SegmentIOBackend(stats, preferences);
    browserController = new BrowserController(preferences, userMetadata);
  }

  public MetricsBuilder addFilter(MetricsFilter f) {
    if (f != null) {
      filters.add(f);
    }
    return this;
  }

  public MetricsBuilder addGlobalErrorCallback(MessagingErrorCallback errorCallback) {
    if (errorCallback != null) {
      errorCallbacks.add(errorCallback);
    }
    return this;
  }

  public MetricsBuilder addGlobalSuccessCallback(MessagingCallback successCallback) {
    if (successCallback != null) {
      successCallbacks.add(successCallback);
    }
    return this;
  }

  /**
   * No check is made, so zero or a negative delay is stored as given.
   */
  public MetricsBuilder setMessageDelay(int delay) {
    this.messageDelay = delay;
    return this;
  }

  /**
   * A null argument keeps the current backend, so null cannot remove one.
   */
  public MetricsBuilder withSegmentIOBackend(MessageBackend backend) {
    if (backend != null) {
      this.segmentIOBackend = backend;
    }
    return this;
  }

  public MetricsBuilder withBrowserController(MessageBackend backend) {
    if (backend != null) {
      this.browserController = backend;
    }
    return this;
  }

  /**
   * Like setMessageDelay, any value, including zero or a negative one, is stored unchecked.
   */
  public MetricsBuilder setMinStatsInterval(long value) {
    this.minStatsInterval = value;
    return this;
  }

  /**
   * Each call creates a new MixpanelMetrics from the builder's current state. This code copies
   * nothing, so every instance built receives the same list objects.
   */
  public Metrics build() {
    return new MixpanelMetrics(preferences, userMetadata, jRebelMetadata, executor, filters, errorCallbacks, successCallbacks,
            messageDelay, licenceInfoProvider, segmentIOBackend, browserController, stats, minStatsInterval);
  }

  public static MetricsBuilder getInstance(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
          SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics statistics) {
    // Delegates with a new MetricsExecutor using RETRY_COUNT and RETRY_DELAY. This method does not
    // call start on that executor.
    return getInstance(preferences, new MetricsExecutor(RETRY_COUNT, RETRY_DELAY), userMetadata, jRebelMetadata, licenceInfoProvider, statistics);
  }

  public static MetricsBuilder getInstance(Preferences preferences, MetricsExecutor executor, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
      SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics statistics) {
    // The argument order changes here: statistics moves to second place in the constructor call.
    return new MetricsBuilder(preferences, statistics, executor, userMetadata, jRebelMetadata, licenceInfoProvider);
  }

}
