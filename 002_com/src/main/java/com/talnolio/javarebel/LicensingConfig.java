/*
 * Exposes licensing settings. The two flags are read once at class load, while the license values
 * are read again from ConfigProperties on every call. The directories and the user-agent string
 * are derived from the agent locator, the metadata directory and the specification version.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.AgentLocatorFactory;

public class LicensingConfig implements LicensingSettingNames {

  private static final boolean FATAL_LICENSING = ConfigProperties.getBoolean(FATAL_LICENSING_KEY, false);
  private static final boolean EXIT_EVAL = ConfigProperties.getBoolean(EXIT_EVAL_KEY, false);

  public static boolean isFatalLicensing() {
    return FATAL_LICENSING;
  }

  public static boolean isExitEval() {
    return EXIT_EVAL;
  }

  public static String getLicenseUrl() {
    return ConfigProperties.getString("rebel.license.url");
  }

  public static String getLicenseEmail() {
    return ConfigProperties.getString("rebel.license.email");
  }

  public static String getLicense() {
    return ConfigProperties.getString("rebel.license");
  }

  public static int getPreferredLicense() {
    return ConfigProperties.getInt("rebel.preferred.license", 1);
  }

  public static File getRebelJarDir() {
    File path = AgentLocatorFactory.getInstance().getRebelJarPath();
    // Returns null when the agent jar path is unknown.
    return path == null ? null : path.getParentFile();
  }

  public static File getRebelHomeDir() {
    return MetadataDirectory.getMetadataDir();
  }

  public static String getUserAgent() {
    // With the suppress flag set, the version part reads unknown; otherwise it comes from
    // getSpecVersion, which may itself return Unknown.
    String version = !ConfigProperties.getBoolean("rebel.http.suppress-user-agent-version", false)
            ? ConfigProperties.getSpecVersion()
            : "unknown";

    return String.format("JRebel-Licensing/%s;", version);
  }
}
