/*
 * Static facade over a single PropertyManager. The feature flag, the user name, the test-storage
 * environment variable and the turnaround time are read once, when the class is initialized, while
 * the rebel version is computed lazily on first request and then cached.
 */
package com.talnolio.javarebel.conf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static configuration facade. Contains various system property getters.
 */
public class RebelConf implements RebelProperties {

  private static final Logger log = LoggerFactory.getLogger("ConfigProperties");

  private static final PropertyManager propertyManager = new PropertyManager(new PropertyResolver());
  private static final boolean featureFlagEnabled = propertyManager.getBoolean("rebel.ide.featureflag");
  /** Cached rebel version. */
  private static String rebelVersion;

  /**
   * Falls back to the JVM's user.name system property when rebel.user is not set.
   */
  private static final String rebelUser = propertyManager.getString("rebel.user", System.getProperty("user.name"));

  private static final String rebelMetricsTestSetting = PropertyManager.getenv("REBEL_METRICS_USE_TEST_STORAGE");
  /**
   * Defaults to 146 when rebel.stats.time is not set.
   */
  private static final int turnaroundTime = propertyManager.getInteger("rebel.stats.time", 146);

  public static PropertyManager getPropertyManager() {
    return propertyManager;
  }

  public static boolean isFeatureFlagEnabled() {
    return featureFlagEnabled;
  }

  public static int turnaroundTime() {
    return turnaroundTime;
  }

  public static boolean hasTestStorage() {
    // True when the property has any value at all, or the environment variable is present. For
    // example, REBEL_METRICS_USE_TEST_STORAGE=false makes this true but useTestStorage false.
    return propertyManager.getString("rebel.metrics.use_test_storage", null) != null || rebelMetricsTestSetting != null;
  }

  /**
   * Whether metrics should be redirected to test storage, either via property or environment variable.
   *
   * @return true if test storage is enabled
   */
  public static boolean useTestStorage() {
    if (propertyManager.getBoolean("rebel.metrics.use_test_storage")) {
      log.info("Using JRebel test metrics property. All metrics will be redirected to a test project.");
      return true;
    } else if (Boolean.valueOf(rebelMetricsTestSetting)) {
      log.info("Using JRebel test metrics settings. All metrics will be redirected to a test project.");
      return true;
    }
    return false;
  }

  public static String getRebelUser() {
    return rebelUser;
  }

  /**
   * Synchronized so the lazy lookup and the "Unknown" fallback are written under one lock. The
   * fallback applies when the package has no specification version.
   */
  public static synchronized String getRebelVersion() {
    if (rebelVersion == null) {
      // Read the specification version from the package of the RebelConf class
      rebelVersion = RebelConf.class.getPackage().getSpecificationVersion();
      if (rebelVersion == null) {
        rebelVersion = "Unknown";
      }
    }
    return rebelVersion;
  }

  /**
   * Returns true as soon as any one of the four licensing keys has a non-null value.
   */
  public static boolean hasAnyLicensingProperty() {
    for (String key : new String[] { "rebel.preferred.license", "rebel.license.url", "rebel.license.email",
        "rebel.license" }) {
      if (getProperty(key) != null) {
        return true;
      }
    }
    return false;
  }

  public static String getProperty(String key) {
    return propertyManager.getProperty(key);
  }

  public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
    return propertyManager.getBooleanOrDefault(key, defaultValue);
  }

  public static String getString(String key, String defaultValue) {
    return propertyManager.getString(key, defaultValue);
  }

  public static int getInteger(String key, int defaultValue) {
    return propertyManager.getInteger(key, defaultValue);
  }

  public static long getLong(String key, long defaultVal) {
    return propertyManager.getLong(key, defaultVal);
  }
}
