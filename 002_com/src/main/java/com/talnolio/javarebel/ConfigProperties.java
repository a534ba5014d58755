/*
 * Gives static access to configuration through one PropertyReader over a PropertySource; other
 * classes such as LicensingConfig and EnvironmentResolver read through its getters or through
 * getSettings. The feature flag, user and stats time are read once at class initialization and
 * then cached. The generic getters and isTestMetricsEnabled consult the source on every call, so
 * they see later changes. The specification version is read lazily from the package manifest and
 * then kept.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

/**
 * Provides access to JRebel configuration.
 */
public class ConfigProperties implements RebelConstants {

  private static final Logger LOG = LoggerFactory.getLogger("ConfigProperties");

  /**
   * Must stay declared above the cached fields below, because static initializers run in textual
   * order and moving it down would leave those fields reading a null SETTINGS.
   */
  private static final PropertyReader SETTINGS = new PropertyReader(new PropertySource());

  private static final boolean IDE_FEATURE_FLAG = SETTINGS.getBoolean("rebel.ide.featureflag");

  private static final String USER = SETTINGS.getString("rebel.user", System.getProperty("user.name"));

  /**
   * A non-numeric value also falls back to 146, since getInt catches the NumberFormatException and
   * returns the default.
   */
  private static final int STATS_TIME = SETTINGS.getInt("rebel.stats.time", 146);

  public static boolean isIdeFeatureFlag() {
    return IDE_FEATURE_FLAG;
  }

  public static int getStatsTime() {
    return STATS_TIME;
  }

  public static boolean isTestMetricsEnabled() {
    // The comparison is case-sensitive, so a profile such as Production counts as non-production
    // here and turns test metrics on.
    String profile = getSettings().getString("rebel.profile", "production");
    if (!profile.equals("production")) {
      LOG.info(
          "Configured environment is not production. Implying JRebel test metrics property. All metrics will be redirected to a test project."
      );
      return true;
    }
    if (getSettings().getBoolean("rebel.metrics.use_test_storage")) {
      LOG.info("Using JRebel test metrics property. All metrics will be redirected to a test project.");
      return true;
    }
    return false;
  }

  public static String getUser() {
    return USER;
  }

  private static String specVersion;

  /**
   * Synchronized so that concurrent first calls compute the value once; a manifest without a
   * specification version is cached as Unknown, so the lookup never repeats.
   */
  public static synchronized String getSpecVersion() {
    if (specVersion == null) {
      specVersion = ConfigProperties.class.getPackage().getSpecificationVersion();
      if (specVersion == null) {
        specVersion = "Unknown";
      }
    }
    return specVersion;
  }

  public static boolean hasLicenseConfig() {
    String[] props = new String[]{"rebel.license.url", "rebel.license.email", "rebel.license"};
    for (String prop : props) {
      String str = getString(prop);
      if (str != null) {
        return true;
      }
    }
    return false;
  }

  public static String getString(String property) {
    return getSettings().getString(property);
  }

  /**
   * If the property is set but is not true after trimming and ignoring case, the result is false,
   * not defaultValue; for example, yes with a default of true yields false.
   */
  public static boolean getBoolean(String property, boolean defaultValue) {
    return getSettings().getBoolean(property, defaultValue);
  }

  public static String getString(String property, String defaultValue) {
    return getSettings().getString(property, defaultValue);
  }

  public static int getInt(String property, int defaultValue) {
    return getSettings().getInt(property, defaultValue);
  }

  public static long getLong(String property, long defaultValue) {
    return getSettings().getLong(property, defaultValue);
  }

  public static PropertyReader getSettings() {
    return SETTINGS;
  }

  /** Returns the property source of the settings. */
  public static PropertySource getPropertySource() {
    return getSettings().getSource();
  }
}
