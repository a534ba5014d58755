/*
 * Builds one shared Metrics object on first use and hands it out through getInstance. The nested
 * holder class is initialized only when getInstance first reads it, so the JVM's class
 * initialization runs the builder once, even under concurrent callers. The initializer gathers
 * user and agent metadata from the client settings, the preferences, the latest licensing info and
 * a statistics provider. It also installs a filter tied to the usage-reporting setting and success
 * and error callbacks that only write debug log lines.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.CoreType;

import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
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
     * A private constructor on an abstract class means it is never instantiated; it only serves
     * the static accessor.
     */
    private IdeMetricsInstance() {
    }

    public static Metrics getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        private final static Metrics INSTANCE = new IdeMetricsInitializer().create();
    }


    static class IdeMetricsInitializer {
        private IdeMetricsInitializer() {
        }

        private Metrics create() {
            // The lambda asks Watcher for the licensing info each time it is invoked instead of
            // capturing one value now, so license changes after build time are still seen.
            SDKLicenceInfoProvider lip = () -> Watcher.getLastLicensingInfo();
            Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
            // The filter predicate is true exactly when usage reporting is turned off. The setting
            // is read again for every message, so changing it takes effect without rebuilding the
            // Metrics object.
            return MetricsBuilder.getInstance(
                    prefs,
                    getUserMetadata(),
                    getJRebelMetadata(),
                    lip,
                    MetricsStatisticsProvider.getInstance())
                    .addFilter(message -> !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault())
                    .addGlobalErrorCallback((message, exception) -> log.debug("Metrics send failed", exception))
                    .addGlobalSuccessCallback(message -> log.debug("Metrics sending succeeded"))
                    .build();

        }

        private UserMetadata getUserMetadata() {
            JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
            return new UserMetadata(
                    getRebelUser(),
                    settings.getIdeName(),
                    settings.getIdeProduct(),
                    settings.getIdeVersion(),
                    settings.getIdePluginVersion()
            );
        }

        /**
         * The rebel.user system property wins when set; otherwise the operating-system account
         * name from user.name is used.
         */
        private String getRebelUser() {
            return System.getProperty("rebel.user", System.getProperty("user.name"));
        }

        private JRebelMetadata getJRebelMetadata() {
            JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
            // Only LEGACY maps to "legacy-agent"; every other core type, null included, is
            // reported as "jrebel-agent".
            String coreType = settings.getCoreType() == CoreType.LEGACY ? "legacy-agent" : "jrebel-agent";
            return new JRebelMetadata(
                    coreType,
                    settings.getIdePluginVersion(),
                    null,
                    null);
        }


    }
}
