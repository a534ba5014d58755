/*
 * Holds process-wide settings that are read once from ConfigProperties and system properties when
 * the class initializes, and exposes them through static getters. Static fields initialize in
 * textual order, so the initializers that call getSpecificationTitle2 rely on specTitleCache still
 * being null at that point. The version strings, the specification title and the writable
 * directory are computed on first request and cached in static fields. The volatile active flag is
 * toggled by activate and deactivate and read by isActive.
 */
package com.talnolio.javarebel;

import java.io.File;

/**
 * Rebel configuration, read from system and Rebel properties.
 */
public class RebelConfig {

  private static final String DEFAULT_TITLE = "jrebel";
  
  /**
   * Property lookups in these initializers run during class initialization, so changing the
   * underlying properties afterwards has no effect on the values the getters return.
   */
  private static final boolean logRoll  = ConfigProperties.getBoolean("rebel.log.roll", false);
  private static String specTitleCache;

  private static final int DEFAULT_VALUE = 146;

  static {
    // Route the bundled commons-logging to SimpleLog and switch it off
    System.setProperty("com.talnolio.bundled.org.apache.commons.logging.Log",
        "com.talnolio.bundled.org.apache.commons.logging.impl.SimpleLog");
    System.setProperty("com.talnolio.bundled.org.apache.commons.logging.simplelog.defaultlog", "off");
  }
  
  public static long getStartTime() {
    return startTime;
  }

  private static final long startTime = System.currentTimeMillis();

  public static boolean isRebelConfiguration() {
    return configClass;
  }

  /**
   * True only when the runtime name of this class ends with the given suffix. That name is fixed
   * once the class is loaded, so the value never changes during a run.
   */
  private static final boolean configClass = RebelConfig.class.getName().endsWith("RebelConfiguration");

  public static boolean isStatsEnabled() {
    return statsEnabled;
  }

  public static boolean isUsageReporting() {
    return usageReporting2;
  }

  public static boolean isLoadEmbeddedPlugins() {
    return loadPlugins;
  }

  private static final boolean loadPlugins =
        ConfigProperties.getBoolean("rebel.load_embedded_plugins", true);

  private static final int lruSize =
          ConfigProperties.getInt("rebel.resource_lru", 10);

  private static final int statsTime2 = ConfigProperties.getInt("rebel.stats.time", DEFAULT_VALUE);

  private static final boolean resourceCache2 = ConfigProperties.getBoolean("rebel.resource_cache", true);

  private static final boolean fatalPluginLoading2 =
        ConfigProperties.getBoolean("rebel.fatal_plugin_loading", false);

  /**
   * Both switches require hasDefaultTitle, which always returns true because
   * getSpecificationTitle2 only ever caches DEFAULT_TITLE. In practice they follow their
   * properties alone, and both default to enabled.
   */
  private static final boolean statsEnabled =
    hasDefaultTitle() &&
    ConfigProperties.getBoolean("rebel.stats", true);
  private static final boolean usageReporting2 =
    hasDefaultTitle() &&
    ConfigProperties.getBoolean("rebel.usage_reporting", true);

  public static boolean isFatalPluginLoading() {
    return fatalPluginLoading2;
  }

  private static final boolean tempReuse2 =
        ConfigProperties.getBoolean("rebel.temp_reuse", true);

  private static final String tempDir2 =
        ConfigProperties.getString("rebel.temp.dir", System.getProperty("java.io.tmpdir"));

  private static String notificationUrl2 = ConfigProperties.getString("rebel.notification.url");

  private static final boolean disableUpdate2 =
        ConfigProperties.getBoolean("rebel.disable_update", false);

  private static final boolean macJava62 =
        ConfigProperties.getBoolean("rebel.mac_java6", true);

  private static final File metadataPath2 = toFile(System.getProperty("rebel.metadata.path"));

  /**
   * Built during initialization from getSpecificationTitle2, so the directory name is a dot
   * followed by the cached title, for example ".jrebel" under the user's home.
   */
  private static final File homeDir = new File(System.getProperty("user.home"), "." + getSpecificationTitle2());

  private static final String userName = ConfigProperties.getString("rebel.user", System.getProperty("user.name"));

  /**
   * Exact string comparison against the java.vm.vendor property.
   */
  private static final boolean ibmVm = "IBM Corporation".equals(System.getProperty("java.vm.vendor"));

  /**
   * Substring match on java.vm.name; if that property were unset, indexOf on null would throw
   * during class initialization.
   */
  private static final boolean jRockitVm = (System.getProperty("java.vm.name").indexOf("JRockit") != -1);

  private static String implVersionCache;
  private static String specVersionCache;

  /**
   * Public and volatile so a change made on one thread is seen by readers on other threads without
   * locking.
   */
  public static volatile boolean active;

  private static final File tmpDir = new File(System.getProperty("java.io.tmpdir"));

  /**
   * Determined writable directory. Can be <code>null</code>.
   */
  private static File writableDir;

  /**
   * Whether the writable directory has been resolved.
   */
  private static boolean resolvedFlag;
  /**
   * Enforces a floor of 100: a configured 50 yields 100, while the default 500 stays 500.
   */
  private static final long heartbeatFrequency2 = Math.max(ConfigProperties.getInt("rebel.heartbeat_frequency", 500), 100);

  public static long getHeartbeatFrequency() {
    return heartbeatFrequency2;
  }

  public static boolean isMacJava6() {
    return macJava62;
  }

  private static final boolean detectLeak = ConfigProperties.getBoolean("rebel.detect_resource_leak", false);

  private static final String PRODUCT_NAME = "JRebel";

  public static void activate() {
    active = true;
  }

  public static void deactivate() {
    active = false;
  }

  public static boolean isActive() {
    return active;
  }

  public static boolean isTempReuse() {
    return tempReuse2;
  }

  public static String getTempDir() {
    return tempDir2;
  }

  public static String getNotificationUrl() {
    return notificationUrl2;
  }

  public static String getImplementationTitle2() {
    return RebelConfig.class.getPackage().getImplementationTitle();
  }

  public static String getSpecificationVersion2() {
    // Package metadata comes from the jar manifest. When it is absent, "Unknown" is cached so
    // later calls skip the lookup. Without synchronization, two threads may both perform the
    // lookup, but they store the same result.
    if (specVersionCache == null) {
      specVersionCache = RebelConfig.class.getPackage().getSpecificationVersion();

      if (specVersionCache == null) {
        specVersionCache = "Unknown";
      }
    }

    return specVersionCache;
  }

  public static String getImplementationVersion2() {
    if (implVersionCache == null) {
      implVersionCache = RebelConfig.class.getPackage().getImplementationVersion();

      if (implVersionCache == null) {
        implVersionCache = "Unknown";
      }
    }

    return implVersionCache;
  }

  /**
   * Gets the specification title.
   * If the specification title is not <code>"jrebel"</code>, we print an error message
   * and return <code>"jrebel"</code> instead.
   *
   * @return specification title
   */
  public synchronized static String getSpecificationTitle2() {
    // Synchronized so the title, and any warning line, is produced once; every branch stores
    // DEFAULT_TITLE or a string equal to it.
    if (specTitleCache == null) {
      String specificationTitle = RebelConfig.class.getPackage().getSpecificationTitle();

      if (specificationTitle == null) {
        System.out.println("Specification title is null! Using '" + DEFAULT_TITLE + "' instead.");
        specTitleCache = DEFAULT_TITLE;
      } else if (!specificationTitle.equals(DEFAULT_TITLE)) {
        System.out.println("Unexpected specification title: '" + specificationTitle + "'! Using '" + DEFAULT_TITLE + "' instead.");
        specTitleCache = DEFAULT_TITLE;
      } else {
        specTitleCache = specificationTitle;        
      }
    }

    return specTitleCache;
  }

  public static String getJarName() {
    // Given the title rule above, this always yields the default title followed by ".jar".
    return getSpecificationTitle2() + ".jar";
  }

  public static boolean hasDefaultTitle() {
    return DEFAULT_TITLE.equals(getSpecificationTitle2());
  }

  public static String getProductName() {
    return PRODUCT_NAME;
  }

  public static int getResourceLruSize() {
    return lruSize;
  }

  public static boolean isResourceCache() {
    return resourceCache2;
  }

  public static int getStatsTime() {
    return statsTime2;
  }

  public static boolean isDisableUpdate() {
    return disableUpdate2;
  }

  public static File getTmpDir() {
    return tmpDir;
  }

  public static File getMetadataPath() {
    return metadataPath2;
  }

  /**
   * Resolves the writable directory once, on the first call.
   * @return writable directory (may be <code>null</code>)
   */
  public static File getWritableDir() {
    // Not synchronized: concurrent first calls may each run the search, but they test the same
    // candidates in the same order. Once resolvedFlag is set, a null result is kept even if a
    // directory later becomes writable.
    if (!resolvedFlag) {
      // Check metadata path:
      if (metadataPath2 != null && metadataPath2.canWrite()) {
        writableDir = metadataPath2;
      }

      // Next - home dir:
      if (writableDir == null && homeDir != null) {
        // mkdir is tried only when the home directory is not writable, and its result is ignored;
        // the canWrite check that follows decides. Example: with no metadata path and a missing
        // home directory that mkdir manages to create, homeDir is chosen.
        if (!homeDir.canWrite()) {
          try {
            homeDir.mkdir();
          } catch (Exception e) {
            System.out.println("WARNING! Could not create " + homeDir);
          }
        }

        if (homeDir.canWrite()) {
          writableDir = homeDir;
        }
      }

      // Last chance - tmp dir:
      if (writableDir == null) {
        // If none of the three candidates is writable, writableDir stays null.
        if (tmpDir != null && tmpDir.canWrite()) {
          writableDir = tmpDir;
        }
      }

      resolvedFlag = true;
    }

    return writableDir;
  }

  public static File getHomeDir() {
    return homeDir;
  }

  public static String getUserName() {
      return userName;
  }

  public static boolean isIbmVm() {
    return ibmVm;
  }

  public static boolean isJRockitVm() {
    return jRockitVm;
  }

  private static File toFile(final String path) {
    return path == null ? null : new File(path);
  }

  public static boolean isDetectResourceLeak() {
    return detectLeak;
  }

  /**
   * The default passed is null, so getTrackInvocation returns null when the property is unset.
   */
  private static final String trackInvocation2 = ConfigProperties.getString("rebel.track_invocation", null);

  public static String getTrackInvocation() {
    return trackInvocation2;
  }

  /**
   * Returns a constant false regardless of configuration.
   */
  public static boolean isNotEnabled() {
    return false;
  }

  public static boolean isLogRoll() {
    return logRoll;
  }
  
  public static boolean isReloadBundles() {
    return reloadBundles2;
  }

  /**
   * Declared after its getter, but static initialization sets it before any call from outside this
   * class can read it.
   */
  private static final boolean reloadBundles2 = 
        ConfigProperties.getBoolean("rebel.reload_bundles", true);
  public static void doNothing() {}

}
