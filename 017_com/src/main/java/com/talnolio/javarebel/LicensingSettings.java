package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LicenseIntegration;

import java.io.File;

import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

/**
 * Licensing related settings.
 */
public class LicensingSettings {

  /**
   * All settings below are read once when this class initializes. Later property changes have no
   * effect, except through the URL override.
   */
  private static final LicenseIntegration licenseIntegration = InternalFactory.getInstance().getLicenseIntegration();

  /**
   * Internal variable that keeps the value of the option.
   * @see #isFatalLicensing()
   */
  private static final boolean fatalLicensing = ConfigProperties.getBoolean("rebel.fatal_licensing", false);

  /**
   * Internal variable that keeps the value of property for controlling whether to exit
   * JVM when in evaluation mode.
   */
  private static final boolean exitOnEval = ConfigProperties.getBoolean("rebel.exit_eval", false);

  /**
   * Internal variable that keeps the value of property for myJrebel host.
   */
  private static String myJrebelHost = ConfigProperties.getString("rebel.myjrebel.host", "activation.example");

  /**
   * Internal variable that keeps the value of property for myJrebel port.
   */
  private static int myJrebelPort = ConfigProperties.getInt("rebel.myjrebel.port", 443);

  /**
   * Property that holds the path to license file used.
   */
  private static final String licenseProperty = ConfigProperties.getString("rebel.license");

  /**
   * Should legacy license server be used instead of new license server.
   */
  private static boolean legacyLicenseServer = ConfigProperties.getBoolean("rebel.license_server.legacy", false);

  /**
   * Property for license server url.
   */
  private static final String licenseUrl = ConfigProperties.getString("rebel.license.url");

  /**
   * Id of the profile to prefer when having multi-license scenario
   */
  private static final int preferredLicense = ConfigProperties.getInt("rebel.preferred.license", 1);

  /**
   * Perform some of the licensing related activities in the background.
   */
  private static final boolean licensingAsync = ConfigProperties.getBoolean("rebel.licensing.async", true);

  /*
  * When set, used instead of the configured license server url.
  */
  private static String licenseUrlOverride;

  /**
   * Whether licensing problems are fatal.
   */
  public static boolean isFatalLicensing() {
    return fatalLicensing;
  }

  /**
   * Whether to exit the JVM when in evaluation mode.
   */
  public static boolean isExitOnEval() {
    return exitOnEval;
  }

  public static String getMyJrebelHost() {
    return myJrebelHost;
  }

  public static int getMyJrebelPort() {
    return myJrebelPort;
  }

  /**
   * True when either the port or the host differs from its default. Setting both properties
   * explicitly to the defaults still counts as not custom.
   */
  public static boolean isCustomMyJrebelHost() {
    return (myJrebelPort != 443 || !myJrebelHost.equals("activation.example"));
  }

  public static String getLicenseUrl() {
    // A non-null override wins. Setting the override back to null restores the configured
    // rebel.license.url value.
    return licenseUrlOverride == null ? licenseUrl : licenseUrlOverride;
  }

  public static String getLicense() {
    return licenseProperty;
  }

  public static boolean isLegacyLicenseServer() {
    return legacyLicenseServer;
  }

  public static int getPreferredLicense() {
    return preferredLicense;
  }

  /**
   * Affects every later getLicenseUrl call, including the online/offline command branching.
   */
  public static void setLicenseUrlOverride(String licenseUrlOverride) {
    LicensingSettings.licenseUrlOverride = licenseUrlOverride;
  }

  public static boolean isLicensingAsync() {
    return licensingAsync;
  }

  public static File getRebelHomeDir() {
    return RebelJarUtil.getRebelHomeDir();
  }

  /**
   * Returns the ~/.jrebel folder.
   */
  public static File getUserRebelHome() {
    return RebelEnvironment.getUserRebelHomeDir();
  }

  public static String getRebelUser() {
    return RebelEnvironment.getUserName();
  }

  public static boolean isNativeProxy() {
    return licenseIntegration.useNativeProxy();
  }

  public static boolean isShowDisabledPlugins() {
    return licenseIntegration.isShowDisabledPlugins();
  }

  public static void requestRestart() {
    RebelEnvironment.requestRestart();
  }

  /**
   * Return short version, that identifies the jrebel jar/agent.
   */
  public static String getSpecificationVersion() {
    return RebelEnvironment.getSpecificationVersion2();
  }

  /**
   * Return the implementation version of the jrebel jar/agent.
   */
  public static String getImplementationVersion() {
    return RebelEnvironment.getImplementationVersion2();
  }

  /**
   * Return the implementation title of the jrebel jar/agent.
   */
  public static String getImplementationTitle() {
    return RebelEnvironment.getImplementationTitle2();
  }

  public static String getRebelVersion() {
    return RebelEnvironment.getSpecificationVersion2();
  }

  private static final LicensingSettings instance = new LicensingSettings();

  public static LicensingSettings getInstance() {
    return instance;
  }

  /**
   * Reports that the configured license server was refused as a blocked host.
   */
  public void markServerBlocked() {
    LicensingLoggerFactory.getInstance("Licensing").warnEcho("The configured license server is not allowed: " + licenseUrl);
  }

  /**
   * The user's consent to usage metrics, as stored in the agent's preferences.
   */
  public boolean hasMetricsConsent() {
    return MetricsConsentUtil.hasGivenConsent(PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).snapshot());
  }
}
