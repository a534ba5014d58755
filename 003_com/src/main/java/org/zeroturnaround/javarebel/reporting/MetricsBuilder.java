/*
 * Fluent builder that gathers filters, global error and success callbacks, and a message delay,
 * then passes them with the preferences, metadata and executor to a new MixpanelMetrics. The
 * constructor is private, so instances come only from getInstance. The short getInstance overload
 * creates a MetricsExecutor with RETRY_COUNT and RETRY_DELAY; the long one accepts one supplied by
 * the caller.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class MetricsBuilder {

  /**
   * With 2, a failing task runs at most three times: first at count 0, then retried at counts 1
   * and 2, after which it is dropped.
   */
  private static final int RETRY_COUNT = 2;
  /**
   * Milliseconds between a failure and the retried run.
   */
  private static final long RETRY_DELAY = 15000L;
  private static final int DEFAULT_MESSAGE_DELAY = 1000;

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final MetricsExecutor executor;

  private final List<MetricsFilter> filters = new ArrayList<MetricsFilter>();
  private final List<MessagingErrorCallback> errorCallbacks = new ArrayList<MessagingErrorCallback>();
  private final List<MessagingCallback> successCallbacks = new ArrayList<MessagingCallback>();
  /**
   * Defaults to 1000 ms; setMessageDelay accepts any int without checking it.
   */
  private int messageDelay  = DEFAULT_MESSAGE_DELAY;

  private MetricsBuilder(Preferences preferences, MetricsExecutor executor, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.executor = executor;
  }

  /**
   * Null arguments are silently ignored, here and in both callback adders, so callers can pass
   * optional values directly.
   */
  public MetricsBuilder addFilter(MetricsFilter f) {
    if (null != f) {
      filters.add(f);
    }
    return this;
  }

  public MetricsBuilder addGlobalErrorCallback(MessagingErrorCallback callback) {
    if (null != callback) {
      errorCallbacks.add(callback);
    }
    return this;
  }

  public MetricsBuilder addGlobalSuccessCallback(MessagingCallback callback) {
    if (null != callback) {
      successCallbacks.add(callback);
    }
    return this;
  }

  public MetricsBuilder setMessageDelay(int millis) {
    messageDelay = millis;
    return this;
  }

  /**
   * Each call creates a new MixpanelMetrics, and every instance built from one builder gets the
   * same executor.
   */
  public Metrics build() {
    return new MixpanelMetrics(
      preferences, userMetadata, jRebelMetadata, executor,
      filters, errorCallbacks, successCallbacks, messageDelay
    );
  }

  public static MetricsBuilder getInstance(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    return getInstance(preferences, new MetricsExecutor(RETRY_COUNT, RETRY_DELAY), userMetadata, jRebelMetadata);
  }

  public static MetricsBuilder getInstance(Preferences preferences, MetricsExecutor metricsExecutor, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    return new MetricsBuilder(preferences, metricsExecutor, userMetadata, jRebelMetadata);
  }

}
