/*
 * Declares a reporting contract: string keys for IDE, NPS, support upload, rebel.xml, PaaS,
 * consent and startup statistics, plus methods to persist VM stats, send message kinds, build a
 * stats message and shut down. Nothing in it holds state or behaviour of its own.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public interface Metrics {

	// IDE stats keys.
	public static final String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
	/**
	 * Interface fields are implicitly public static final compile-time constants, so their values
	 * are inlined into callers, and changing a value needs those callers recompiled.
	 */
	public static final String IDE_COUNT_JAVA_PROJECTS = "ide.java-projects";
	public static final String IDE_COUNT_JAVA_SERVERS = "ide.java-servers";

	/**
	 * The NPS keys go with the Nps message type, which is sent under every filter condition.
	 */
	public static final String NPS_SHOWING_COUNT = "nps.showing-count";
	public static final String NPS_TIME_SUBMITTED = "nps.time-submitted";
	public static final String NPS_SCORE = "nps.score";
	public static final String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";

	public static final String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
	public static final String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
	public static final String IDE_SUPPORT_SEND_SUCCESSFUL = "ide-support.send-successful";
	public static final String IDE_SUPPORT_ISSUE = "ide-support.issue";
	public static final String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
	public static final String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";

	/**
	 * Keys describing how a rebel.xml was produced, matching the IdeRebelXmlConfig message type.
	 */
	public static final String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";
	public static final String REBEL_XML_BUILD_TOOL_VERSION = "rebel-xml.build-tool-version";
	public static final String REBEL_XML_PLUGIN_VERSION = "rebel-xml.plugin-version";

	public static final String IDE_STARTUP_SCENARIO = "ide.startup-scenario";
	public static final String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";
	public static final String IDE_AGENT_SOURCE = "ide.agent.source";

	public static final String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";

	/**
	 * Unlike the other keys this value has no dotted prefix, so prefix-based grouping would not
	 * pick it up.
	 */
	public static final String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";
	public static final String STATS_SENT_BY = "stats.sent-by";

	public static final String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";
	public static final String IDE_AGENT_AUTOSWITCH_TIME = "ide.agent.autoswitch.time";
	public static final String IDE_AGENT_AUTOSWITCH_REASON = "ide.agent.autoswitch.reason";

	public static final String IDE_LS_AUTORENEW_OFFLINE = "ide.ls.autorenew-offline";

	public static final String ZTLM_MIGRATION_TIME = "migration.ztlm-automigrated-at";

	public static final String LS_BULK_STATISTICS = "license-server.bulk-stats";

	/**
	 * One key per PaaS platform, so adding a platform means adding a constant rather than passing
	 * a parameter.
	 */
	public static final String PAAS_CLOUDFOUNDRY = "paas.cloud-foundry";
	public static final String PAAS_OPENSHIFT = "paas.openshift";
	public static final String PAAS_HANACLOUD = "paas.hana-cloud";

	/**
	 * Consent status, time and type are separate keys, so each can be read or written on its own.
	 */
	public static final String REPORTING_CONSENT = "reporting.consent";
	public static final String REPORTING_CONSENT_TIME = "reporting.consent-time";
	public static final String REPORTING_CONSENT_TYPE = "reporting.consent-type";

	public static final String REPORTING_NO_REPORTING = "reporting.no-reporting";

	public static final String STARTUP_MODE = "startup-mode";

	public static final String IDE_REDEPLOY_TIME_CONFIG_SHOWN = "ide.redeploy-time-config.shown";
	public static final String IDE_REDEPLOY_TIME_CONFIG_SUBMITTED = "ide.redeploy-time-config.submitted";

	void persistVmStatsProperties();

	/**
	 * This SDKLicenseInfo comes from Licensing, a different type from the
	 * ILicensing.SDKLicenseInfo that MessageType takes, so the two cannot be passed to each
	 * other's methods.
	 */
	void sendActivationMessage(SDKLicenseInfo licenseInfo, Map<String, Object> params, MessageInterceptor reportHeaderInterceptor, MessageInterceptor reportFooterInterceptor);

	void sendReloadMessage();

	void sendConfiguredMessage(boolean isInContainer);

	void sendStartupMessage();

	void sendStatsMessage();

	/**
	 * The varargs parameter lets callers pass no interceptors at all, and the properties map
	 * accepts values of any type.
	 */
	void sendStatsMessage(boolean force, Map<String, ?> properties, MessageInterceptor... interceptors);

	void sendTechStackMessage();

	ReportMessage createStatsMessage();

	void sendMulticastMessage();

	void sendConnectivityMessage(boolean isSuccess);

	void sendMessage(MessageBuilder messageBuilder);

	/**
	 * Unlike the single-argument overload, this takes interceptors as an explicit list.
	 */
	void sendMessage(MessageBuilder builder, List<MessageInterceptor> explicitInterceptors);

	void shutdown();

}
