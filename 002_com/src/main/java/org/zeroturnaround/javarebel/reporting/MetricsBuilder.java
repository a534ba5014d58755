/*
 * Gathers the settings for a metrics object and creates that object in build(). A static
 * getInstance call makes the builder from preferences, metadata, statistics, licence provider and
 * an executor. The chained setters then adjust interceptors, message delay, minimum stats interval
 * and the two message backends. build() passes all of these to a new metrics object.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.ConfigProperties;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackendSupplements;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class MetricsBuilder {

  private static final int RETRY_COUNT = 2; // Count of retries performed when IOException occurs
  private static final long RETRY_DELAY = 15000L; // Delay between retries
  private static final int DEFAULT_MESSAGE_DELAY = 1000;

  private static final boolean IS_TESTING_METRICS = ConfigProperties.getBoolean("rebel.test.metrics", false);
  /**
   * Set to 5000 ms when the rebel.test.metrics property is true. Otherwise it is 5 * 60 * 1000 =
   * 300000 ms, or five minutes. setMinStatsInterval overrides it per builder.
   */
  private static final long DEFAULT_MIN_STATS_INTERVAL = IS_TESTING_METRICS ? 5000L : 5 * 60 * 1000L;

  private static final String OCTOPUSH_SECRET = "YOUR_SEGMENT_WRITE_KEY";

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final MetricsExecutor executor;
  private final MetricsStatistics stats;
  private final List<MessageInterceptor> interceptors = new ArrayList<MessageInterceptor>();
  private final SDKLicenceInfoProvider licenceInfoProvider;

  private int messageDelay = DEFAULT_MESSAGE_DELAY;

  private MessageBackend segmentIOBackend;
  private MessageBackend browserController;

  private long minStatsInterval = DEFAULT_MIN_STATS_INTERVAL;

  /**
   * Private, so instances come only from getInstance. Both default backends are built here from
   * the same preferences, and the with... methods may replace them later.
   */
  private MetricsBuilder(final Preferences preferences, MetricsStatistics stats, MetricsExecutor executor, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata, SDKLicenceInfoProvider licenceInfoProvider) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.executor = executor;
    this.stats = stats;
    this.licenceInfoProvider = licenceInfoProvider;
    this.segmentIOBackend = new SegmentIOBackend(stats, preferences, OCTOPUSH_SECRET, new SegmentIOBackendSupplements());
    this.browserController = new BrowserController(preferences, userMetadata);
  }

  /**
   * Null is ignored. Interceptors keep the order in which they were added, and adding the same one
   * twice keeps both entries.
   */
  public MetricsBuilder addInterceptor(MessageInterceptor interceptor) {
    if (interceptor != null) {
      interceptors.add(interceptor);
    }
    return this;
  }

  /**
   * No range check is made, so zero or negative values are stored as given.
   */
  public MetricsBuilder setMessageDelay(int messageDelay) {
    this.messageDelay = messageDelay;
    return this;
  }

  /**
   * A null argument keeps the current backend. That backend starts as the default built in the
   * constructor, so build() never receives a null backend.
   */
  public MetricsBuilder withSegmentIOBackend(MessageBackend segmentIO) {
    if (segmentIO != null) {
      this.segmentIOBackend = segmentIO;
    }
    return this;
  }

  public MetricsBuilder withBrowserController(MessageBackend browserCtrl) {
    if (browserCtrl != null) {
      this.browserController = browserCtrl;
    }
    return this;
  }

  public MetricsBuilder setMinStatsInterval(long milliseconds) {
    this.minStatsInterval = milliseconds;
    return this;
  }

  /**
   * Each call creates a new metrics object from the builder's current values. The same executor,
   * preferences and statistics objects are passed to every object built.
   */
  public Metrics build() {
    return new MixpanelMetrics(preferences, userMetadata, jRebelMetadata, executor, interceptors, messageDelay, licenceInfoProvider,
        segmentIOBackend, browserController, stats, minStatsInterval);
  }

  /**
   * @param prefs
   *          Preferences instance for backend services (segmentIO & browserController)
   * @param userMetadata
   *          User information
   * @param jRebelMetadata
   *          JRebel metadata to attach
   * @param licenceInfoProvider
   *          SDK licence info provider
   * @return MetricsBuilder with default executor
   */
  public static MetricsBuilder getInstance(final Preferences prefs, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
      SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics stats) {
    // The default executor retries a task whose failure has an IOException cause up to RETRY_COUNT
    // = 2 times, RETRY_DELAY = 15000 ms apart. It also waits its configured initial delay before
    // taking the first task.
    return getInstance(prefs, new MetricsExecutor(RETRY_COUNT, RETRY_DELAY), userMetadata, jRebelMetadata, licenceInfoProvider, stats);
  }

  /**
   * @param prefs
   *          Preferences instance for backend services (segmentIO & browserController)
   * @param executor
   *          MetricsExecutor to use
   * @param userMetadata
   *          User information
   * @param jRebelMetadata
   *          JRebel metadata to attach
   * @param licenceInfoProvider
   *          SDK licence info provider
   * @return MetricsBuilder with custom executor
   */
  public static MetricsBuilder getInstance(final Preferences prefs, MetricsExecutor executor, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata, SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics stats) {

    // The argument order here differs from the constructor's, which takes stats second and the
    // executor third.
    return new MetricsBuilder(prefs, stats, executor, userMetadata, jRebelMetadata, licenceInfoProvider);
  }
}
