/*
 * Read-only view of configuration: nearly every setting is read once through a PropertyReader over
 * a shared PropertySource while the class initializes, then served by plain getters. Static
 * initializers run top to bottom, so store and props must stay above every field that reads them,
 * and a field whose default comes from another field must follow it. The generic property methods
 * at the end query props on every call instead. Version strings are filled lazily under the class
 * lock, and the active flag is the only other mutable state.
 */
package com.talnolio.javarebel;

import java.io.File;

public class RebelSettings implements RebelConstants {

  /**
   * The one PropertySource behind all settings; getSettings returns this same instance.
   */
  private static final PropertySource store = new PropertySource();

  /**
   * Must be declared before every field that calls props; a props-reading field moved above this
   * line would run while props is still null and fail class initialization.
   */
  private static final PropertyReader props = new PropertyReader(store);

  private static final String productId = "jrebel";

  /**
   * Captured when RebelSettings first initializes, so it marks the first use of this class rather
   * than JVM start.
   */
  private static final long startTime = System.currentTimeMillis();

  /**
   * Compares the runtime class name rather than any property; under the name RebelSettings the
   * result is false.
   */
  private static final boolean isConfigurationClass = RebelSettings.class.getName().endsWith("RebelConfiguration");

  /**
   * Read early because getReloadCheckInterval uses it to choose its fallback interval.
   */
  private static final boolean testHacksEnabled = props.getBoolean("rebel.enable_test_hacks", false);

  private static final boolean backgroundReload = props.getBoolean("rebel.background_reload", true);

  private static final boolean forked = props.getBoolean("rebel.forked", false);

  private static final boolean diskInfo = props.getBoolean("rebel.disk_info", true);

  /**
   * Clamped to at least 100: a configured 50 becomes 100, the default stays 500, and 2000 stays
   * 2000.
   */
  private static final int heartbeatFrequency = Math.max(props.getInt("rebel.heartbeat_frequency", 500), 100);

  private static final int ccdRecheckInterval = props.getInt("rebel.ccd.recheck_interval", 100);

  private static final boolean detectResourceLeak = props.getBoolean("rebel.detect_resource_leak", false);

  private static final boolean detectClosedZip = props.getBoolean("rebel.detect_closed_zip", false);

  private static final boolean logLicensing = props.getBoolean("rebel.log.licensing", true);

  private static final boolean reloadBundles = props.getBoolean("rebel.reload_bundles", true);

  private static final boolean monitorStopwatch = props.getBoolean("rebel.monitor_stopwatch", false);

  private static final boolean printStartup = props.getBoolean("rebel.print_startup", false);

  /**
   * The profiler strings below are null when their keys are absent, because null is passed as the
   * default.
   */
  private static final String profilerRoots = props.getString("rebel.profiler.roots", null);

  private static final String profilerTrace = props.getString("rebel.profiler.trace", null);

  private static final String profilerTraceNotify = props.getString("rebel.profiler.trace.notify", null);

  private static final String profilerPerf = props.getString("rebel.profiler.perf", null);

  private static final String profilerInvocation = props.getString("rebel.profiler.invocation", null);

  private static final String profilerStripe = props.getString("rebel.profiler.stripe", null);

  /**
   * -1 is a sentinel for not configured; getReloadCheckInterval replaces any negative value with
   * its own default.
   */
  private static final int reloadCheckInterval = props.getInt("rebel.reload_check_interval", -1);

  private static final int resourceLru = props.getInt("rebel.resource_lru", 50);

  private static final String resourceTrace = props.getString("rebel.resource.trace");

  private static final boolean resourceCache = props.getBoolean("rebel.resource_cache", true);

  /**
   * Requires resourceCache as well: when rebel.resource_cache is false, rebel.resources_cache is
   * not even read and the result is false.
   */
  private static final boolean resourcesCache = resourceCache && props.getBoolean("rebel.resources_cache", false);

  private static final boolean preserveResourceOrder = props.getBoolean("rebel.preserve_resource_order", true);

  private static final boolean servletContextCache = props.getBoolean("rebel.servlet_context_cache", true);

  private static final boolean useRebelXml = props.getBoolean("rebel.use_rebel_xml", true);

  /**
   * Kept as a nullable Boolean so that isFilterAllResources can tell an unset key from an explicit
   * false.
   */
  private static final Boolean filterAllResources = props.getString("rebel.filter_all_resources") != null ? props.getBoolean("rebel.filter_all_resources") : null; // missing value here is not a default

  private static final boolean tempReuse = props.getBoolean("rebel.temp_reuse", true);

  private static final String tempDir = props.getString("rebel.temp.dir");

  private static final boolean loadEmbeddedPlugins = props.getBoolean("rebel.load_embedded_plugins", true);

  private static final boolean fatalPluginLoading = props.getBoolean("rebel.fatal_plugin_loading", false);

  private static final String plugin = props.getString("rebel.plugin");

  private static final String plugins = props.getString("rebel.plugins");

  private static final String pluginsBase = props.getString("rebel.plugins_base");

  /**
   * When the first key is unset, the value of rebel.notification.url is used instead.
   */
  private static final String ideHttpPluginUrl = props.getString("rebel.ide.plugin.http.url", props.getString("rebel.notification.url"));

  /**
   * Inverted from a disable flag: notifications stay enabled unless rebel.notification.disable is
   * true.
   */
  private static final boolean notificationEnabled = !props.getBoolean("rebel.notification.disable", false);

  private static final boolean useBuildInfo = props.getBoolean("rebel.use_build_info", true);

  /**
   * Falls back to the JVM's user.name property when rebel.user is not set.
   */
  private static final String user = props.getString("rebel.user", System.getProperty("user.name"));

  private static final String uuid = props.getString("rebel.uuid");

  private static final String envIde = props.getString("rebel.env.ide");

  private static final String envIdeProduct = props.getString("rebel.env.ide.product");

  private static final String envIdeVersion = props.getString("rebel.env.ide.version");

  private static final String envIdePluginVersion = props.getString("rebel.env.ide.plugin.version");

  private static final String envOperatingSystem = props.getString("rebel.env.operating_system");

  private static final String envJavaVersion = props.getString("rebel.env.java_version");

  private static final String envIdeServerStart = props.getString("rebel.env.ide_server_start");

  private static final String envServer = props.getString("rebel.env.server");

  private static final String envMaven = props.getString("rebel.env.maven");

  private static final String statsTime = props.getString("rebel.stats.time");

  private static final boolean stats = props.getBoolean("rebel.stats", true);

  private static final boolean usageReporting = props.getBoolean("rebel.usage_reporting", true);

  private static final boolean disableUpdate = props.getBoolean("rebel.disable_update", false);

  /**
   * Its default is disableUpdate's value, so rebel.disable_update=true also disables this check
   * unless this key is set to false; disableUpdate must stay declared above.
   */
  private static final boolean disableVersionUpdateCheck = props.getBoolean("rebel.disable_version_update_check", disableUpdate);

  private static final boolean disableResolveUnresolved = props.getBoolean("rebel.disable_resolve_unresolved", false);

  private static final boolean remotingVfsEvents = props.getBoolean("rebel.remoting.vfs_events", true);

  private static final boolean remotingPreserveApps = props.getBoolean("rebel.remoting.preserveRemotingApps", true);

  private static final boolean remotingPersistent = props.getBoolean("rebel.remoting.persistent", true);

  private static final boolean remotingEagerHashing = props.getBoolean("rebel.remoting.eager_hashing", false);

  private static final boolean remotingEnableBatch = props.getBoolean("rebel.remoting.enable_batch", true);

  private static final String remotingExecutableCacheDir = props.getString("rebel.remoting.executableCacheDir", null);

  private static final int remotingIdleWaitTimeout = props.getInt("rebel.remoting.idle_wait_timeout", 5);

  private static final String remotingServletContextFallback = props.getString("rebel.remoting.servlet_context_fallback", null);

  private static final String remotingPassword = props.getString("rebel.remoting.password", null);

  /**
   * -1 when unset, and the host below is null when unset.
   */
  private static final int remotingPort = props.getInt("rebel.remoting_port", -1);

  private static final String remotingHost = props.getString("rebel.remoting_host", null);

  private static final boolean cbpCache = props.getBoolean("rebel.cbp_cache", true);

  /**
   * volatile so that a change made by activate or deactivate on one thread is visible to isActive
   * on others; being public, it can also be written directly.
   */
  public static volatile boolean active;

  public static long getStartTime() {
    return startTime;
  }

  public static boolean isConfigurationClass() {
    return isConfigurationClass;
  }

  public static boolean isForked() {
    return forked;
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
    return tempReuse;
  }

  public static String getTempDir() {
    return tempDir;
  }

  public static boolean isUseRebelXml() {
    return useRebelXml;
  }

  public static String getIdeHttpPluginUrl() {
    return ideHttpPluginUrl;
  }

  public static boolean isNotificationEnabled() {
    return notificationEnabled;
  }

  public static boolean isUseBuildInfo() {
    return useBuildInfo;
  }

  public static String getImplementationTitle() {
    return ImplementationInfo.getImplementationTitle2();
  }

  /**
   * The three version caches are null until their synchronized getter first runs.
   */
  private static String specVersion;

  private static String implVersion;

  private static String implBuild;

  /**
   * Synchronized so concurrent first calls fill the cache once. The value comes from the package's
   * specification version, then the manifest's Specification-Version attribute, then "Unknown", so
   * this never returns null.
   */
  public static synchronized String getSpecificationVersion2() {
    if (specVersion == null) {
      specVersion = RebelSettings.class.getPackage().getSpecificationVersion();
      if (specVersion == null) {
        specVersion = ManifestAttributes.getManifestValue("Specification-Version");
      }
      if (specVersion == null) {
        specVersion = "Unknown";
      }
    }
    return specVersion;
  }

  /**
   * Same fallback chain as getSpecificationVersion2, using Implementation-Version; never returns
   * null.
   */
  public static synchronized String getImplementationVersion2() {
    if (implVersion == null) {
      implVersion = RebelSettings.class.getPackage().getImplementationVersion();
      if (implVersion == null) {
        implVersion = ManifestAttributes.getManifestValue("Implementation-Version");
      }
      if (implVersion == null) {
        implVersion = "Unknown";
      }
    }
    return implVersion;
  }

  /**
   * Has no "Unknown" fallback, so it can return null, and while null every call asks
   * ManifestAttributes again.
   */
  public static synchronized String getImplementationBuild() {
    if (implBuild == null) {
      implBuild = ManifestAttributes.getManifestValue("Implementation-Build");
    }
    return implBuild;
  }

  public static String getProductId() {
    return productId;
  }

  /**
   * productId with ".jar" appended.
   */
  public static String getJarName() {
    return getProductId() + ".jar";
  }

  private static final String productTitle = "JRebel";

  public static String getProductTitle() {
    return productTitle;
  }

  public static int getResourceLru() {
    return resourceLru;
  }

  public static boolean isResourceCache() {
    return resourceCache;
  }

  /**
   * A configured value of 0 or more is returned as is; unset gives -1, which becomes 10000, or
   * 1000 when test hacks are enabled. Example: rebel.reload_check_interval=0 returns 0.
   */
  public static int getReloadCheckInterval() {
    int fix = isTestHacksEnabled() ? 1000 : 10000;

    return reloadCheckInterval >= 0 ? reloadCheckInterval : fix;
  }

  public static boolean isResourcesCache() {
    return resourcesCache;
  }

  public static boolean isPreserveResourceOrder() {
    return preserveResourceOrder;
  }

  public static boolean isServletContextCache() {
    return servletContextCache;
  }

  public static boolean isDisableVersionUpdateCheck() {
    return disableVersionUpdateCheck;
  }

  public static boolean isDisableResolveUnresolved() {
    return disableResolveUnresolved;
  }

  /**
   * The first call initializes MetadataLocation, which resolves the metadata path and may create
   * directories on disk.
   */
  public static File getMetadataDir() {
    return MetadataDirectory.getMetadataDir();
  }

  public static String getUser() {
    return user;
  }

  public static int getHeartbeatFrequency() {
    return heartbeatFrequency;
  }

  public static int getCcdRecheckInterval() {
    return ccdRecheckInterval;
  }

  public static boolean isDetectResourceLeak() {
    return detectResourceLeak;
  }

  public static boolean isDiskInfo() {
    return diskInfo;
  }

  public static boolean isLogLicensing() {
    return logLicensing;
  }

  public static boolean isDetectClosedZip() {
    return detectClosedZip;
  }

  public static String getProfilerRoots() {
    return profilerRoots;
  }

  public static String getProfilerTrace() {
    return profilerTrace;
  }

  public static String getProfilerTraceNotify() {
    return profilerTraceNotify;
  }

  public static String getProfilerPerf() {
    return profilerPerf;
  }

  public static String getProfilerInvocation() {
    return profilerInvocation;
  }

  public static String getProfilerStripe() {
    return profilerStripe;
  }

  public static boolean isMonitorStopwatch() {
    return monitorStopwatch;
  }

  public static boolean isPrintStartup() {
    return printStartup;
  }

  public static boolean isReloadBundles() {
    return reloadBundles;
  }

  public static boolean isTestHacksEnabled() {
    return testHacksEnabled;
  }

  public static boolean isBackgroundReload() {
    return backgroundReload;
  }

  /**
   * When the property is unset the caller's value decides: unset with true gives true, while an
   * explicit "false" gives false whatever is passed.
   */
  public static boolean isFilterAllResources(boolean and) {
    return filterAllResources == null ? and : filterAllResources;
  }

  /**
   * If the metadata directory fails the write test, MetadataDirectory prints an error to standard
   * error and ends the JVM with status 1.
   */
  public static void verifyMetadataDir() {
    MetadataDirectory.verifyWritable();
  }

  public static String getUuid() {
    return uuid;
  }

  public static String getEnvIde() {
    return envIde;
  }

  public static String getEnvIdeProduct() {
    return envIdeProduct;
  }

  public static String getEnvIdeVersion() {
    return envIdeVersion;
  }

  public static String getEnvIdePluginVersion() {
    return envIdePluginVersion;
  }

  public static String getEnvOperatingSystem() {
    return envOperatingSystem;
  }

  public static String getEnvJavaVersion() {
    return envJavaVersion;
  }

  public static String getEnvIdeServerStart() {
    return envIdeServerStart;
  }

  public static String getEnvServer() {
    return envServer;
  }

  public static String getEnvMaven() {
    return envMaven;
  }

  public static String getStatsTime() {
    return statsTime;
  }

  public static String getPluginsList() {
    return plugins;
  }

  public static String getPluginsBase() {
    return pluginsBase;
  }

  public static String getPlugin() {
    return plugin;
  }

  public static String getResourceTrace() {
    return resourceTrace;
  }

  public static boolean isPreserveRemotingApps() {
    return remotingPreserveApps;
  }

  public static boolean isRemotingVfsEvents() {
    return remotingVfsEvents;
  }

  public static boolean isRemotingPersistent() {
    return remotingPersistent;
  }

  public static boolean isRemotingEagerHashing() {
    return remotingEagerHashing;
  }

  public static String getRemotingExecutableCacheDir() {
    return remotingExecutableCacheDir;
  }

  public static boolean isRemotingEnableBatch() {
    return remotingEnableBatch;
  }

  public static String getRemotingServletContextFallback() {
    return remotingServletContextFallback;
  }

  public static String getRemotingPassword() {
    return remotingPassword;
  }

  public static int getRemotingIdleWaitTimeout() {
    return remotingIdleWaitTimeout;
  }

  public static int getRemotingPort() {
    return remotingPort;
  }

  public static String getRemotingHost() {
    return remotingHost;
  }

  public static boolean isCbpCache() {
    return cbpCache;
  }

  /**
   * Unlike the cached fields above, these methods query props on every call.
   */
  public static String getProperty(String key) {
    return props.getString(key);
  }

  public static boolean isPropertyEnabled(String key) {
    return props.getBoolean(key);
  }

  public static boolean getBooleanProperty(String key, boolean whenMissing) {
    return props.getBoolean(key, whenMissing);
  }

  public static String getStringProperty(String key, String whenMissing) {
    return props.getString(key, whenMissing);
  }

  public static int getIntProperty(String key, int whenMissing) {
    return props.getInt(key, whenMissing);
  }

  public static long getLongProperty(String key, long whenMissing) {
    return props.getLong(key, whenMissing);
  }

  /**
   * Same lookup as getProperty.
   */
  public static String getSetting(String key) {
    return props.getString(key);
  }

  /**
   * Returns the backing store itself, not a copy; fields already read at class initialization keep
   * their values whatever happens to it later.
   */
  public static PropertySource getSettings() {
    return store;
  }

}
