/*
 * Holds the process-wide Metrics reporter and builds it lazily on the first getInstance call. The
 * builder receives the stored preferences, user and IDE metadata, agent metadata, a license
 * supplier and the shared statistics provider. Four interceptors are registered in this order: a
 * usage-reporting filter, a PII-consent filter, an activation filter and a debug logger. The
 * license supplier is evaluated per call, so later license changes are seen without rebuilding the
 * reporter.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.interceptors.AbstractFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.ActivatedFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.PIIConsentFilter;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public abstract class IdeMetricsInstance {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeMetricsInstance.class);

    /**
     * Initialization-on-demand holder: the JVM initializes this class once, on the first read of
     * INSTANCE, so create() runs only once, lazily, under the class-initialization lock.
     */
    private static class LazyHolder {

        private static final Metrics INSTANCE = new IdeMetricsInitializer().create();
    }

    /**
     * The abstract modifier and the private constructor together keep the class from being
     * instantiated.
     */
    private IdeMetricsInstance() {
    }

    public static Metrics getInstance() {
        return LazyHolder.INSTANCE;
    }

    static class IdeMetricsInitializer {

        private IdeMetricsInitializer() {}

        private Metrics create() {
            Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
            return MetricsBuilder.getInstance(
                    prefs,
                    getUserMetadata(),
                    getJRebelMetadata(),
                    getLicenseProvider(),
                    MetricsStatisticsProvider.getInstance())
                    .addInterceptor(new UsageReportingEnabledFilter())
                    .addInterceptor(new PIIConsentFilter(prefs))
                    .addInterceptor(new ActivatedFilter())
                    .addInterceptor(new LoggingInterceptor())
                    .build();
        }


        /**
         * Only observes sending; both hooks log at debug level, and the failure hook passes the
         * exception as the final argument so the logger can print it.
         */
        private static class LoggingInterceptor extends AroundInterceptor {

            @Override
            protected void afterSending(ReportMessage message) {
                log.debug("Metrics sending succeeded: {}", message);
            }

            @Override
            protected void onFailure(ReportMessage message, Exception exception) {
                log.debug("Metrics send failed: {}", message, exception);
            }
        }

        private static class UsageReportingEnabledFilter extends AbstractFilter {

            @Override
            protected boolean shouldDiscardMessage(ReportMessage message) {
                // A message is dropped only if all three conditions hold, so Register and
                // ReportingConsent messages still pass when usage reporting is switched off; every
                // other type is dropped in that case.
                return message.getType() != MessageType.Register &&
                        message.getType() != MessageType.ReportingConsent &&
                        !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
            }
        }

        private SDKLicenceInfoProvider getLicenseProvider() {
            // A method reference rather than a value, so the license is looked up again each time
            // the reporter asks for it.
            return this::getLicenceInfo;
        }

        @NotNull
        public Licensing.SDKLicenseInfo getLicenceInfo() {
            Licensing.SDKLicenseInfo info = Watcher.getLastLicensingInfo();
            // With no recorded license or an invalid one, a license info is built carrying only
            // the installation guid from JRebelLicensing, so the result is never null.
            if (info == null || !info.isValid()) {
                info = new SDKLicenseInfoImpl.Builder()
                        .guid(JRebelLicensing.getInstance().getGuid())
                        .build();
            }
            return info;
        }

        private UserMetadata getUserMetadata() {
            JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
            // The rebel user comes from RebelConf; all IDE name, product and version fields come
            // from the client settings supplied by the adapter.
            return new UserMetadata(RebelConf.getRebelUser(),
                                    settings.getIdeName(),
                                    settings.getIdeProduct(),
                                    settings.getIdeVersion(),
                                    settings.getIdePluginVersion());
        }

        private JRebelMetadata getJRebelMetadata() {
            JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
            // Only CoreType.LEGACY maps to "legacy-agent"; every other value, null included,
            // reports "jrebel-agent". The plugin version is reused as the agent version, and the
            // last two metadata fields are left null.
            String coreType = settings.getCoreType() == CoreType.LEGACY ? "legacy-agent" : "jrebel-agent";
            return new JRebelMetadata(coreType, settings.getIdePluginVersion(), null, null);
        }
    }
}
