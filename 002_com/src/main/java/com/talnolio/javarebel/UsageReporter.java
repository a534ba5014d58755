/*
 * Builds one Metrics pipeline per instance and exposes send methods for activation, startup,
 * configuration, stats and tech-stack messages. Every message passes the interceptors in the order
 * they were added: the non-register, remoting, consent and activation filters, then the
 * failed-send logger. The constructor also registers a task that sends a reload message before
 * each reload check. Error reports go through a separate sink that is created on first use.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.JSONArray;
import com.talnolio.jrebel.bundled.org.json.JSONObject;

import java.util.Collections;
import java.util.Properties;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.interceptors.ActivatedFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.PIIConsentFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.RemotingFilter;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadataBuilder;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;

public class UsageReporter {
  static final LicensingLogger log = LicensingLoggerFactory.getInstance("Messaging");

  private static final SDKLicenceInfoProvider licenceInfoProvider = new LicenceInfoProviderImpl();

  final Metrics metrics;
  /**
   * Field initializers run before the constructor body, so this is already set when it is passed
   * to MetricsBuilder.
   */
  private final MetricsStatistics metricsStatistics = MetricsStatisticsFactory.getStatistics();
  /**
   * Holds this instance; the task reads metrics only at the moment it runs.
   */
  private final Runnable       reloadCheck     = new ReloadMessageTask(this);

  private ErrorSink errorReporter;

  public UsageReporter() {
    Preferences preferences = PreferencesFactory.getInstance(PluginConfig.getMetadataFile());
    metrics = MetricsBuilder.getInstance(preferences, buildUserMetadata(), buildJRebelMetadata(), licenceInfoProvider,
      metricsStatistics)
      .addInterceptor(new NonRegisterFilter())
      .addInterceptor(new RemotingFilter())
      .addInterceptor(new PIIConsentFilter(preferences))
      .addInterceptor(new ActivatedFilter())
      .addInterceptor(new FailedSendInterceptor())
      .build();
    // The task is registered only after metrics is assigned, so any run of the task finds that
    // field set.
    ReloaderFactory.getInstance().addBeforeReloadCheck(reloadCheck);
  }

  public static void initMessageTypes() {
    // Calling values() forces the enum class to load and initialize; the returned array is
    // discarded.
    MessageType.values();
  }

  public Properties sendActivation(SDKLicenseInfo licenseInfo) {
    // Only the two interceptors receive this object, so the result holds a browser-issue or
    // core-issue entry only for a failure that occurred, and is empty otherwise.
    Properties activationProperties = new Properties();

    metrics.sendActivationMessage(licenseInfo,
      Collections.emptyMap(),
      new BrowserIssueInterceptor(this, activationProperties),
      new CoreIssueInterceptor(this, activationProperties));

    return activationProperties;
  }

  public void sendStartup() {
    metrics.sendStartupMessage();
  }

  public void sendConfigured(boolean updated) {
    metrics.sendConfiguredMessage(updated);
  }

  public void sendStats() {
    metrics.sendStatsMessage();
  }

  public void sendTechStack() {
    metrics.sendTechStackMessage();
  }

  public ReportMessage getStatsMessage() {
    return metrics.createStatsMessage();
  }

  public void sendErrorReport(Throwable throwable, String pluginName, String pluginVersion) {
    // The report is sent only when ClassPathUtil reports true and either usage reporting or test
    // hacks are on. Otherwise the method logs a skip or does nothing.
    if (ClassPathUtil.isObfuscated()) {
      if (PluginConfig.isUsageReporting() || PluginConfig.isEnableTestHacks()) {
        final JSONArray usedContainers = getUsedContainersJson();
        log.info("Sending error report...");
        try {
          final ErrorSink errorSink;
          errorSink = getErrorReporter(usedContainers);
          errorSink.report(throwable, Collections.singletonList(new JarTabProvider(pluginVersion, pluginName)));
        } catch (Throwable e) {
          log.warn("Failed to send error report", e);
        }
      }
    } else {
      log.info("Skip sending error report on dev");
    }
  }

  /**
   * The sink is created on first use and then cached, so only the first call's container list
   * shapes it and later lists are ignored. A null list becomes an empty string in the app tab.
   */
  private ErrorSink getErrorReporter(JSONArray usedContainers) {
    if (errorReporter == null) {
      errorReporter = ErrorReporter.getInstance(
        InstallationGuid.getGuid(),
        buildJRebelMetadata(),
        Collections.singletonList(new AppTabProvider(
          System.getProperty("java.vendor"),
          System.getProperty("java.version"),
          usedContainers != null ? usedContainers.toString() : "")));
    }
    return errorReporter;
  }

  private JSONArray getUsedContainersJson() {
    // Two containers give [{"name1":"version1"},{"name2":"version2"}], one single-key object per
    // container. A null array from the statistics yields null.
    final UsedContainer[] usedContainers = metricsStatistics.getUsedContainers();
    if (usedContainers != null) {
      JSONArray usedContainersList = new JSONArray();
      for (UsedContainer container : usedContainers) {
        JSONObject containerJson = new JSONObject();
        containerJson.put(container.name, container.version);
        usedContainersList.put(containerJson);
      }
      return usedContainersList;
    } else {
      return null;
    }
  }

  private UserMetadata buildUserMetadata() {
    return new UserMetadataBuilder()
      .setRebelUser(PluginConfig.getUser())
      .setIde(PluginConfig.getEnvIde())
      .setIdeProduct(PluginConfig.getEnvIdeProduct())
      .setIdeVersion(PluginConfig.getEnvIdeVersion())
      .setIdePluginVersion(PluginConfig.getEnvIdePluginVersion())
      .build();
  }

  /**
   * A new metadata object is built on every call from a fixed agent id, the specification version,
   * the implementation build and the current thread tag.
   */
  private JRebelMetadata buildJRebelMetadata() {
    JRebelMetadata jrMetadata = new JRebelMetadata(
      "jrebel-agent",
      PluginConfig.getSpecificationVersion(),
      PluginConfig.getImplementationBuild(),
      Logger2.getThreadTag()
    );
    return jrMetadata;
  }

  public Metrics getMetrics() {
    return metrics;
  }

  /**
   * A null error gives "", a non-null message is returned as is, and a null message falls back to
   * the class name, for example "java.io.IOException".
   */
  String describeError(Throwable e) {
    if (e == null) {
      return "";
    } else {
      return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
  }
}
