/*
 * Sends IDE usage statistics periodically on one daemon thread. init() creates the single instance
 * and schedules the send task; a second init() call throws. Each run, while usage reporting is
 * enabled, merges two property providers into one map, sends it with a messaging callback and
 * records the send time in preferences.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeStatsSender {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeStatsSender.class);
  private final ScheduledExecutorService executor;
  /**
   * When true, the 60-unit period is counted in seconds instead of minutes.
   */
  private static final Boolean TEST_MODE = RebelConf.getBooleanOrDefault("rebel.ide.test.fast_stats", false);

  private final AdditionalMetricsPropertiesProvider propertiesProvider;
  private final MessagingCallbackProvider callbackProvider;

  /**
   * Only assigned inside the synchronized init(), which allows one initialization per class
   * loader.
   */
  private static IdeStatsSender instance;

  public static synchronized void init() {
    if (instance == null) {
      instance = new IdeStatsSender();
      instance.start();
    } else {
      throw new IllegalStateException("Instance has already been initialized");
    }
  }

  IdeStatsSender() {
    propertiesProvider = createPropertiesProvider();
    callbackProvider = RemotingMetrics.getMessagingCallbackProvider();

    // A daemon thread does not keep the JVM alive when other threads end.
    this.executor = Executors.newSingleThreadScheduledExecutor(
        new BasicThreadFactory.Builder().namingPattern("rebel-ide-stats-sender-%d").daemon(true).build());
  }

  private AdditionalMetricsPropertiesProvider createPropertiesProvider() {
    // Both providers are fetched once here; the returned provider calls them again on every get().
    final AdditionalMetricsPropertiesProvider propertiesProvider = RemotingMetrics.getPropertiesProvider();
    final AdditionalMetricsPropertiesProvider serverStatsProvider = RemotingMetrics.getRemoteServerStatsProvider();
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        props.putAll(propertiesProvider.get());
        // Server stats are added second, so on a key clash they replace the earlier value.
        props.putAll(serverStatsProvider.get());
        log.debug("IDE provided additional properties: {}", new Object[]{props});
        return props;
      }

    };
  }

  private void start() {
    log.debug("Scheduling stats sending", new Object[0]);
    Runnable command = createStatsSendRunnable();
    // With a fixed delay, each run starts 60 units after the previous one finishes; the first
    // starts after 1 unit, so normally one minute.
    executor.scheduleWithFixedDelay(
        command,
        1, // initial delay
        60, // period, in seconds in test mode and minutes otherwise
        TEST_MODE ? TimeUnit.SECONDS : TimeUnit.MINUTES
    );
  }

  Runnable createStatsSendRunnable() {
    return new Runnable() {

      @Override
      public void run() {
        // Checked on every run, so turning reporting off or on takes effect at the next tick
        // without rescheduling.
        if (JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
          try {
            IdeMetricsInstance.getInstance().sendStatsMessage(true, propertiesProvider.get(), callbackProvider.get());
            
            // remember when stats were last sent
            PreferencesWrapper.getInstance().getLongPref("send-stats-from-ide", 0L)
                .setValue(System.currentTimeMillis());
            
            log.debug("Sent ide stats", new Object[0]);
          } catch (Exception e) {
            log.debug("Sending stats failed", e);
          }
        }
      }
    };
  }
}
