/*
 * Collects runtime settings and facts about the running JVM. Most values are read from
 * ConfigProperties or system properties once, during static initialization, and returned by plain
 * getters. The version strings, the specification title and the writable directory are worked out
 * on first request and cached in static fields. Initialization order matters: the second static
 * block calls getSpecificationTitle2 and isJRebel while the remaining finals are still being
 * assigned. Those methods use only ownClass and their own cached field, so they work at that
 * point.
 */
package com.talnolio.javarebel;

import java.io.File;

/**
 * Defines getters for the runtime settings of JRebel and the JVM.
 */
public class RebelEnvironment {

  /** The JDK's RSA provider, for the licensing signatures. */
  public static final java.security.Provider securityProvider = java.security.Security.getProvider("SunRsaSign");


  /**
   * Option for writing log messages in a rolling log.
   */
  private static final boolean logRoll = ConfigProperties.getBoolean("rebel.log.roll", false);

  static {
    // These are set as the class initializes, before any later static field. The commons-logging
    // copy under the com.talnolio.bundled prefix then finds SimpleLog selected, with its default
    // log level off.
    System.setProperty("com.talnolio.bundled.org.apache.commons.logging.Log", "com.talnolio.bundled.org.apache.commons.logging.impl.SimpleLog");
    System.setProperty("com.talnolio.bundled.org.apache.commons.logging.simplelog.defaultlog", "off");
  }

  private static String specificationTitle;

  /**
   * Time when this class was initialized.
   */
  private static final long startTime = System.currentTimeMillis();

  /**
   * Indicates that this class is named RebelConfiguration.
   */
  private static final boolean rebelConfiguration;

  /**
   * Whether to load embedded plugins.
   */
  private static final boolean loadEmbeddedPlugins;

  /**
   * Configuration for the default number of resources cached.
   */
  private static final int resourceLru;

  private static final int statsTime;

  /**
   * Should resources be cached.
   */
  private static final boolean resourceCache;

  /**
   * Fail if plugin cannot be loaded due to exception.
   */
  private static final boolean fatalPluginLoading;

  /**
   * Statistics are enabled only for JRebel.
   */
  private static final boolean stats;

  private static final boolean usageReporting;

  /**
   * Whether an existing temporary directory may be reused.
   */
  private static final boolean tempReuse;

  private static final String tempDir;

  private static String notificationUrl;

  private static final boolean disableUpdate;

  private static final boolean macJava6;

  private static final File metadataDir;

  private static final File userRebelHome;
  private static final String userName;

  private static String specificationVersion;
  private static String implementationVersion;

  private static final boolean ibmVm;

  private static final boolean jrockitVm;

  /**
   * Java tmpdir, the last fallback for the writable directory.
   */
  private static final File tmpDir;

  /**
   * Stays null until getWritableDir resolves it, and may remain null if no candidate is writable.
   */
  private static File writableDir = null;

  private static boolean dirResolved = false;

  /**
   * Heartbeat interval, at least 100.
   */
  private static final long heartbeatFrequency;

  /**
   * Whether to track possibly unclosed resources.
   */
  private static final boolean detectResourceLeak;

  private static final String trackInvocation;

  private static final boolean reloadBundles;

  /**
   * Enables hacks used by tests.
   */
  private static final boolean enableTestHacks;

  /**
   * Public and volatile, so a request set by one thread through requestRestart is seen by others
   * polling isRestartRequested; clearRestartRequest sets it back to false.
   */
  public static volatile boolean restartRequested = false;
  static Class ownClass;

  static {
    // Obtains this class's own Class object as the component type of an empty array and caches it
    // in ownClass. Each lazy getter below repeats the same check, so it works whichever runs
    // first.
    ownClass = RebelEnvironment.ownClass;
    if (ownClass == null) {
      ownClass = new RebelEnvironment[0].getClass().getComponentType();
      RebelEnvironment.ownClass = ownClass;
    }
    // True only when the runtime name of this class ends with RebelConfiguration.
    rebelConfiguration = ownClass.getName().endsWith("RebelConfiguration");
    loadEmbeddedPlugins = ConfigProperties.getBoolean("rebel.load_embedded_plugins", true);
    resourceLru = ConfigProperties.getInt("rebel.resource_lru", 10);
    statsTime = ConfigProperties.getInt("rebel.stats.time", 146);
    resourceCache = ConfigProperties.getBoolean("rebel.resource_cache", true);
    fatalPluginLoading = ConfigProperties.getBoolean("rebel.fatal_plugin_loading", false);
    // getSpecificationTitle2 settles on "jrebel" in each of its branches, so isJRebel is true
    // here. As a result, stats and usageReporting follow their properties, both defaulting to
    // true.
    stats = isJRebel() && ConfigProperties.getBoolean("rebel.stats", true);
    usageReporting = isJRebel() && ConfigProperties.getBoolean("rebel.usage_reporting", true);
    tempReuse = ConfigProperties.getBoolean("rebel.temp_reuse", true);
    tempDir = ConfigProperties.getString("rebel.temp.dir", System.getProperty("java.io.tmpdir"));
    notificationUrl = ConfigProperties.getString("rebel.notification.url");
    disableUpdate = ConfigProperties.getBoolean("rebel.disable_update", false);
    macJava6 = ConfigProperties.getBoolean("rebel.mac_java6", true);
    metadataDir = toFile(System.getProperty("rebel.metadata.path"));
    // The folder is named after the specification title, which getSpecificationTitle2 fixes to
    // "jrebel", giving a .jrebel folder in the user's home.
    userRebelHome = new File(System.getProperty("user.home"), "." + getSpecificationTitle2());
    userName = ConfigProperties.getString("rebel.user", System.getProperty("user.name"));
    // Both VM checks read system properties once. ibmVm needs the vendor property to equal the
    // fixed string exactly, and jrockitVm needs the VM name to contain the fixed substring
    // anywhere.
    ibmVm = "IBM Corporation".equals(System.getProperty("java.vm.vendor"));
    jrockitVm = System.getProperty("java.vm.name").indexOf("JRockit") != -1;
    tmpDir = new File(System.getProperty("java.io.tmpdir"));
    writableDir = null;
    dirResolved = false;
    // Clamped to at least 100: unset gives 500, a configured 50 becomes 100 and 800 stays 800.
    heartbeatFrequency = Math.max(ConfigProperties.getInt("rebel.heartbeat_frequency", 500), 100);
    detectResourceLeak = ConfigProperties.getBoolean("rebel.detect_resource_leak", false);
    trackInvocation = ConfigProperties.getString("rebel.track_invocation", null);
    reloadBundles = ConfigProperties.getBoolean("rebel.reload_bundles", true);
    // Read from the same rebel.enable_test_hacks property as FeatureFlags' enableTestHacks, with
    // the same false default.
    enableTestHacks = ConfigProperties.getBoolean("rebel.enable_test_hacks", false);
   
  }

  public static long getStartTime() {
    return startTime;
  }

  public static boolean isRebelConfiguration() {
    return rebelConfiguration;
  }

  public static boolean isStatsEnabled() {
    return stats;
  }

  public static boolean isUsageReporting() {
    return usageReporting;
  }

  public static boolean isLoadEmbeddedPlugins() {
    return loadEmbeddedPlugins;
  }

  public static boolean isFatalPluginLoading() {
    return fatalPluginLoading;
  }

  public static void requestRestart() {
    restartRequested = true;
  }

  public static void clearRestartRequest() {
    restartRequested = false;
  }

  public static boolean isRestartRequested() {
    return restartRequested;
  }

  /**
   * The request to reuse a temporary dir if such a directory exists.
   */
  public static boolean isTempReuse() {
    return tempReuse;
  }

  public static String getTempDir() {
    return tempDir;
  }

  public static String getNotificationUrl() {
    return notificationUrl;
  }

  public static String getImplementationTitle2() {
    Class ownClass = RebelEnvironment.ownClass;
    if (ownClass == null) {
      ownClass = new RebelEnvironment[0].getClass().getComponentType();
      RebelEnvironment.ownClass = ownClass;
    }
    // Not cached, unlike the version getters, and passes on whatever the package manifest gives,
    // null included.
    return ownClass.getPackage().getImplementationTitle();
  }

  /**
   * Return short version, that identifies the jrebel jar/agent.
   */
  public static String getSpecificationVersion2() {
    // Computed on first call from the package's specification version and cached. A missing value
    // is stored as "Unknown", so later calls never look it up again.
    if (specificationVersion == null) {
      Class ownClass = RebelEnvironment.ownClass;
      if (ownClass == null) {
        ownClass = new RebelEnvironment[0].getClass().getComponentType();
        RebelEnvironment.ownClass = ownClass;
      }
      specificationVersion = ownClass.getPackage().getSpecificationVersion();
      if (specificationVersion == null) {
        specificationVersion = "Unknown";
      }
    }
    return specificationVersion;
  }

  /**
   * Return the implementation version of the jrebel jar/agent.
   */
  public static String getImplementationVersion2() {
    // Same lazy scheme for the implementation version, also falling back to "Unknown".
    if (implementationVersion == null) {
      Class ownClass = RebelEnvironment.ownClass;
      if (ownClass == null) {
        ownClass = new RebelEnvironment[0].getClass().getComponentType();
        RebelEnvironment.ownClass = ownClass;
      }
      implementationVersion = ownClass.getPackage().getImplementationVersion();
      if (implementationVersion == null) {
        implementationVersion = "Unknown";
      }
    }
    return implementationVersion;
  }

  /**
   * Return the specification title of this package, falling back to "jrebel".
   */
  public synchronized static String getSpecificationTitle2() {
    // Synchronized, so the title is settled once even when several threads ask first. Every branch
    // stores "jrebel": a missing title and any other title each print a console notice before
    // being replaced. For example, a manifest title "foo" prints the unexpected-title notice and
    // still yields "jrebel".
    if (specificationTitle == null) {
      String value = null;
      Class ownClass = RebelEnvironment.ownClass;
      if (ownClass == null) {
        ownClass = new RebelEnvironment[0].getClass().getComponentType();
        RebelEnvironment.ownClass = ownClass;
      }
      value = ownClass.getPackage().getSpecificationTitle();
      if (value == null) {
        System.out.println("Specification title is null! Using 'jrebel' instead.");
        specificationTitle = "jrebel";
        return specificationTitle;
      } else if (!(value).equals("jrebel")) {
        System.out.println("Unexpected specification title: '" + value + "'! Using '" + "jrebel" + "' instead.");
        specificationTitle = "jrebel";
        return specificationTitle;
      } else {
        specificationTitle = value;
        return specificationTitle;
      }
    }
    return specificationTitle;
  }

  public static boolean isJRebel() {
    return ("jrebel").equals(getSpecificationTitle2());
  }

  public static String getProductName() {
    return "JRebel";
  }

  /**
   * Default size of the lru used for caching resources.
   */
  public static int getResourceLruSize() {
    return resourceLru;
  }

  /**
   * Should resources be cached.
   */
  public static boolean isResourceCache() {
    return resourceCache;
  }

  /**
   * Whether live sources leave WEB-INF/lib out (liverebel.ignore_webinflib, off by default).
   */
  public static boolean isIgnoreWebInfLib() {
    // Read from ConfigProperties on every call rather than at class initialization, so a later
    // change is seen here; isTouchUnchanged does the same.
    return ConfigProperties.getBoolean("liverebel.ignore_webinflib", false);
  }

  /**
   * Whether identical files are re-stamped when a version change is applied
   * (liverebel.touch_unchanged, off by default).
   */
  public static boolean isTouchUnchanged() {
    return ConfigProperties.getBoolean("liverebel.touch_unchanged", false);
  }

  public static int getStatsTime() {
    return statsTime;
  }

  public static boolean isDisableUpdate() {
    return disableUpdate;
  }

  public static File getMetadataDir() {
    return metadataDir;
  }

  /**
   * Returns the first writable directory of the metadata dir, the user's
   * rebel home (created if needed) and the Java tmpdir.
   *
   * @return writable directory
   */
  public static File getWritableDir() {
    // The choice is made once and cached through dirResolved, null included, so later calls return
    // it even if the directories change. The order is: the metadata dir if set and writable, then
    // the user rebel home, then the Java tmpdir. For example, with no rebel.metadata.path and a
    // read-only home folder, the tmpdir is returned if writable.
    if (!dirResolved) {
      if (metadataDir != null && metadataDir.canWrite()) {
        writableDir = metadataDir;
      }
      if (writableDir == null && userRebelHome != null) {
        if (!userRebelHome.canWrite()) {
          try {
            // mkdir reports failure by returning false rather than throwing in most cases, so the
            // canWrite check after it decides whether the home folder is used.
            userRebelHome.mkdir();
          } catch (Exception e) {
            System.out.println("WARNING! Could not create " + userRebelHome);
          }
        }
        if (userRebelHome.canWrite()) {
          writableDir = userRebelHome;
        }
      }
      if (writableDir == null && tmpDir != null && tmpDir.canWrite()) {
        writableDir = tmpDir;
      }
      dirResolved = true;
    }
    return writableDir;
  }

  public static File getUserRebelHomeDir() {
    return userRebelHome;
  }

  public static String getUserName() {
    return userName;
  }

  public static boolean isIbmVm() {
    return ibmVm;
  }

  public static boolean isJRockitVm() {
    return jrockitVm;
  }

  public static boolean isDefaultDisabled() {
    // Hard-wired false; no property backs it.
    return false;
  }

  public static boolean isLogRoll() {
    return logRoll;
  }

  public static boolean isDetectResourceLeak() {
    return detectResourceLeak;
  }

  public static String getTrackInvocation() {
    return trackInvocation;
  }

  public static boolean isReloadBundles() {
    return reloadBundles;
  }

  public static boolean isEnableTestHacks() {
    return enableTestHacks;
  }

  private static File toFile(String dir) {
    // Keeps an unset path as null, so getMetadataDir and getWritableDir can tell an absent
    // rebel.metadata.path from a given one.
    return dir == null ? null : new File(dir);
  }

  /**
   * Heart beat interval.
   */
  public static long getHeartbeatFrequency() {
    return heartbeatFrequency;
  }

  /**
   * Empty body: calling it only forces class initialization, which runs the static blocks above.
   */
  public static void initialize() {
  }

}
