package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

/**
 * Interface for reporting usage statistics.
 *
 */
public interface Metrics {

	/**
	 * Several of these are used as preference keys, e.g. IDE_SENDING_STATS_TIMESTAMP and the
	 * IDE_AGENT_AUTOSWITCH_* keys. Changing a value loses whatever is stored under the old key.
	 */
	String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
	String IDE_COUNT_JAVA_PROJECTS = "ide.java-projects";
	String IDE_COUNT_JAVA_SERVERS = "ide.java-servers";
	String NPS_SHOWING_COUNT = "nps.showing-count";
	String NPS_TIME_SUBMITTED = "nps.time-submitted";
	String NPS_SCORE = "nps.score";
	String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";
	String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
	String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
	String IDE_SUPPORT_SEND_SUCCESSFUL = "ide-support.send-successful";
	String IDE_SUPPORT_ISSUE = "ide-support.issue";
	String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
	String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";
	String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";
	String REBEL_XML_BUILD_TOOL_VERSION = "rebel-xml.build-tool-version";
	String REBEL_XML_PLUGIN_VERSION = "rebel-xml.plugin-version";
	String IDE_STARTUP_SCENARIO = "ide.startup-scenario";
	String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";
	String IDE_AGENT_SOURCE = "ide.agent.source";
	String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";
	/**
	 * Any stored value, whatever it is, makes stats sent outside the IDE stop one day before now.
	 */
	String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";
	String STATS_SENT_BY = "stats.sent-by";
	String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";
	/**
	 * This key and the next are cleared from preferences after every successful stats send.
	 */
	String IDE_AGENT_AUTOSWITCH_TIME = "ide.agent.autoswitch.time";
	String IDE_AGENT_AUTOSWITCH_REASON = "ide.agent.autoswitch.reason";
	String ZTLM_MIGRATION_TIME = "migration.ztlm-automigrated-at";
	String LS_BULK_STATISTICS = "license-server.bulk-stats";
	String PAAS_CLOUDFOUNDRY = "paas.cloud-foundry";
	String PAAS_OPENSHIFT = "paas.openshift";
	String PAAS_HANACLOUD = "paas.hana-cloud";

	/**
	 * Persists the current vm stats as local properties.
	 */
	void persistVmStatsProperties();

	/**
	 * Reports JRebel activation.
	 *
	 * @param registerErrorCallback Used on register message failure.
	 */
	void sendActivationMessage(Licensing.SDKLicenseInfo info, Map<String, Object> additionalProperties,
			MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback);

	/**
	 * Reports JRebel reload. Filters out intentional duplicates based on
	 * time frame.
	 */
	void sendReloadMessage();

	/**
	 * Reports that JRebel has been configured.
	 */
	void sendConfiguredMessage(boolean isDirectoryMonitored);

	/**
	 * Reports JRebel startup.
	 */
	void sendStartupMessage();

	/**
	 * Reports periodic JRebel statistics.
	 */
	void sendStatsMessage();

	/**
	 * Reports JRebel statistics.
	 * @param sentByIde - whether the statistics are sent from the IDE side.
	 * @param callbacks - callbacks executed upon successful stats message delivery.
	 */
	void sendStatsMessage(boolean sentByIde, Map<String, ?> additionalProperties, MessagingCallback... callbacks);

	/**
	 * Creates the JRebel statistics message.
	 */
	ReportMessage createStatsMessage();

	/**
	 * Report multicast network availability.
	 */
	void sendMulticastMessage();

	/**
	 * Report network connectivity.
	 */
	void sendConnectivityMessage(boolean isOffline);

	/**
	 * The builder runs later on the executor thread with the licence current at that time. The
	 * message goes through the same filters as built-in messages.
	 */
	void sendMessage(MessageBuilder messageBuilder);

	/**
	 * Stops the executor that is started when the implementation is constructed.
	 */
	void shutdown();

}
