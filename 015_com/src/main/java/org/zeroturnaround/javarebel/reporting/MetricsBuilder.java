/*
 * Collects the dependencies and options for a Metrics instance and then builds a MixpanelMetrics
 * from them. A caller gets a builder from getInstance, chains add/set/with calls, and finishes
 * with build(). The builder creates default SegmentIO and browser backends up front; the
 * with-methods replace them. The first getInstance also creates a retrying MetricsExecutor. Every
 * add and with method ignores null and returns the builder for chaining.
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

  /**
   * Together with the executor's "count < retryCount" check, a message that keeps failing with an
   * IOException is tried at most three times. Count 0 fails and is requeued as 1, count 1 fails
   * and is requeued as 2, and count 2 fails and is dropped because 2 < 2 is false.
   */
  private static final int RETRY_COUNT = 2;
  /**
   * Wait between retry attempts in milliseconds, i.e. 15 seconds.
   */
  private static final long RETRY_DELAY = 15000L;
  /**
   * Used unless setMessageDelay is called; it is passed as is to MixpanelMetrics.
   */
  private static final int DEFAULT_MESSAGE_DELAY = 1000;
  // local references needed to build MixpanelMetrics
  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final MetricsExecutor executor;
  private final MetricsStatistics stats;
  private final List<MetricsFilter> filters = new ArrayList<>();
  private final List<MessagingErrorCallback> errorCallbacks = new ArrayList<>();
  private final List<MessagingCallback> successCallbacks = new ArrayList<>();
  private final SDKLicenceInfoProvider licenceInfoProvider;
  private int messageDelay = DEFAULT_MESSAGE_DELAY;
  private MessageBackend segmentIOBackend;
  private MessageBackend browserController;

  private MetricsBuilder(Preferences preferences, MetricsStatistics stats, MetricsExecutor executor, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                         SDKLicenceInfoProvider licenceInfoProvider) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.executor = executor;
    this.stats = stats;
    this.licenceInfoProvider = licenceInfoProvider;
    // The default backends are built here even if the with-methods replace them later. A null
    // passed to those methods therefore leaves these defaults in place rather than clearing them.
    this.segmentIOBackend = new SegmentIOBackend(stats, preferences);
    this.browserController = new BrowserController(preferences, userMetadata);
  }

  public MetricsBuilder addFilter(MetricsFilter filter) {
    if (filter != null) {
      filters.add(filter);
    }
    return this;
  }

  public MetricsBuilder addGlobalErrorCallback(MessagingErrorCallback callback) {
    if (callback != null) {
      errorCallbacks.add(callback);
    }
    return this;
  }

  public MetricsBuilder addGlobalSuccessCallback(MessagingCallback callback) {
    if (callback != null) {
      successCallbacks.add(callback);
    }
    return this;
  }

  /**
   * No range check is made, so zero or negative values reach MixpanelMetrics unchanged.
   */
  public MetricsBuilder setMessageDelay(int delay) {
    messageDelay = delay;
    return this;
  }

  public MetricsBuilder withSegmentIOBackend(MessageBackend segmentIOBackend) {
    if (segmentIOBackend != null) {
      this.segmentIOBackend = segmentIOBackend;
    }
    return this;
  }

  public MetricsBuilder withBrowserController(MessageBackend browserController) {
    if (browserController != null) {
      this.browserController = browserController;
    }
    return this;
  }

  /**
   * Passes the builder's own filter and callback lists, so every filter and callback added before
   * this call is included.
   */
  public Metrics build() {
    return new MixpanelMetrics(preferences, userMetadata, jRebelMetadata, executor, filters, errorCallbacks,
            successCallbacks, messageDelay, licenceInfoProvider, segmentIOBackend, browserController, stats);
  }

  /**
   * Uses a new executor with 2 retries and a 15000 ms retry delay. Its initial delay comes from
   * the rebel.metrics.initial_executor_delay system property, defaulting to 20000 ms.
   */
  public static MetricsBuilder getInstance(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                           SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics statsUtil) {
    return getInstance(preferences, new MetricsExecutor(RETRY_COUNT, RETRY_DELAY),
            userMetadata, jRebelMetadata, licenceInfoProvider, statsUtil);
  }

  public static MetricsBuilder getInstance(Preferences preferences, MetricsExecutor executor, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                           SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics statsUtil) {
    return new MetricsBuilder(preferences, statsUtil, executor, userMetadata, jRebelMetadata, licenceInfoProvider);
  }

}
