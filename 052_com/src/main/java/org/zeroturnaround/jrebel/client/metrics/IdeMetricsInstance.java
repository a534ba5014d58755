/*
 * Supplies one lazily built, process-wide Metrics instance. Creation is deferred until the first
 * getInstance call, and JVM class initialisation makes it happen once. The initializer gathers
 * preferences, client settings and the license watcher, then builds Metrics with four interceptors
 * added in order: usage-reporting filter, PII consent filter, activated filter and logging
 * interceptor. License info is passed as a supplier that falls back to a guid-only record when no
 * valid license is known.
 */
package org.zeroturnaround.jrebel.client.metrics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.interceptors.AbstractFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.ActivatedFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.PIIConsentFilter;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public abstract class IdeMetricsInstance {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeMetricsInstance.class);

  /**
   * Holder idiom: INSTANCE is created when this class is first touched, which happens only inside
   * getInstance.
   */
  private static class LazyHolder {
    // CHECKSTYLE:OFF
    private static final Metrics INSTANCE = new IdeMetricsInitializer().create();
    // CHECKSTYLE:ON
  }

  private IdeMetricsInstance() {

  }

  public static Metrics getInstance() {
    return LazyHolder.INSTANCE;
  }

  public static class IdeMetricsInitializer {
    Metrics create() {
      final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
      final JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
      final Watcher watcher = Watcher.getInstance();
      // getLicenceInfo runs inside a lambda, so it is not called while building; the interceptors
      // follow in the order they are added.
      return MetricsBuilder
        .getInstance(
        prefs,
        settings.getUserMetadata(),
        settings.getJRebelMetadata(),
        () -> getLicenceInfo(watcher),
        MetricsStatisticsProvider.getInstance()
      )
                 .addInterceptor(new UsageReportingEnabledFilter())
                 .addInterceptor(new PIIConsentFilter(prefs))
                 .addInterceptor(new ActivatedFilter())
                 .addInterceptor(new LoggingInterceptor())
                 .build();
    }

    private static class LoggingInterceptor extends AroundInterceptor {
      /**
       * Holds the exception messages already logged with a full stack trace.
       */
      private final Set<String> logOnce = Collections.synchronizedSet(new HashSet<>());

      @Override
      protected void afterSending(ReportMessage message) {
        log.debug("Metrics sending succeeded: {}", message);
      }

      @Override
      protected void onFailure(ReportMessage message, Exception exception) {
        // The first failure with a given message text logs the exception in full; repeats log only
        // the message. A null message also counts once.
        if (logOnce.add(exception.getMessage())) {
          log.debug("Metrics send failed full: {}", message, exception);
        }
        else {
          log.debug("Metrics send failed: {} with {}", message, exception.getMessage());
        }
      }
    }

    private static class UsageReportingEnabledFilter extends AbstractFilter {
      @Override
      protected boolean shouldDiscardMessage(ReportMessage message) {
        // Register and ReportingConsent messages always pass; every other type is discarded unless
        // usage reporting is enabled.
        return !((message.getType() == MessageType.Register)
          || (message.getType() == MessageType.ReportingConsent)
          || JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault());
      }
    }

    public Licensing.SDKLicenseInfo getLicenceInfo(Watcher watcher) {
      Licensing.SDKLicenseInfo info = watcher.getLastLicensingInfo();
      // With no valid license, a record carrying only the licensing guid is sent.
      if (info == null || !info.isValid()) {
        // If no valid license, submit at least credential guid.
        info = new SDKLicenseInfoImpl.Builder().guid(watcher.getLicensing().getGuid()).build();
      }
      return info;
    }
  }
}
