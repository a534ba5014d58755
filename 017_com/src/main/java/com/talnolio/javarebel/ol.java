/*
 * Loads the agent's settings once, at class initialization, from ConfigProperties keys and JVM
 * system properties into static fields, and serves them through static getters. Static
 * initializers run top to bottom, so any field read by a later initializer must stay above it. The
 * second static block looks up ClassLoader.defineClass reflectively and tries to define and
 * initialize a generated class in the system class loader to set unverifiableLoaded. It then fixes
 * the product name and starts RebelLogger. Several getters combine a flag with live checks on
 * other classes, and triggerReload, setForceRebuild and markHotswapReady change volatile flags at
 * run time.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import com.talnolio.javarebel.capability.MagicAccessorTest;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 *  Contains all kinds of environment specific constants.
 */

public class ol {

	/**
	 * These Class objects are cached on first use by the inline null-check pattern through
	 * classForName. They have no initializer, so a value stored by an earlier initializer is kept.
	 */
	static Class rebelConfigClass;
	static Class stringClass;
	static Class byteArrayClass;
	static Class classLoaderClass;

  static {
      // disable Apache Commons logging
	  System.setProperty("com.talnolio.bundled.org.apache.commons.logging.Log",                "com.talnolio.bundled.org.apache.commons.logging.impl.SimpleLog");
	  // This is the first static block, so these properties are set before any later initializer
	  // or RebelLogger.initialize runs.
	  System.setProperty("com.talnolio.bundled.org.apache.commons.logging.simplelog.defaultlog", "off");
  }
  
  /**
   *  Time when this class was initialized.
   */
  private static final long startTime = System.currentTimeMillis();
  
  /**
   * Traced: the class loaded is com.talnolio.javarebel.ol, whose name does not end with
   * RebelConfiguration, so this evaluates to false as the code stands.
   */
  private static final boolean rebelConfiguration = (rebelConfigClass == null? (rebelConfigClass = classForName("com.talnolio.javarebel.ol")) : rebelConfigClass)
      .getName().endsWith("RebelConfiguration");

  /**
   * Becomes true only in the second static block, once the generated class has been defined and
   * initialized and has had its methods listed without error.
   */
  private static volatile boolean unverifiableLoaded = false;

  // common

  private static final boolean fastBoot = ConfigProperties.getBoolean("rebel.fast_boot", true); 
  private static final boolean shortNames = ConfigProperties.getBoolean("rebel.short_names", true);
  private static final boolean exitEval = ConfigProperties.getBoolean("rebel.exit_eval", false);
  private static final boolean renameThis = ConfigProperties.getBoolean("rebel.rename_this", true);
  private static final boolean loadEmbeddedPlugins = ConfigProperties.getBoolean("rebel.load_embedded_plugins", true);
  private static final boolean checkBytecode = ConfigProperties.getBoolean("rebel.check_bytecode", false);
  private static final boolean transformStackTrace = ConfigProperties.getBoolean("rebel.transform_stack_trace", true);
  
  private static final int resourceLruSize = ConfigProperties.getInt("rebel.resource_lru", 10);
  private static final int statsTime = ConfigProperties.getInt("rebel.stats.time", -1);
  private static final boolean resourceCache = ConfigProperties.getBoolean("rebel.resource_cache", true);
   
  private static final boolean fatalPluginLoading = ConfigProperties.getBoolean("rebel.fatal_plugin_loading", false);
  
  /**
   * The && short-circuits, so rebel.stats is read only when the specification title is jrebel.
   * Otherwise stats is false whatever the property says.
   */
  private static final boolean stats = isJRebelProduct() && ConfigProperties.getBoolean("rebel.stats", true);
  private static final boolean usageReporting = ConfigProperties.getBoolean("rebel.usage_reporting", true);
  
  // rebel
  private static final boolean honourSetAccessibleFalse = ConfigProperties.getBoolean("rebel.honour_set_accessible_false", false);
  private static final boolean filterMissingTypes = ConfigProperties.getBoolean("rebel.filter_missing_types", false);
  private static final boolean tempReuse = ConfigProperties.getBoolean("rebel.temp_reuse", true);
  private static final String tempDirPath = ConfigProperties.getString("rebel.temp.dir");
  private static boolean fastModifiers = ConfigProperties.getBoolean("rebel.fast_modifiers", true);

  private static boolean allowClassRename = ConfigProperties.getBoolean("rebel.allow_class_rename", true);
  private static boolean redefineClass = ConfigProperties.getBoolean("rebel.redefine_class", true);
  private static boolean redefineOnInit = ConfigProperties.getBoolean("rebel.redefine_on_init", true);
  private static boolean hotswap = ConfigProperties.getBoolean("rebel.hotswap", true);
  private static boolean magicAccessor = ConfigProperties.getBoolean("rebel.magic_accessor", true);
  private static boolean isolateGeneratedClasses = ConfigProperties.getBoolean("rebel.isolate_generated_classes", false);
  private static boolean changeClassModifiers = ConfigProperties.getBoolean("rebel.change_class_modifiers", false);
  private static boolean pollClassChanges = ConfigProperties.getBoolean("rebel.poll_class_changes", false);

  private static boolean ignoreWebInfLib = ConfigProperties.getBoolean("liverebel.ignore_webinflib", false);
  /**
   * False unless the package specification title is lr-agent. It must stay above the four defaults
   * below that read it.
   */
  private static boolean updateAgent = isLiveRebelAgent() && ConfigProperties.getBoolean("liverebel.update_agent", false);
  private static boolean touchUnchanged = ConfigProperties.getBoolean("liverebel.touch_unchanged", false);
  private static String daemonUrl = ConfigProperties.getString("liverebel.daemon.url");
  private static String localSocketIp = ConfigProperties.getString("liverebel.sockets.local.ip.address", "127.0.0.1");
  private static long heartbeatInterval = ConfigProperties.getLong("liverebel.daemon.heartbeat.interval", 1000L); 

  /**
   * The default follows updateAgent, so an explicit property overrides it either way.
   */
  private static boolean hideAgentClasspath = ConfigProperties.getBoolean("rebel.hide_agent_classpath", updateAgent);
  private static boolean preloadAgentClasses = ConfigProperties.getBoolean("rebel.preload_agent_classes", updateAgent);
  /**
   * Log rolling defaults to on only for the LiveRebel agent.
   */
  private static boolean logRoll = ConfigProperties.getBoolean("rebel.log.roll", isLiveRebelAgent());
  private static boolean publicClassCache = ConfigProperties.getBoolean("rebel.public_class_cache", updateAgent);

  private static final String licenseKey = ConfigProperties.getString("rebel.license");
  private static final String logFile = ConfigProperties.getString("rebel.log.file");
  private static final String logSetting = ConfigProperties.getString("rebel.log");
  private static final boolean logStdout = ConfigProperties.getBoolean("rebel.log.stdout", true);
  private static final boolean logTrace = ConfigProperties.getBoolean("rebel.log.trace", false);
  private static final boolean logShowPlugins = ConfigProperties.getBoolean("rebel.log.show_plugins", true);

  private static final boolean disableUpdate = ConfigProperties.getBoolean("rebel.disable_update", false);
  private static final boolean jnotify = ConfigProperties.getBoolean("rebel.jnotify", false);

  private static final boolean macJava6 = ConfigProperties.getBoolean("rebel.mac_java6", true);
  private static volatile boolean hotswapReady = false;

  private static final boolean reloadBundles = ConfigProperties.getBoolean("rebel.reload_bundles", true);
  
  private static final boolean serialization = ConfigProperties.getBoolean("rebel.serialization", true);

  private static final boolean detectResourceLeak = ConfigProperties.getBoolean("rebel.detect_resource_leak", false);
  
  /**
   * Null when rebel.metadata.path is unset, since toFile maps null to null. getRebelDir then falls
   * through to the next candidate.
   */
  private static final File metadataDir = toFile(System.getProperty("rebel.metadata.path"));
  /**
   * Hidden directory in the user's home, named after the package specification title. With no
   * title the concatenation yields .null.
   */
  private static final File userDataDir = new File(System.getProperty("user.home"), "." + getSpecificationTitle2());
  private static final String vmVersion = System.getProperty("java.vm.version");
  private static final boolean ibmVendor = "IBM Corporation".equals(System.getProperty("java.vm.vendor"));
  private static final boolean jrockit = System.getProperty("java.vm.name").indexOf("JRockit") != -1;
  /**
   * Plain string comparison: R27.6.5 sorts before R28 because 7 precedes 8 at the third character,
   * so it counts as old.
   */
  private static final boolean jrockitOldVersion = jrockit && vmVersion.compareTo("R28") < 0;
  private static final File javaTmpDir = new File(System.getProperty("java.io.tmpdir"));
  /** Is the Java specification version 1.5 or higher? */
  private static final boolean java15Plus = System.getProperty("java.specification.version").compareTo("1.5") >= 0;

  /**
   * Filled lazily by getRebelDir. rebelDirResolved stops a second search even when no candidate
   * was writable and rebelDir stayed null.
   */
  private static File rebelDir = null;
  private static boolean rebelDirResolved = false;

  /**
   * Clamped below at 100 with a default of 500: a setting of 50 yields 100, while 700 stays 700.
   */
  private static final long heartbeatFrequency = Math.max(ConfigProperties.getInt("rebel.heartbeat_frequency", 500), 100);

  /**
   * Starts from rebel.trigger_reload and is set only by triggerReload; the shown code never clears
   * it.
   */
  private static volatile boolean reloadTriggered = ConfigProperties.getBoolean("rebel.trigger_reload", false);
  
  /**
   * Holds ClassLoader.defineClass(String, byte[], int, int), made accessible in the static block
   * below. It stays null if the lookup fails.
   */
  private static volatile Method defineClassMethod;

  public static volatile boolean forceRebuild;
  
  /**
   * Blank final, assigned in the static block below.
   */
  private static final String productName;
  
  static {
	  // Runs after every field initializer above, so all settings are already loaded when the
	  // reflective lookup and the class definition happen.
	  try {
	      defineClassMethod = (classLoaderClass == null? (classLoaderClass = classForName("java.lang.ClassLoader")) : classLoaderClass)
	          .getDeclaredMethod("defineClass", stringClass == null? (stringClass = classForName("java.lang.String")) : stringClass,
	          byteArrayClass == null? (byteArrayClass = classForName("[B")) : byteArrayClass, int.class, int.class);
	      // Needed because defineClass is protected in ClassLoader; without it, invoke throws
	      // IllegalAccessException.
	      defineClassMethod.setAccessible(true);
	  }
	  catch (NoSuchMethodException e) {
	      LoggerFactory.getInstance().errorEcho(e);
	  }

      // try to define and load the Unverifiable class
	  try {
	      Class clazz = null;
	      if (ClassLoader.getSystemClassLoader() != null) {
	    	byte [] unverifiable = UnverifiableClassFactory.createUnverifiableBytes();
	        try {
	          // Defines the whole array, from offset 0 to its full length, in the system class
	          // loader. Any error thrown inside defineClass arrives wrapped in
	          // InvocationTargetException and is logged by the handler below.
	          clazz = (Class)defineClassMethod.invoke(ClassLoader.getSystemClassLoader(), "com.talnolio.javarebel.unverifiable.Unverifiable", unverifiable, new Integer(0), new Integer(unverifiable.length));
	          // Initializing here links and verifies the class now, so a VerifyError surfaces at
	          // this call and is caught by the outer handler.
	          Class.forName("com.talnolio.javarebel.unverifiable.Unverifiable", true, clazz.getClassLoader());
	        }
	        catch (IllegalAccessException e) {
	          LoggerFactory.getInstance().errorEcho(e);
	        }
	        catch (InvocationTargetException e) {
	          LoggerFactory.getInstance().errorEcho(e);
	        }
	    	
	      } else {
	        // Without a system class loader, the class is looked up by name through this class's
	        // own loader.
	        clazz = Class.forName("com.talnolio.javarebel.unverifiable.Unverifiable");
	      }
	      // clazz stays null when either reflective call failed, which leaves the flag false.
	      if (clazz != null) {
	        clazz.getDeclaredMethods();
	        unverifiableLoaded = true;
	      }
	    }
	    catch (VerifyError e) {
	    	// the class could not be verified, unverifiableLoaded stays false
	    }
	    catch (ClassNotFoundException e) {
	      LoggerFactory.getInstance().errorEcho(e);
	    }
	    
	    // the product name depends on whether this is the LiveRebel agent
		productName = isLiveRebelAgent() ? "LiveRebel" : "JRebel";

		// Runs last in class initialization, after productName and every setting above have been
		// assigned.
		RebelLogger.initialize();
	}

  public static long getStartTime() {
    return startTime;
  }

  public static boolean isRebelConfigClass() {
    return rebelConfiguration;
  }

  public static boolean shouldFastBoot() {
    // Always true while class redefinition is enabled. Otherwise it needs fastBoot and no
    // triggered reload: for example, fastBoot on with triggerReload already called gives false.
    return isClassRedefinitionEnabled()? true : fastBoot && !reloadTriggered;
  }

  public static boolean isReloadTriggered() {
    return reloadTriggered;
  }

  public static boolean isFastBoot() {
    return fastBoot;
  }

  public static boolean isStatsEnabled() {
	return stats;
  }
  
  public static boolean isUsageReporting() {
    return usageReporting;
  }

  public static boolean isUnverifiableLoaded() {
    return unverifiableLoaded;
  }

  public static boolean isLoadEmbeddedPlugins() {
    return loadEmbeddedPlugins;
  }
  
  public static boolean isFatalPluginLoading() {
    return fatalPluginLoading;
  }

  public static void triggerReload() {
    reloadTriggered = true;
  }

  public static void setForceRebuild() {
    forceRebuild = true;
  }

  public static boolean isForceRebuild() {
    return forceRebuild;
  }

  public static boolean isRenameThis() {
    return renameThis;
  }

  public static boolean isReloadBundles() {
    return reloadBundles;
  }

  public static boolean isCheckBytecode() {
    return checkBytecode;
  }

  public static boolean isTransformStackTrace() {
    return transformStackTrace;
  }

  public static boolean isHonourSetAccessibleFalse() {
    return honourSetAccessibleFalse;
  }

  public static boolean isSerialization() {
    return serialization;
  }
  
  public static boolean isDetectResourceLeak() {
    return detectResourceLeak;
  }

  public static boolean isFilterMissingTypes() {
    return filterMissingTypes;
  }

  public static boolean isTempReuse() {
    return tempReuse;
  }

  public static String getTempDirPath() {
    return tempDirPath;
  }

  public static boolean isFastModifiers() {
    return fastModifiers;
  }

  public static boolean isAllowClassRename() {
    return allowClassRename;
  }
  
  public static boolean isHideAgentClasspath() {
    return hideAgentClasspath;
  }
  
  public static boolean isPreloadAgentClasses() {
    return preloadAgentClasses;
  }

  public static boolean isPublicClassCache() {
    return publicClassCache;
  }

  public static boolean isUpdateAgent() {
    return updateAgent;
  }

  public static boolean isTouchUnchanged() {
    return touchUnchanged;
  }

  public static boolean isDaemonConfigured() {
    // Both conditions must hold: a daemon URL set on a non-agent build still reports false.
    return isLiveRebelAgent() && daemonUrl != null;
  }

  public static String getDaemonUrl() {
    return daemonUrl;
  }

  public static String getLocalSocketIp() {
    return localSocketIp;
  }

  public static long getHeartbeatInterval() {
    return heartbeatInterval;
  }

  public static boolean isLogRoll() {
    return logRoll;
  }

  public static boolean isClassRedefinitionEnabled() {
    // All five conditions must hold. hotswapReady starts false and only markHotswapReady sets it,
    // so this returns false until then.
    return redefineClass && fastBoot && isHotswapReady() && !isJRockitBroken() && ClassRedefiner.isInstalled();
  }

  public static boolean isAllowRedefineOnInit() {
    return redefineOnInit;
  }

  public static boolean isClassHotswapEnabled() {
    return hotswap && isClassRedefinitionEnabled();
  }

  public static boolean isUseMagicAccessor() {
    return magicAccessor && MagicAccessorTest.isMagicAccessorAvailable();
  }

  public static boolean isIsolateGeneratedClasses() {
    // Also depends on magic-accessor availability, so enabling isolation alone has no effect while
    // isUseMagicAccessor is false.
    return isolateGeneratedClasses && isUseMagicAccessor();
  }

  public static boolean isChangeClassModifiers() {
    return changeClassModifiers && ClassUtils.canChangeClassModifiers();
  }
  
  public static void markHotswapReady() {
    hotswapReady = true;
  }

  public static boolean isHotswapReady() {
    return hotswapReady;
  }

  public static boolean isJava15Plus() {
    return java15Plus;
  }

  public static String getImplementationTitle2() {
    // Read from the package attributes of this class, with the Class object cached in
    // rebelConfigClass.
    return (rebelConfigClass == null? (rebelConfigClass = classForName("com.talnolio.javarebel.ol")) : rebelConfigClass).getPackage().getImplementationTitle();
  }

  public static String getSpecificationTitle2() {
    return (rebelConfigClass == null? (rebelConfigClass = classForName("com.talnolio.javarebel.ol")) : rebelConfigClass).getPackage().getSpecificationTitle();
  }

  public static boolean isJRebelProduct() {
      // Calling equals on the literal makes a missing title give false instead of throwing.
      return "jrebel".equals(getSpecificationTitle2());
  }

  public static boolean isLiveRebelAgent() {
      return "lr-agent".equals(getSpecificationTitle2());
  }

  public static String getProductName() {
    return productName;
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

  public static boolean isShortNames() {
    return shortNames;
  }

  public static boolean isExitEval() {
    return exitEval;
  }

  public static String getLicenseKey() {
    return licenseKey;
  }

  public static String getLogFile() {
    return logFile;
  }

  public static String getLogSetting() {
    return logSetting;
  }
  
  public static boolean isLogStdout() {
    return logStdout;
  }

  public static boolean isLogTrace() {
    return logTrace;
  }

  public static boolean isLogShowPlugins() {
    return logShowPlugins;
  }

  public static boolean isDisableUpdate() {
    return disableUpdate;
  }
 
  public static File getMetadataDir() {
    return metadataDir;
  }

  public static File getRebelDir() {
    // The first writable directory wins, in the order metadata dir, user data dir, temp dir. The
    // outcome, null included, is cached for later calls.
    if (!rebelDirResolved) {
      if (metadataDir != null && metadataDir.canWrite()) {
        rebelDir = metadataDir;
      } else if (userDataDir != null && userDataDir.canWrite()) {
        rebelDir = userDataDir;
      } else if (javaTmpDir != null && javaTmpDir.canWrite()) {
        rebelDir = javaTmpDir;
      }
      rebelDirResolved = true;
    }
    return rebelDir;
  }

  public static File getUserDataDir() {
    return userDataDir;
  }

  public static boolean isIbmVm() {
    return ibmVendor;
  }

  public static boolean isJRockit() {
    return jrockit;
  }

  public static boolean isJRockitBroken() {
    // Prefix match on the JVM version string: R27.6.6 and R27.6.5 builds with any suffix count as
    // broken, while R27.6.4 does not.
    return jrockit && (vmVersion.startsWith("R27.6.6") || vmVersion.startsWith("R27.6.5"));
  }
  
  public static boolean isJRockitLegacy() {
    return jrockitOldVersion;
  }

  public static boolean isRebelRuntimeActive() {
    // Requires JRockit in addition to enabled class redefinition.
    return isJRockit() && isHotswapReady() && isClassRedefinitionEnabled();
  }

  private static File toFile(String file) {
    return file == null? null : new File(file);
  }

  /**
   * Heartbeat frequency, never less than 100.
   */    
  public static long getHeartbeatFrequency() {
    return heartbeatFrequency;
  }

  public static boolean isPollingRequired() {
    // Polling can be skipped only when LiveRebelSupport is enabled, redefinition is enabled and
    // rebel.poll_class_changes is off. If any one of these fails, this returns true.
    return !LiveRebelSupport.isEnabled() || !isClassRedefinitionEnabled() || pollClassChanges;
  }

  public static boolean isAlwaysDisabled() {
    return false;
  }

  public static boolean isLiveRebelEnabled() {
    // Requires both the rebel.jnotify setting and JNotifyWrapper reporting itself available.
    return jnotify && JNotifyWrapper.isAvailable();
  }

  public static boolean isIgnoreWebInfLib() {
    return ignoreWebInfLib;
  }

  public static boolean isMyEclipseMode() {
    try {
      // Reads the key jr4myeclipse under the user preference node /jrebel, giving false when it is
      // absent. Any exception from the preferences backend also yields false.
      return Preferences.userRoot().node("/jrebel").getBoolean("jr4myeclipse", false);
    }
    catch (Exception e) {
      return false;
    }
  }

	static Class classForName(String className) {
		try {
			// Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError
			// that carries it as cause, so field initializers can call this without try blocks.
			// The cast is needed because initCause returns Throwable.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError()
			.initCause(e);
		}
	}
}
