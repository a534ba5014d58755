/*
 * Exposes licensing settings as static accessors. The flags, host, port and proxy setting are read
 * once at class load, while the license URL and email are looked up on every call unless an
 * override has been set, which LeaseManager does after moving to the ZTLM server.
 */
package com.talnolio.javarebel.conf;

import java.io.File;

import org.zeroturnaround.javarebel.AgentLocatorFactory;

public final class LicenseConfig
  implements ConfigKeys
{
  private static final boolean fatalLicensing = RebelConf.getBooleanOrDefault(FATAL_LICENSING_PROPERTY, false);
  
  private static final boolean exitEval = RebelConf.getBooleanOrDefault(EXIT_EVAL_PROPERTY, false);
  
  private static final String myJrebelHost = RebelConf.getString(MYJREBEL_HOST_PROPERTY, "account.vendor.example");
  private static final int myJrebelPort = RebelConf.getInteger(MYJREBEL_PORT_PROPERTY, 443);
  private static final boolean nativeProxyAuth = RebelConf.getBooleanOrDefault("rebel.http.native_proxy_auth", false);
  

  /**
   * Once set, getLicenseUrl returns this instead of the configured property; setting it back to
   * null restores the property lookup.
   */
  private static String licenseUrlOverride;
  

  private static String licenseEmailOverride;
  
  private static boolean isFatalLicensing()
  {
    return fatalLicensing;
  }
  
  private static boolean isExitEval() {
    return exitEval;
  }
  
  public static String getMyJrebelHost() {
    return myJrebelHost;
  }
  
  public static int getMyJrebelPort() {
    return myJrebelPort;
  }
  
  /**
   * True when either the port or the host differs from its default, for example port 8443 with the
   * default host.
   */
  public static boolean hasCustomHost() {
    return (myJrebelPort != 443) || (!myJrebelHost.equals("account.vendor.example"));
  }
  
  public static String getLicenseUrl() {
    // Read on every call, so changes to the property are seen while no override is set.
    return licenseUrlOverride == null ? RebelConf.getProperty("rebel.license.url") : licenseUrlOverride;
  }
  
  public static String getLicenseEmail()
  {
    return licenseEmailOverride == null ? RebelConf.getProperty("rebel.license.email") : licenseEmailOverride;
  }
  
  public static String getLicense() {
    return RebelConf.getProperty("rebel.license");
  }
  
  public static int getPreferredLicense() {
    // Falls back to 1 when the property is not set.
    return RebelConf.getInteger("rebel.preferred.license", 1);
  }
  
  public static void setLicenseUrl(String licenseUrl) {
    licenseUrlOverride = licenseUrl;
  }
  
  public static void setLicenseEmail(String licenseEmail) {
    licenseEmailOverride = licenseEmail;
  }
  
  public static File getRebelJarDir() {
    File rebelJarPath = AgentLocatorFactory.getInstance().getRebelJarPath();
    // Null when the agent reports no jar path; otherwise the parent directory, which
    // File.getParentFile also gives as null for a bare file name.
    if (rebelJarPath == null) {
      return null;
    }
    return rebelJarPath.getParentFile();
  }
  
  public static File getBaseDir() {
    return RebelFileLayout.getBaseDir();
  }
  
  public static boolean isNativeProxyAuth() {
    return nativeProxyAuth;
  }
}
