/*
 * Holds the product's runtime options. Most options are read once from a PropertyReader over a
 * PropertyStore while the class initializes, and are kept in final fields. Initializers run in
 * declaration order, so the store and reader come first, and options whose defaults come from
 * other options follow those options. The three version getters are lazy instead: they are
 * synchronized on the class and are filled from package metadata or the jar manifest on first use.
 * The getSetting overloads query the reader again on each call. Apart from those caches, only the
 * active flag is mutable.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.ConfigKeys;

import java.io.File;

/**
 * Configuration values read from the rebel.* settings.
 */
public class PluginConfig implements ConfigKeys {

  /**
   * The single store behind both the cached options and getConfigSource.
   */
  private static final PropertyStore propertyStore = new PropertyStore();

  /**
   * Declared before every option because each option initializer below reads through it.
   */
  private static final PropertyReader settings = new PropertyReader(propertyStore);

  /**
   * Product id used by getProductId and, with a .jar suffix, by getJarName.
   */
  private static final String productId = "jrebel";

  /**
   * Wall-clock milliseconds at the moment this class was initialized.
   */
  private static final long startTime = System.currentTimeMillis();

  /**
   * Compares the runtime class name, so it is false only when this class is loaded under a name
   * not ending in PluginConfig.
   */
  private static final boolean isRebelConfigurationClass = PluginConfig.class.getName().endsWith("PluginConfig");

  // Options

  private static final boolean enableTestHacks = settings.getBoolean("rebel.enable_test_hacks", false);

  private static final boolean backgroundReload = settings.getBoolean("rebel.background_reload", true);

  private static final boolean forked = settings.getBoolean("rebel.forked", false);

  private static final boolean diskInfo = settings.getBoolean("rebel.disk_info", true);

  /**
   * Clamped to at least 100: a setting of 50 yields 100, while 500 (the default) or 2000 pass
   * through.
   */
  private static final int heartbeatFrequency = Math.max(settings.getInt("rebel.heartbeat_frequency", 500), 100);

  private static final int ccdRecheckInterval = settings.getInt("rebel.ccd.recheck_interval", 100);

  private static final boolean detectResourceLeak = settings.getBoolean("rebel.detect_resource_leak", false);

  private static final boolean detectClosedZip = settings.getBoolean("rebel.detect_closed_zip", false);

  private static final boolean logLicensing = settings.getBoolean("rebel.log.licensing", true);

  private static final boolean reloadBundles = settings.getBoolean("rebel.reload_bundles", true);

  private static final boolean monitorStopwatch = settings.getBoolean("rebel.monitor_stopwatch", false);

  private static final boolean printStartup = settings.getBoolean("rebel.print_startup", false);

  /**
   * The profiler settings default to null, so callers can test for absence.
   */
  private static final String profilerRoots = settings.getString("rebel.profiler.roots", null);

  private static final String profilerTrace = settings.getString("rebel.profiler.trace", null);

  private static final String profilerTraceNotify = settings.getString("rebel.profiler.trace.notify", null);

  private static final String profilerPerf = settings.getString("rebel.profiler.perf", null);

  private static final String profilerInvocation = settings.getString("rebel.profiler.invocation", null);

  private static final String profilerStripe = settings.getString("rebel.profiler.stripe", null);

  /**
   * -1 marks the value as unset; getReloadCheckInterval replaces any negative value with a
   * default.
   */
  private static final int reloadCheckInterval = settings.getInt("rebel.reload_check_interval", -1);

  private static final int resourceLru = settings.getInt("rebel.resource_lru", 50);

  private static final String resourceTrace = settings.getString("rebel.resource.trace");

  private static final boolean resourceCache = settings.getBoolean("rebel.resource_cache", true);

  /**
   * True only when resourceCache is also true. With rebel.resource_cache=false the second setting
   * is not even read, so rebel.resources_cache=true alone has no effect.
   */
  private static final boolean resourcesCache = resourceCache && settings.getBoolean("rebel.resources_cache", false);

  private static final boolean preserveResourceOrder = settings.getBoolean("rebel.preserve_resource_order", true);

  private static final boolean servletContextCache = settings.getBoolean("rebel.servlet_context_cache", true);

  private static final boolean useRebelXml = settings.getBoolean("rebel.use_rebel_xml", true);

  /**
   * Three-valued: null when the setting is absent, so getFilterAllResources can tell an explicit
   * false from no setting and return the caller's default.
   */
  private static final Boolean filterAllResources = settings.getString("rebel.filter_all_resources") != null ?
    settings.getBoolean("rebel.filter_all_resources") : null;

  private static final boolean tempReuse = settings.getBoolean("rebel.temp_reuse", true);

  private static final String tempDir = settings.getString("rebel.temp.dir");

  private static final boolean loadEmbeddedPlugins = settings.getBoolean("rebel.load_embedded_plugins", true);

  private static final boolean fatalPluginLoading = settings.getBoolean("rebel.fatal_plugin_loading", false);

  private static final String plugin = settings.getString("rebel.plugin");

  private static final String plugins = settings.getString("rebel.plugins");

  private static final String pluginsBase = settings.getString("rebel.plugins_base");

  /**
   * rebel.notification.url is read first and supplied as the default for
   * rebel.ide.plugin.http.url.
   */
  private static final String ideHttpUrl = settings.getString("rebel.ide.plugin.http.url", settings.getString("rebel.notification.url"));

  /**
   * Stored inverted: the setting disables notifications while the field enables them, so leaving
   * the setting unset gives true.
   */
  private static final boolean notificationEnabled = !settings.getBoolean("rebel.notification.disable", false);

  private static final boolean useBuildInfo = settings.getBoolean("rebel.use_build_info", true);

  /**
   * Defaults to the JVM's user.name system property.
   */
  private static final String user = settings.getString("rebel.user", System.getProperty("user.name"));

  // Environment options

  private static final String uuid = settings.getString("rebel.uuid");

  private static final String envIde = settings.getString("rebel.env.ide");

  private static final String envIdeProduct = settings.getString("rebel.env.ide.product");

  private static final String envIdeVersion = settings.getString("rebel.env.ide.version");

  private static final String envIdePluginVersion = settings.getString("rebel.env.ide.plugin.version");

  private static final String envOperatingSystem = settings.getString("rebel.env.operating_system");

  private static final String envJavaVersion = settings.getString("rebel.env.java_version");

  private static final String envIdeServerStart = settings.getString("rebel.env.ide_server_start");

  private static final String envServer = settings.getString("rebel.env.server");

  private static final String envMaven = settings.getString("rebel.env.maven");

  private static final String statsTime = settings.getString("rebel.stats.time");

  private static final boolean stats = settings.getBoolean("rebel.stats", true);

  private static final boolean usageReporting = settings.getBoolean("rebel.usage_reporting", true);

  private static final boolean disableUpdate = settings.getBoolean("rebel.disable_update", false);

  /**
   * Its default is disableUpdate, so rebel.disable_update=true also disables the version check
   * unless the specific key says otherwise. It must stay declared after disableUpdate.
   */
  private static final boolean disableVersionUpdateCheck = settings.getBoolean("rebel.disable_version_update_check", disableUpdate);

  private static final boolean disableResolveUnresolved = settings.getBoolean("rebel.disable_resolve_unresolved", false);

  // Remoting options

  private static final boolean remotingVfsEvents = settings.getBoolean("rebel.remoting.vfs_events", true);

  private static final boolean remotingPreserveApps = settings.getBoolean("rebel.remoting.preserveRemotingApps", true);

  private static final boolean remotingPersistent = settings.getBoolean("rebel.remoting.persistent", true);

  private static final boolean remotingEagerHashing = settings.getBoolean("rebel.remoting.eager_hashing", false);

  private static final boolean remotingEnableBatch = settings.getBoolean("rebel.remoting.enable_batch", true);
  private static final String remotingExecutableCacheDir = settings.getString("rebel.remoting.executableCacheDir", null);
  private static final int remotingIdleWaitTimeout = settings.getInt("rebel.remoting.idle_wait_timeout", 5);
  private static final String remotingServletContextFallback = settings.getString("rebel.remoting.servlet_context_fallback", null);
  private static final String remotingPassword = settings.getString("rebel.remoting.password", null);

  private static final boolean cbpCache = settings.getBoolean("rebel.cbp_cache", true);

  /**
   * Volatile so a flag set by activate or deactivate on one thread is seen by isActive on others.
   * Because it is public, it can also be written directly, bypassing those methods.
   */
  public volatile static boolean active;

  /**
   * Lazy caches for the version getters, read and written only inside their synchronized methods,
   * which lock on the class.
   */
  private static String specificationVersion;
  private static String implementationVersion;
  private static String implementationBuild;

  /**
   * Name returned by getProductName, separate from productId, which is used in the jar name.
   */
  private static final String productTitle = "JRebel";

  public static long getStartTime() {
    return startTime;
  }

  public static boolean isRebelConfiguration() {
    return isRebelConfigurationClass;
  }

  public static boolean isForked() {
    return forked;
  }

  public static boolean isStats() {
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

  /**
   * activate and deactivate only flip the flag; they start or stop nothing themselves.
   */
  public static void activate() {
    active = true;
  }

  public static void deactivate() {
    active = false;
  }

  /**
   * Reads the volatile flag, so no lock is needed for visibility.
   */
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

  public static String getIdeHttpUrl() {
    return ideHttpUrl;
  }

  public static boolean isNotificationEnabled() {
    return notificationEnabled;
  }

  public static boolean isUseBuildInfo() {
    return useBuildInfo;
  }

  /**
   * Delegates to PackageInfo, which falls back to the jar manifest. Unlike the version getters, it
   * caches nothing and may return null.
   */
  public static String getImplementationTitle() {
    return PackageInfo.getImplementationTitle();
  }

  /**
   * Lookup order is this package's manifest data, then the value ManifestReader read from the jar,
   * then the literal Unknown. Because the fallback is never null, the lookup runs at most once.
   */
  public static synchronized String getSpecificationVersion() {
    if (specificationVersion == null) {
      specificationVersion = PluginConfig.class.getPackage().getSpecificationVersion();
      if (specificationVersion == null) {
        specificationVersion = ManifestReader.getManifestValue("Specification-Version");
      }
      if (specificationVersion == null) {
        specificationVersion = "Unknown";
      }
    }

    return specificationVersion;
  }

  /**
   * Same three-step lookup as getSpecificationVersion, keyed by Implementation-Version.
   */
  public static synchronized String getImplementationVersion() {
    if (implementationVersion == null) {
      implementationVersion = PluginConfig.class.getPackage().getImplementationVersion();
      if (implementationVersion == null) {
        implementationVersion = ManifestReader.getManifestValue("Implementation-Version");
      }
      if (implementationVersion == null) {
        implementationVersion = "Unknown";
      }
    }

    return implementationVersion;
  }

  /**
   * Unlike the other two version getters, there is no Unknown fallback. This getter may therefore
   * return null, and it repeats the manifest lookup on every call while the value stays null.
   */
  public static synchronized String getImplementationBuild() {
    if (implementationBuild == null) {
      implementationBuild = ManifestReader.getManifestValue("Implementation-Build");
    }
    return implementationBuild;
  }

  public static String getProductId() {
    return productId;
  }

  public static String getJarName() {
    return getProductId() + ".jar";
  }

  public static String getProductName() {
    return productTitle;
  }

  public static int getResourceLru() {
    return resourceLru;
  }

  public static boolean isResourceCache() {
    return resourceCache;
  }

  public static int getReloadCheckInterval() {
    // Negative means unset: with test hacks on, the result is 1000, otherwise 10000. An explicit
    // setting of 0 is kept as 0, since only values below zero are replaced.
    final int defaultInterval = isEnableTestHacks() ? 1000 : 10000;
    return reloadCheckInterval >= 0 ? reloadCheckInterval : defaultInterval;
  }

  /**
   * False whenever isResourceCache is false, regardless of its own key.
   */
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
   * Returns the metadata directory itself. The first call anywhere triggers its resolution, which
   * may create directories on disk.
   */
  public static File getMetadataFile() {
    return MetadataDirectory.getMetadataDir();
  }

  public static String getUser() {
    return user;
  }

  /**
   * Never below 100, because of the clamp at initialization.
   */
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

  public static boolean isEnableTestHacks() {
    return enableTestHacks;
  }

  public static boolean isBackgroundReload() {
    return backgroundReload;
  }

  public static boolean getFilterAllResources(boolean value) {
    // The argument is used only when rebel.filter_all_resources was absent at startup. For
    // example, with the setting true, getFilterAllResources(false) returns true.
    return filterAllResources == null ? value : filterAllResources;
  }

  public static void checkMetadataWritable() {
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

  public static String getPlugins() {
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

  public static boolean isCbpCache() {
    return cbpCache;
  }

  /**
   * @return source for configuration properties.
   */
  public static PropertySource getConfigSource() {
    // The returned object is the same store that settings reads from.
    return propertyStore;
  }

  /**
   * Fetches a setting value by given name.
   *
   * @param name setting key
   */
  public static String getSetting(String name) {
    return settings.getString(name);
  }

  /**
   * Fetches a boolean setting by given name.
   *
   * @param name setting key
   */
  public static boolean getBooleanSetting(String name) {
    return settings.getBoolean(name);
  }

  /**
   * Fetches a boolean setting by given name.
   *
   * @param name setting key
   * @param def default value to use when option is not provided
   */
  public static boolean getSetting(String name, boolean def) {
    // Java picks among these overloads by the static type of def: a literal true, 5, 5L or a
    // String chooses the boolean, int, long or String version, and a null def chooses the String
    // one.
    return settings.getBoolean(name, def);
  }

  /**
   * Fetches a string setting by given name.
   *
   * @param name setting key
   * @param def default value to use when option is not provided
   */
  public static String getSetting(final String name, String def) {
    return settings.getString(name, def);
  }

  /**
   * Fetches an int setting by given name.
   *
   * @param name setting key
   * @param def default value to use when option is not provided
   */
  public static int getSetting(final String name, int def) {
    return settings.getInt(name, def);
  }

  /**
   * Fetches a long setting by given name.
   *
   * @param name setting key
   * @param def default value to use when option is not provided
   */
  public static long getSetting(final String name, long def) {
    // Passing an int literal here selects the int overload instead; use a long such as 5L.
    return settings.getLong(name, def);
  }
}
