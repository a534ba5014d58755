/*
 * Exposes licensing and identity settings as static getters. Most are read once from
 * RebelProperties at class initialization, using the LicensingKeys names and defaults. Others
 * delegate to RebelEnvironment, RebelJarUtil or the LicenseIntegration fetched from
 * InternalFactory. Two values can change at runtime: the legacy server flag, and a license URL
 * override that takes priority over the configured URL.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LicenseIntegration;

import java.io.File;

/** 
 * Holds Rebel configuration properties.
 */
public class RebelSettings implements LicensingKeys {

  /**
   * Obtained during class initialization, before any getter runs; both license-integration getters
   * depend on it.
   */
  private static final LicenseIntegration licenseIntegration = InternalFactory.getInstance().getLicenseIntegration();

  private static final boolean fatalLicensing = RebelProperties.getBooleanProperty(LicensingKeys.fatalLicensingKey, false);
  
  /**
   * Unlike fatalLicensing, this has no default: an unset key reads as false.
   */
  private static final boolean exitEval = RebelProperties.isTrueProperty(LicensingKeys.exitEvalKey);
  
  private static String myJrebelHost = RebelProperties.getStringProperty(LicensingKeys.myJrebelHostKey, LicensingKeys.defaultMyJrebelHost);
  /**
   * A non-numeric port falls back to the default port 443.
   */
  private static int myJrebelPort = RebelProperties.getIntProperty(LicensingKeys.myJrebelPortKey, LicensingKeys.defaultMyJrebelPort);
  
  private static final String license = RebelProperties.getProperty(LicensingKeys.licenseKey);

  private static boolean legacyLicenseServer = RebelProperties.getBooleanProperty(LicensingKeys.legacyLicenseServerKey, false);
  
  private static final String licenseUrl = RebelProperties.getProperty(LicensingKeys.licenseUrlKey);
  
  /**
   * Defaults to 1 when unset or not an integer.
   */
  private static final int preferredLicense = RebelProperties.getIntProperty(LicensingKeys.preferredLicenseKey, 1);
  
  private static final boolean asyncLicensing = RebelProperties.getBooleanProperty(LicensingKeys.licensingAsyncKey, true);
  
  private static String licenseUrlOverride;

  public static boolean isFatalLicensing() {
    return fatalLicensing;
  }

  public static boolean isExitEval() {
    return exitEval;
  }

  public static String getMyJrebelHost() {
    return myJrebelHost;
  }

  public static int getMyJrebelPort() {
    return myJrebelPort;
  }
  
  public static boolean isMyJrebelCustom() {
    // True when either the host or the port differs from the built-in defaults, for example the
    // default host on port 8443.
    return myJrebelPort != 443 || !myJrebelHost.equals("my.jrebel.com");
  }
  
  /**
   * Either the license url set at runtime or the configured rebel.license.url.
   * 
   * @return url to get a license at
   */
  public static String getLicenseUrl() {
    // Setting the override to null restores the configured rebel.license.url, which itself is
    // fixed at class initialization.
    return licenseUrlOverride == null ? licenseUrl : licenseUrlOverride;
  }

  public static String getLicense() {
    return license;
  }

  public static boolean isLegacyLicenseServer() {
    return legacyLicenseServer;
  }

  public static void setLegacyLicenseServer(boolean legacyLicenseServer) {
    RebelSettings.legacyLicenseServer = legacyLicenseServer;
  }

  public static int getPreferredLicense() {
    return preferredLicense;
  }

  public static void setLicenseUrlOverride(String licenseUrl) {
    licenseUrlOverride = licenseUrl;
  }

  public static boolean isAsyncLicensing() {
    return asyncLicensing;
  }

  public static File getHomeDir() {
    return RebelJarUtil.getRebelHomeDir();
  }
  
  public static File getUserHomeDir()  {
    // Returns the per-user product config directory from RebelEnvironment, not the user.home
    // directory itself.
    return RebelEnvironment.getUserConfigDir();
  }
  
  public static String getUserName() {
    return RebelEnvironment.getUserName();
  }

  public static boolean isNativeProxyEnabled() {
    // Delegates each call to the license integration obtained once when the class initialized.
    return licenseIntegration.useNativeProxy();
  }
  
  public static boolean isLrAgent() {
    return RebelEnvironment.isLrAgentProduct();
  }

  /**
   * @return true if JRebel should show plugins which are disabled in the LicenseIntegration
   */
  public static boolean isShowDisabledPlugins() { 
    return licenseIntegration.isShowDisabledPlugins(); 
  }
  
  /**
   * Activates the runtime of JRebel
   */
  public static void activateRuntime() {
    RebelEnvironment.requestRestart();
  }
  
  public static String getSpecificationVersion() {
    return RebelEnvironment.getSpecificationVersion();
  }
  
  public static String getImplementationVersion() {
    return RebelEnvironment.getImplementationVersion();
  }
  
  public static String getImplementationTitle() {
    return RebelEnvironment.getImplementationTitle();
  }
  
  public static String getDistributionName() {
    return Constants.DISTRIBUTION_NAME;
  }
}
