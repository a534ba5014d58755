/*
 * Builds one process-wide Metrics reporter for the IDE client and hands it out through
 * getInstance. The nested holder class is only initialised when getInstance first reads it, so the
 * builder runs once, lazily, under the JVM's class-initialisation locking. The builder gets the
 * stored preferences, user and core metadata read from the client settings, a licence provider and
 * a statistics provider. It also gets a filter and an error callback that are consulted for each
 * message rather than fixed at build time.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.CoreType;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.MetricsFilter;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public abstract class IdeMetricsInstance {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeMetricsInstance.class);
  private static class LazyHolder {
    private static final Metrics INSTANCE = new IdeMetricsInitializer().create();
  }
  private IdeMetricsInstance() {}
  public static Metrics getInstance() {
    return LazyHolder.INSTANCE;
  }
  private static class IdeMetricsInitializer {
    private Metrics create() {
      SDKLicenceInfoProvider lip = new SDKLicenceInfoProvider() {
        @Override
        public Licensing.SDKLicenseInfo getLicenceInfo() {
          // Reads Watcher on every call rather than capturing a value once, so the reporter sees
          // the latest licence info known when it asks.
          return Watcher.getLastLicensingInfo();
        }
      };
      Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
      return MetricsBuilder.getInstance(prefs, getUserMetadata(), getJRebelMetadata(), lip, MetricsStatisticsProvider.getInstance()).addFilter(new MetricsFilter() {
        @Override
        public boolean shouldDiscardMessage(ReportMessage message) {
          // Evaluated per message, so turning usage reporting off takes effect at once without
          // rebuilding the reporter; returning true drops the message.
          return !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
        }
      }).addGlobalErrorCallback(new MessagingErrorCallback() {
        @Override
        public void callback(ReportMessage message, Exception exception) {
          // Send failures are only logged at warn level with the message and exception; nothing is
          // rethrown to the sender.
          log.warn("Metrics send failed: {}", message, exception);
        }
      }).build();
    }
    private UserMetadata getUserMetadata() {
      JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
      return new UserMetadata(getRebelUser(), settings.getProperty("rebel.env.ide"), settings.getProperty("rebel.env.ide.product"), settings.getProperty("rebel.env.ide.version"), settings.getProperty("rebel.env.ide.plugin.version"));
    }
    private String getRebelUser() {
      // The rebel.user system property wins; if it is unset, the OS account name from user.name is
      // used.
      return System.getProperty("rebel.user", System.getProperty("user.name"));
    }
    private JRebelMetadata getJRebelMetadata() {
      JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
      // Only LEGACY maps to "jrebel"; every other core type, including a null one, is reported as
      // "griffin".
      String coreType = settings.getCoreType() == CoreType.LEGACY ? "jrebel" : "griffin";
      return new JRebelMetadata(coreType, settings.getCoreVersion(), null, null);
    }
  }
}
