/*
 * Collects runtime environment facts and configuration toggles as static values, most of them
 * fixed when the class initializes by reading RebelProperties or system properties in declaration
 * order. The product name comes from the manifest Specification-Title and feeds the display name,
 * the user config directory and whether stats are enabled. The product name, the versions and the
 * work directory are computed lazily and cached on first call. The runtime-active flag is mutable
 * and is flipped by setRuntimeActive and clearRuntimeActive.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RebelEnvironment implements PluginProvider {

  private static final boolean logRollEnabled = RebelProperties.getBooleanProperty("rebel.log.roll", false);

  // configure the bundled commons-logging to use SimpleLog with logging turned off
  static {
    // Sets system properties so the repackaged commons-logging picks its SimpleLog implementation
    // with the default level off; this runs during class initialization, between the first
    // property read and the rest.
    final String LOG_NAME = "com.talnolio.bundled.org.apache.commons.logging.Log";
    final String LOG_VALUE = "com.talnolio.bundled.org.apache.commons.logging.impl.SimpleLog";
    
    System.setProperty(LOG_NAME, LOG_VALUE);
    
    System.setProperty("com.talnolio.bundled.org.apache.commons.logging.simplelog.defaultlog", "off");
  }
  
  private static final String lrAgentTitle = "lr-agent";
  private static final String jrebelTitle = "jrebel";
  
  private static final long startTime = System.currentTimeMillis();
  /**
   * True only when this class's runtime name ends with RebelConfiguration, so it depends on the
   * name the class is loaded under, not on any property.
   */
  private static final boolean rebelConfigurationClass = RebelEnvironment.class.getName().endsWith("RebelConfiguration");
  
  private static final boolean loadEmbeddedPlugins = RebelProperties.getBooleanProperty("rebel.load_embedded_plugins", true);
  
  /**
   * Read as an int from rebel.resource_lru, defaulting to 10 when unset or not a plain integer.
   */
  private static final int resourceLruSize = RebelProperties.getIntProperty("rebel.resource_lru", 10);

  private static final int defaultStatsTime = 146;
  /**
   * Non-numeric values fall back to 146, as getIntProperty does for any parse failure.
   */
  private static final int statsTime = RebelProperties.getIntProperty("rebel.stats.time", defaultStatsTime);
  
  private static final boolean resourceCache = RebelProperties.getBooleanProperty("rebel.resource_cache", true);
  
  private static final boolean fatalPluginLoading = RebelProperties.getBooleanProperty("rebel.fatal_plugin_loading", false);
  
  /**
   * Requires the product name to be jrebelTitle; for the agent title, stats stay off whatever
   * rebel.stats says.
   */
  private static final boolean statsEnabled = isJrebelProduct() && RebelProperties.getBooleanProperty("rebel.stats", true);
  
  private static final boolean usageReporting = RebelProperties.getBooleanProperty("rebel.usage_reporting", true);
  
  private static final boolean tempReuse = RebelProperties.getBooleanProperty("rebel.temp_reuse", true);
  
  /**
   * Can point elsewhere through rebel.temp.dir, whereas tempDirFile below always uses
   * java.io.tmpdir.
   */
  private static final String tempDir = RebelProperties.getStringProperty("rebel.temp.dir", System.getProperty("java.io.tmpdir"));
  
  private static final boolean ignoreWebInfLib = RebelProperties.getBooleanProperty("liverebel.ignore_webinflib", false);
  
  private static String notificationUrl = RebelProperties.getProperty("rebel.notification.url");
  
  private static final boolean disableUpdate = RebelProperties.getBooleanProperty("rebel.disable_update", false);
  
  private static final boolean macJava6 = RebelProperties.getBooleanProperty("rebel.mac_java6", true);
  
  private static final File metadataPath = toFile(System.getProperty("rebel.metadata.path"));
  
  /**
   * Calls getProductName during initialization, so the directory name under user.home depends on
   * the manifest title.
   */
  private static final File userConfigDir = new File(System.getProperty("user.home"), "." + getProductName());
  
  private static final String userName = RebelProperties.getStringProperty("rebel.user", System.getProperty("user.name"));
  
  /**
   * Compares the exact java.vm.vendor string; any other vendor, or an unset property, gives false.
   */
  private static final boolean ibmVm = "IBM Corporation".equals(System.getProperty("java.vm.vendor")); 
  
  private static final boolean jRockit = System.getProperty("java.vm.name").indexOf("JRockit") != -1;
  
  private static final File tempDirFile = new File(System.getProperty("java.io.tmpdir"));
  
  private static File workDir = null;
  
  private static boolean workDirResolved = false;
  
  /**
   * Clamped to at least 100: a configured 50 gives 100, and the default stays 500.
   */
  private static final long heartbeatFrequency = Math.max(RebelProperties.getIntProperty("rebel.heartbeat_frequency", 500), 100);
  
  private static final boolean detectResourceLeak = RebelProperties.getBooleanProperty("rebel.detect_resource_leak", false);

  private static final String trackInvocation = RebelProperties.getStringProperty("rebel.track_invocation", null);
  
  private static final boolean reloadBundles = RebelProperties.getBooleanProperty("rebel.reload_bundles", true);
  
  /**
   * Is false after class initialization.
   */
  public volatile static boolean runtimeActive = false;
  
  private final static String displayName;

  static {
    // Derived from the cached product name, so it stays fixed for the life of the class.
    displayName = isLrAgentProduct() ? "LiveRebel" : "JRebel";
  }
  
  /**
   * Class initialization time in System.currentTimeMillis()
   */
  public static long getStartTime() {
    return startTime;
  }

  public static boolean isRebelConfiguration() {
    return rebelConfigurationClass;
  }
  
  public static boolean isStatsEnabled() {
    return statsEnabled;
  }
  
  public static boolean isUsageReporting() {
    return usageReporting;
  }
  
  /**
   * Whether embedded plugins are loaded. True by default.
   */
  public static boolean isLoadEmbeddedPlugins() {
    return loadEmbeddedPlugins;
  }
  
  /**
   * @return true if fatal plugin loading enabled
   */
  public static boolean isFatalPluginLoading() {
    return fatalPluginLoading;
  }
  
  /**
   * Writes the public volatile field, so the change is visible to threads calling isRuntimeActive
   * without locking.
   */
  public static void setRuntimeActive() {
    runtimeActive = true;
  }
  
  public static void clearRuntimeActive() {
    runtimeActive = false;
  }
  
  public static boolean isRuntimeActive() {
    return runtimeActive;
  }
  
  public static boolean isTempReuse() {
    return tempReuse;
  }
  
  public static String getTempDir() {
    return tempDir;
  }
  
  public static String getNotificationUrl() {
    return notificationUrl;
  }
  
  private static String specificationVersionCache;
  private static String implementationVersionCache;
  
  public static String getImplementationTitle() {
    return RebelEnvironment.class.getPackage().getImplementationTitle();
  }
  
  public static String getSpecificationVersion() {
    // Computed on first call and cached; a missing manifest value is stored as Unknown so the
    // lookup is not repeated.
    if (specificationVersionCache == null) {
      specificationVersionCache = RebelEnvironment.class.getPackage().getSpecificationVersion();
      if (specificationVersionCache == null) {
        specificationVersionCache = "Unknown";
      }
    }
    return specificationVersionCache;
  }

  public static String getImplementationVersion() {
    if (implementationVersionCache == null) {
      implementationVersionCache = readBuildProperties();
      if (implementationVersionCache == null) {
        implementationVersionCache = "Unknown";
      }
    }
    return implementationVersionCache;
  }

  private static String readBuildProperties() {
    String version = null;
    // The build.properties entry takes priority; the manifest Implementation-Version is consulted
    // only if the resource is absent or unreadable, or lacks the key.
    InputStream in = RebelEnvironment.class.getResourceAsStream("/build.properties");
    if (in != null) {
      try {
        Properties props = new Properties();
        props.load(in);
        version = props.getProperty("Implementation-Version");
      } catch (IOException e) {
        // ignore error
      } finally {
        StreamUtil.closeQuietly(in);
      }
    }
    if (version == null) {
      version = RebelEnvironment.class.getPackage().getImplementationVersion();
    }
    return version;
  }
  
  /** Cached product name. */
  private static String productNameCache;
  
  /** @return {@value #jrebelTitle} or {@value #lrAgentTitle} based on specification title of this jar. */
  public synchronized static String getProductName() {
    // Synchronized so the title check and any warning print happen while holding the class lock. A
    // missing title, or any title other than the two known ones, becomes jrebelTitle.
    if (productNameCache == null) {
      String specificationTitle = RebelEnvironment.class.getPackage().getSpecificationTitle();
      if (specificationTitle == null) {
        System.out.println("Specification title is null! Using '" + jrebelTitle + "' instead.");
        productNameCache = jrebelTitle;
      } else if (specificationTitle.equals(jrebelTitle) || specificationTitle.equals(lrAgentTitle)) {
        productNameCache = specificationTitle;
      } else {
        System.out.println("Unexpected specification title: '" + specificationTitle + "'! Using '" + jrebelTitle + "' instead.");
        productNameCache = jrebelTitle;
      }
    }
    return productNameCache;
  }
  
  public static String getProductJarName() {
    return getProductName() + ".jar";
  }
  
  public static boolean isJrebelProduct() {
    // Both product checks go through getProductName, so either one can trigger the first manifest
    // read.
    return jrebelTitle.equals(getProductName());
  }
  
  public static boolean isLrAgentProduct() {
    return lrAgentTitle.equals(getProductName());
  }
  
  public static String getDisplayName() {
    return displayName;
  }
  
  public static int getResourceLruSize() {
    return resourceLruSize;
  }

  public static boolean isResourceCache() {
    return resourceCache;
  }

  public static int getStatsTime() {
    return statsTime;
  }
  
  public static boolean isDisableUpdate() {
    return disableUpdate;
  }

  public static File getTempDirFile() {
    return tempDirFile;
  }
  
  public static File getMetadataPath() {
    return metadataPath;
  }
  
  /**
   * Return the best guess of a directory that Rebel can write to. Either the metadata path, the user configuration directory or temp directory is returned.
   * 
   * @return work directory or null if could not find any
   */
  public static File getWorkDir() {
    // The result is cached even when it is null, so a directory that becomes writable later is not
    // picked up.
    if (!workDirResolved) {
      // Example: with rebel.metadata.path unset, a writable user config directory is chosen; the
      // temp directory is used only if that directory cannot be created or written.
      if (metadataPath != null && metadataPath.canWrite()) {
        workDir = metadataPath;
      }
      
      // try to create config directory if it is not writable
      if (workDir == null && userConfigDir != null) {
        if (!userConfigDir.canWrite()) {
          try {
            // mkdir creates only the last path element and its false return is ignored;
            // writability is checked again below instead.
            userConfigDir.mkdir();
          } catch (Exception e) {
            System.out.println("WARNING! Could not create " + userConfigDir);
          }
        }
        if (userConfigDir.canWrite()) {
          workDir = userConfigDir;
        }
      }
  
      if (workDir == null && tempDirFile != null && tempDirFile.canWrite()) {
        workDir = tempDirFile;
      }
      
      workDirResolved = true;
    }
    return workDir;
  }
  
  public static File getUserConfigDir() {
    return userConfigDir;
  }
  
  public static String getUserName() {
    return userName;
  }
  
  public static boolean isIbmVm() {
    return ibmVm;
  }

  public static boolean isJRockit() {
    return jRockit;
  }

  private static File toFile(String value) {
    // Maps an unset property to null, which getWorkDir treats as having no metadata path.
    return value == null ? null : new File(value);
  }
  
  public static void noOp() {
  }
  
  public static long getHeartbeatFrequency() {
    return heartbeatFrequency;
  }
  
  public static boolean isMacJava6() {
    return macJava6;
  }

  public static boolean isIgnoreWebInfLib() {
    return ignoreWebInfLib;
  }
  
  public static boolean isReservedMode() {
    return false;
  }

  public static boolean isRollLogs() {
    return logRollEnabled;
  }
  
  /** Detect resource leak.
   * 
   * @return true if we should attempt to detect resource leakage
   */
  public static boolean isDetectResourceLeak() {
    return detectResourceLeak;
  }
  
  public static String getTrackInvocation() {
    return trackInvocation;
  }
  
  public static boolean isReloadBundles() {
    return reloadBundles;
  }
  
}
