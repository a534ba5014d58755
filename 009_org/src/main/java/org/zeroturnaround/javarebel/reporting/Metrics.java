/*
 * Declares the metric keys used in reporting, grouped by area. It also declares the operations an
 * implementation offers for building and sending report messages, from activation, startup, reload
 * and stats to multicast and connectivity messages, plus shutdown.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

/**
 * All String fields are implicitly public static final compile-time constants. Their values are
 * copied into calling classes at compile time, so changing a value means rebuilding those classes.
 */
public interface Metrics {

    // IDE
    String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
    String IDE_COUNT_JAVA_PROJECTS = "ide.java-projects";
    String IDE_COUNT_JAVA_SERVERS = "ide.java-servers";

    // NPS
    String NPS_SHOWING_COUNT = "nps.showing-count";
    String NPS_TIME_SUBMITTED = "nps.time-submitted";
    String NPS_SCORE = "nps.score";
    String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";

    // IDE Help from support
    String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
    String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
    String IDE_SUPPORT_SEND_SUCCESSFUL = "ide-support.send-successful";
    String IDE_SUPPORT_ISSUE = "ide-support.issue";
    String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
    String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";

    // Rebel XML generation
    String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";
    String REBEL_XML_BUILD_TOOL_VERSION = "rebel-xml.build-tool-version";
    String REBEL_XML_PLUGIN_VERSION = "rebel-xml.plugin-version";

    String IDE_STARTUP_SCENARIO = "ide.startup-scenario";

    String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";
    String IDE_AGENT_SOURCE = "ide.agent.source";

    // Protocol
    String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";

    /**
     * The value does not follow the dotted prefix of its neighbours. The stored key is this
     * string, so code reading stored data must match the value, not the constant name.
     */
    String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";
    String STATS_SENT_BY = "stats.sent-by";

    String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";

    String IDE_AGENT_AUTOSWITCH_TIME = "ide.agent.autoswitch.time";
    String IDE_AGENT_AUTOSWITCH_REASON = "ide.agent.autoswitch.reason";

    String IDE_LS_AUTORENEW_OFFLINE = "ide.ls.autorenew-offline";

    String ZTLM_MIGRATION_TIME = "migration.ztlm-automigrated-at";

    String LS_BULK_STATISTICS = "license-server.bulk-stats";

    String PAAS_CLOUDFOUNDRY = "paas.cloud-foundry";
    String PAAS_OPENSHIFT = "paas.openshift";
    String PAAS_HANACLOUD = "paas.hana-cloud";

    String REPORTING_CONSENT = "reporting.consent";
    String REPORTING_CONSENT_TIME = "reporting.consent-time";
    String REPORTING_CONSENT_TYPE = "reporting.consent-type";
    String REPORTING_NO_REPORTING = "reporting.no-reporting";

    void persistVmStatsProperties();

    /**
     * Takes exactly two interceptors as separate arguments, unlike the varargs and List forms used
     * by the other send methods.
     */
    void sendActivationMessage(Licensing.SDKLicenseInfo licInfo, Map<String, Object> statistics, MessageInterceptor i1, MessageInterceptor i2);

    void sendReloadMessage();

    void sendConfiguredMessage(boolean clientRegistered);

    void sendStartupMessage();

    void sendStatsMessage();

    /**
     * When called with no interceptors, the varargs parameter is an empty array rather than null.
     */
    void sendStatsMessage(boolean forceSend, Map<String, ?> customMetrics,
                          MessageInterceptor... interceptors);

    void sendTechStackMessage();

    /**
     * Unlike the send methods, this one returns a value, a ReportMessage.
     */
    ReportMessage createStatsMessage();

    void sendMulticastMessage();

    void sendConnectivityMessage(boolean offline);

    /**
     * Overload without interceptors; the next form takes them as a List.
     */
    void sendMessage(MessageBuilder builder);

    void sendMessage(MessageBuilder builder, List<MessageInterceptor> interceptors);

    void shutdown();

}
